/*
 * Checks three helpers: a CRC-8 fed whole and in pieces, IP address conversion from the Wi-Fi info
 * and from a byte slice, and an int-keyed drawable cache that drops its oldest entry.
 */
package app.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;

import com.google.android.gms.internal.base.zak;
import com.valvivo.example.CordovaHost;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void crc8OnKnownVectorAndAcrossUpdates() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        Crc8Checksum whole = new Crc8Checksum();
        whole.updateAll(check);
        assertEquals(0xA1, whole.getValue());

        // Feeding 4 bytes, 1 byte, then the last 4 must give the same 0xA1, so the running value
        // carries across update calls; reset returns it to 0.
        Crc8Checksum parts = new Crc8Checksum();
        parts.update(check, 0, 4);
        parts.update(check[4]);
        parts.update(check, 5, 4);
        assertEquals(0xA1, parts.getValue());
        parts.reset();
        assertEquals(0, parts.getValue());
    }

    @Test
    public void wifiAddressFromAndroidsLittleEndianInt() throws Exception {
        CordovaHost.joinWifi("HomeNet", "10.1.2.3");
        assertEquals("10.1.2.3", IpAddressUtil.getWifiAddress(CordovaHost.context()).getHostAddress());
        // Offset 1 and length 4 skip the leading 9; (byte) 192 is -64 in Java, so 192 comes back
        // only if bytes are read unsigned.
        assertEquals("192.0.2.7", IpAddressUtil.fromBytes(new byte[] {9, (byte) 192, 0, 2, 7}, 1, 4).getHostAddress());
    }

    @Test
    public void zakKeepsTheTenMostRecent() {
        // Eleven puts with keys 0 to 10: key 0 is gone, key 1 stays, ten remain.
        zak cache = new zak();
        for (int i = 0; i < 11; i++) {
            cache.put(i, new ColorDrawable(i));
        }
        assertNull(cache.get(0));
        assertNotNull(cache.get(1));
        assertEquals(10, cache.size());
    }
}
