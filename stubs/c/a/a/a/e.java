/* Stand-in for the SmartConfig provisioning library (not the real one, which no registry reached
 * here serves): a small working replacement over UDP, written from its callers. */
package c.a.a.a;

import java.util.List;

/** A provisioning task. */
public interface e {
    /** Interrupts a running task. */
    void a();

    /** Runs the task until count devices answered (0 or less: all that answer in the wait). */
    List<d> b(int count);

    /** Chooses broadcast sending. */
    void c(boolean broadcast);
}
