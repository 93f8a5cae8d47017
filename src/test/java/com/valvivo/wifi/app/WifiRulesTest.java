/*
 * Checks the rules of the "wifiPlugin" plug-in and its network manager in one test. The test
 * covers which SSIDs count as the controller's network and that an unfinished association does not
 * count. It checks how getDeviceInfo retries a device that answers 503 and what cancel does to a
 * pending call. It also checks the errors that follow when a device always fails or never answers.
 * Finally it checks that waiting for the device ends with NOT_CONNECTED when no location provider
 * exists. Local HttpServer instances bound to loopback act as the device.
 */
package com.valvivo.wifi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import com.sun.net.httpserver.HttpServer;
import com.valvivo.example.CordovaHost;
import com.valvivo.wifi.app.network.WifiNetworkManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest {
    /** The device answers 503 to the first failures requests, then 200. */
    private static HttpServer device(final int failures, final AtomicInteger requests) throws Exception {
        // Binds to loopback on a free port; the backlog of 0 leaves the queue size to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/info", exchange -> {
            byte[] body = "{\"id\":\"1A2B\"}".getBytes(StandardCharsets.UTF_8);
            // The counter rises before the check: with failures = 2, requests 1 and 2 get 503 and
            // request 3 gets 200.
            boolean fail = requests.incrementAndGet() <= failures;
            // A length of -1 sends no body with the 503.
            exchange.sendResponseHeaders(fail ? 503 : 200, fail ? -1 : body.length);
            exchange.getResponseBody().write(fail ? new byte[0] : body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** One test: the managers are singletons that keep the first test's Android objects. */
    @Test
    public void deviceNetworkRuleDeviceInfoRetryAndStaleResults() throws Exception {
        System.setProperty("valvivo.device.url", "http://127.0.0.1");
        CordovaHost host = new CordovaHost();

        WifiNetworkManager network = WifiNetworkManager.getInstance(CordovaHost.context());
        CordovaHost.joinWifi("Smartbox_1A2B", "127.0.0.1");
        assertTrue(network.isConnectedToSmartbox());
        // Each of these near forms of the SSID must be rejected.
        for (String ssid : new String[] {"Smartbox", "Smartbox_1A_2B", "Heater_1A2B", "Smartbox1A2B"}) {
            CordovaHost.joinWifi(ssid, "127.0.0.1");
            assertFalse(ssid, network.isConnectedToSmartbox());
        }
        CordovaHost.joinWifi("Smartbox_1A2B", "127.0.0.1");
        WifiManager wifi = (WifiManager) CordovaHost.context().getSystemService(Context.WIFI_SERVICE);
        // Even with the matching SSID, a link still associating does not count as connected.
        shadowOf(wifi.getConnectionInfo()).setSupplicantState(SupplicantState.ASSOCIATING);
        assertFalse(network.isConnectedToSmartbox());

        AtomicInteger requests = new AtomicInteger();
        HttpServer flaky = device(2, requests);
        // Integer.MAX_VALUE failures means this device answers 503 to every request.
        HttpServer broken = device(Integer.MAX_VALUE, new AtomicInteger());
        try {
            host.call("wifiPlugin", "setAPIPort", "[\"" + flaky.getAddress().getPort() + "\"]").await(1000);
            assertEquals("OK \"{\\\"id\\\":\\\"1A2B\\\"}\"", host.call("wifiPlugin", "getDeviceInfo", "[]").await(10000));
            // Two 503 answers and then a 200 make exactly 3 requests, so the retry stopped at the
            // first success.
            assertEquals(3, requests.get());

            CordovaHost.Answer dropped = host.call("wifiPlugin", "getDeviceInfo", "[]");
            host.call("wifiPlugin", "cancel", "[]").await(1000);
            // After cancel, the pending call never answers (await gives null after 2 s), yet the
            // device counted its request, so cancel drops the answer rather than the request
            // already sent.
            assertNull(dropped.await(2000));
            assertEquals(4, requests.get());

            host.call("wifiPlugin", "setAPIPort", "[\"" + broken.getAddress().getPort() + "\"]").await(1000);
            // A device that only answers 503 ends in INTERNAL once the retries run out; 15 s
            // leaves room for them.
            assertEquals("ERROR \"INTERNAL\"", host.call("wifiPlugin", "getDeviceInfo", "[]").await(15000));
            assertEquals("ERROR \"INTERNAL\"", host.call("wifiPlugin", "setWifiNetwork", "[{\"essid\":\"HomeNet\",\"pass\":\"secret\"}]").await(5000));

            // A device that takes the request and never answers: each attempt times out.
            try (ServerSocket silent = new ServerSocket(0)) {
                host.call("wifiPlugin", "setAPIPort", "[\"" + silent.getLocalPort() + "\"]").await(1000);
                assertEquals("ERROR \"INTERNAL\"", host.call("wifiPlugin", "getDeviceInfo", "[]").await(25000));
            }
        } finally {
            flaky.stop(0);
            broken.stop(0);
        }

        // Location settings that no change can meet end the wait for the device.
        LocationManager location = (LocationManager) CordovaHost.context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).removeProvider(LocationManager.GPS_PROVIDER);
        shadowOf(location).removeProvider(LocationManager.NETWORK_PROVIDER);
        // Granting the permission lets the wait reach the location check, which fails with no
        // provider left.
        CordovaHost.grantLocation();
        assertEquals("ERROR \"NOT_CONNECTED\"", host.call("wifiPlugin", "waitForDeviceConnection", "[\"\"]").await(5000));
    }
}
