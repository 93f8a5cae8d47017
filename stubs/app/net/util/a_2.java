/* Stand-in for the SmartConfig provisioning library (not the real one, which no registry reached
 * here serves): a small working replacement over UDP, written from its callers. */
package app.net.util;

import java.nio.charset.StandardCharsets;

public class a_2 {
    /** The string's bytes, UTF-8. */
    public static byte[] h(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
