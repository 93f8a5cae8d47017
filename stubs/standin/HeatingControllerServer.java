/* Stand-in for the heating controller's HTTP API (a device, not the real firmware): serves
 * 127.0.0.1 on the given port. GET /info answers the info it was started with, GET /mgr/wifi/scan
 * the networks it was given, POST /mgr/wifi/network {"essid","pass"} keeps them (201; 400 when a
 * field is missing). */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeatingControllerServer implements Closeable {
    private final HttpServer server;
    private volatile String essid;
    private volatile String password;

    /** networks: each SSID the device sees with its signal strength (dBm). */
    public HeatingControllerServer(int port, final JSONObject info, final Map<String, Integer> networks) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/info", exchange -> Http.send(exchange, 200, info.toString()));
        server.createContext("/mgr/wifi/scan", exchange -> {
            try {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> network : networks.entrySet()) {
                    list.put(new JSONObject().put("essid", network.getKey()).put("rssi", network.getValue()));
                }
                Http.send(exchange, 200, new JSONObject().put("wlan_list", list).toString());
            } catch (JSONException e) {
                Http.send(exchange, 500, null);
            }
        });
        server.createContext("/mgr/wifi/network", exchange -> {
            try {
                JSONObject config = new JSONObject(Http.body(exchange));
                String newEssid = config.getString("essid");
                password = config.getString("pass");
                essid = newEssid;
                Http.send(exchange, 201, null);
            } catch (JSONException e) {
                Http.send(exchange, 400, null);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The SSID of the last network configuration received, or null. */
    public String getEssid() {
        return essid;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
