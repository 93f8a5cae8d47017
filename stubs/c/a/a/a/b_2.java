/* Stand-in for the SmartConfig provisioning library (not the real one, which no registry reached
 * here serves): a small working replacement over UDP, written from its callers. */
package c.a.a.a;

import android.content.Context;

import app.net.util.Crc8Checksum;
import app.net.util.IpAddressUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the network's SSID, BSSID and password with the phone's own address, closed by a CRC-8,
 * in UDP datagrams to the devices' address and port, again and again until the wait ends or it is
 * interrupted, and listens on the reply port. A reply is a device's 6-byte BSSID and its IPv4
 * address. Settings (system properties): valvivo.smartconfig.host (the devices' address;
 * 255.255.255.255 when broadcasting, else the multicast group 234.1.1.1), valvivo.smartconfig.port
 * (7001), valvivo.smartconfig.replyPort (7002), valvivo.smartconfig.timeout (60000 ms).
 */
public class b_2 implements e {
    private static final int INTERVAL_MS = 100;

    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;
    private final Context context;
    private boolean broadcast;
    private volatile boolean interrupted;
    private volatile DatagramSocket socket;

    public b_2(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.context = context;
    }

    @Override
    public void a() {
        interrupted = true;
        DatagramSocket open = socket;
        if (open != null) {
            open.close();
        }
    }

    @Override
    public void c(boolean broadcast) {
        this.broadcast = broadcast;
    }

    @Override
    public List<d> b(int count) {
        Map<String, d> answered = new LinkedHashMap<>();
        long deadline = System.currentTimeMillis() + Long.getLong("valvivo.smartconfig.timeout", 60000L);
        try (DatagramSocket open = new DatagramSocket(Integer.getInteger("valvivo.smartconfig.replyPort", 7002))) {
            socket = open;
            open.setBroadcast(broadcast);
            open.setSoTimeout(INTERVAL_MS);
            byte[] payload = payload();
            InetAddress devices = InetAddress.getByName(System.getProperty("valvivo.smartconfig.host", broadcast ? "255.255.255.255" : "234.1.1.1"));
            DatagramPacket request = new DatagramPacket(payload, payload.length, devices, Integer.getInteger("valvivo.smartconfig.port", 7001));
            byte[] buffer = new byte[10];
            while (!interrupted && System.currentTimeMillis() < deadline && (count <= 0 || answered.size() < count)) {
                open.send(request);
                try {
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    open.receive(reply);
                    if (reply.getLength() == buffer.length) {
                        StringBuilder mac = new StringBuilder();
                        for (int i = 0; i < 6; i++) {
                            mac.append(String.format(i == 0 ? "%02x" : ":%02x", buffer[i]));
                        }
                        answered.put(mac.toString(), new d(true, false, mac.toString(), IpAddressUtil.fromBytes(buffer, 6, 4)));
                    }
                } catch (SocketTimeoutException e) {
                    // nothing answered in this interval: send again
                }
            }
        } catch (IOException e) {
            // closed by a() or not able to send: the results so far stand
        } finally {
            socket = null;
        }
        List<d> results = new ArrayList<>(answered.values());
        if (results.isEmpty() || interrupted) {
            results.add(0, new d(false, interrupted, null, null));
        }
        return results;
    }

    /** ssid length, password length, bssid length, ssid, password, bssid, phone IPv4, CRC-8. */
    private byte[] payload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.write(password.length);
        out.write(bssid.length);
        out.write(ssid, 0, ssid.length);
        out.write(password, 0, password.length);
        out.write(bssid, 0, bssid.length);
        InetAddress phone = IpAddressUtil.getWifiAddress(context);
        byte[] address = phone != null ? phone.getAddress() : new byte[4];
        out.write(address, 0, address.length);
        Crc8Checksum crc = new Crc8Checksum();
        crc.updateAll(out.toByteArray());
        out.write((int) crc.getValue());
        return out.toByteArray();
    }
}
