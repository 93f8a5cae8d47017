/* Stand-in for the SmartConfig provisioning library (not the real one, which no registry reached
 * here serves): a small working replacement over UDP, written from its callers. */
package c.a.a.a;

import java.net.InetAddress;

/** One result of a provisioning task. */
public class d {
    private final boolean success;
    private final boolean cancelled;
    private final String bssid;
    private final InetAddress address;

    public d(boolean success, boolean cancelled, String bssid, InetAddress address) {
        this.success = success;
        this.cancelled = cancelled;
        this.bssid = bssid;
        this.address = address;
    }

    /** True when the task was interrupted. */
    public boolean a() {
        return cancelled;
    }

    /** True when a device answered. */
    public boolean c() {
        return success;
    }

    @Override
    public String toString() {
        return "result{success=" + success + ", cancelled=" + cancelled + ", bssid=" + bssid + ", address=" + address + "}";
    }
}
