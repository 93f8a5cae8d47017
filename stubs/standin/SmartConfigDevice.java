/* Stand-in for a device being provisioned by SmartConfig (a device, not real firmware): it
 * receives the task's datagrams on 127.0.0.1, checks their CRC-8, keeps the credentials it was
 * sent and answers with its BSSID and address to the phone's address on the reply port. */
package standin;

import app.net.util.Crc8Checksum;
import app.net.util.IpAddressUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SmartConfigDevice implements Closeable {
    private final DatagramSocket socket;
    private final int replyPort;
    private final byte[] reply;
    private volatile String ssid;
    private volatile String password;

    /** bssid: the device's 6 bytes; the reply also carries the loopback address as its own. */
    public SmartConfigDevice(int port, int replyPort, byte[] bssid) throws IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.replyPort = replyPort;
        this.reply = Arrays.copyOf(bssid, 10);
        System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, reply, 6, 4);
        Thread listener = new Thread(this::listen, "smartconfig-device");
        listener.setDaemon(true);
        listener.start();
    }

    private void listen() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                receive(Arrays.copyOf(packet.getData(), packet.getLength()));
            } catch (IOException | RuntimeException e) {
                // closed, or a datagram too short to read: wait for the next one
            }
        }
    }

    private void receive(byte[] data) throws IOException {
        int ssidLength = data[0] & 0xFF;
        int passLength = data[1] & 0xFF;
        int bssidLength = data[2] & 0xFF;
        int phoneAt = 3 + ssidLength + passLength + bssidLength;
        if (data.length != phoneAt + 5) {
            return;
        }
        Crc8Checksum crc = new Crc8Checksum();
        crc.update(data, 0, data.length - 1);
        if (crc.getValue() != (data[data.length - 1] & 0xFF)) {
            return;
        }
        ssid = new String(data, 3, ssidLength, StandardCharsets.UTF_8);
        password = new String(data, 3 + ssidLength, passLength, StandardCharsets.UTF_8);
        InetAddress phone = IpAddressUtil.fromBytes(data, phoneAt, 4);
        socket.send(new DatagramPacket(reply, reply.length, phone, replyPort));
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void close() {
        socket.close();
    }
}
