/*
 * Drives the "wifiPlugin" plug-in against a local HeatingControllerServer. It joins the
 * controller's network and waits for the connection after a two-permission location prompt. It
 * then reads device info and the network list and sends credentials through the HTTP port set with
 * setAPIPort. Next it points the plug-in at a closed port to check the NOT_CONNECTED errors. Last,
 * it checks that pausing and resuming the host unregisters and re-registers the network manager's
 * receiver. The base URL comes from the valvivo.device.url property and the port from setAPIPort.
 */
package com.valvivo.wifi.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.valvivo.example.CordovaHost;
import com.valvivo.wifi.app.network.WifiNetworkManager;

import java.net.ServerSocket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import standin.HeatingControllerServer;

@RunWith(RobolectricTestRunner.class)
public class WifiPluginTest {
    /** Whether the plug-in's Wi-Fi receiver is registered. */
    static boolean listening() {
        // Matches by identity against the singleton from getInstance, so only that exact object
        // counts as the plug-in's receiver.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == WifiNetworkManager.getInstance(CordovaHost.context())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void setsUpTheControllerThroughItsAccessPoint() throws Exception {
        System.setProperty("valvivo.device.url", "http://127.0.0.1");
        Map<String, Integer> networks = new LinkedHashMap<>();
        networks.put("HomeNet", -48);
        JSONObject info = new JSONObject().put("id", "1A2B");
        // Port 0 lets the server pick a free port, which is read back with getPort for setAPIPort.
        try (HeatingControllerServer controller = new HeatingControllerServer(0, info, networks)) {
            CordovaHost host = new CordovaHost();
            CordovaHost.location(true);
            // An SSID of this form counts as the controller's network (WifiRulesTest checks the
            // rule).
            CordovaHost.joinWifi("Smartbox_1A2B", "127.0.0.1");

            CordovaHost.Answer connected = host.call("wifiPlugin", "waitForDeviceConnection", "[\"\"]");
            CordovaHost.idle(100);
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            // Both coarse and fine location are requested, in this order, so both are granted
            // below.
            assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    request.requestedPermissions);
            CordovaHost.grantLocation();
            host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertEquals("OK \"OK\"", connected.await(10000));

            assertEquals("OK \"OK\"", host.call("wifiPlugin", "setAPIPort", "[\"" + controller.getPort() + "\"]").await(1000));
            // The device's JSON comes back as a JSON string, e.g. {"id":"1A2B"} is answered as
            // "{\"id\":\"1A2B\"}".
            assertEquals("OK " + JSONObject.quote(info.toString()), host.call("wifiPlugin", "getDeviceInfo", "[]").await(5000));
            assertEquals("OK " + JSONObject.quote("[{\"essid\":\"HomeNet\",\"rssi\":-48}]"), host.call("wifiPlugin", "getNetworkList", "[]").await(5000));
            // Unlike the provisioning plug-in, the error code is JSON_EXCEPTION and the message
            // has no exception class prefix.
            assertEquals("JSON_EXCEPTION \"No value for pass\"",
                    host.call("wifiPlugin", "setWifiNetwork", "[{\"essid\":\"HomeNet\"}]").await(1000));
            assertEquals("OK \"OK\"", host.call("wifiPlugin", "setWifiNetwork", "[{\"essid\":\"HomeNet\",\"pass\":\"secret\"}]").await(5000));
            assertEquals("HomeNet", controller.getEssid());
            assertEquals("secret", controller.getPassword());
            // A non-ASCII password must reach the controller unchanged, which checks the encoding
            // of the request.
            assertEquals("OK \"OK\"", host.call("wifiPlugin", "setWifiNetwork", "[{\"essid\":\"HomeNet\",\"pass\":\"contraseña\"}]").await(5000));
            assertEquals("contraseña", controller.getPassword());
            assertEquals("OK \"OK\"", host.call("wifiPlugin", "cancel", "[]").await(1000));

            int closed;
            // Binding and closing a server socket gives a port that is free at that moment, so
            // connections to it are refused.
            try (ServerSocket free = new ServerSocket(0)) {
                closed = free.getLocalPort();
            }
            host.call("wifiPlugin", "setAPIPort", "[\"" + closed + "\"]").await(1000);
            assertEquals("ERROR \"NOT_CONNECTED\"", host.call("wifiPlugin", "getDeviceInfo", "[]").await(5000));
            assertEquals("ERROR \"NOT_CONNECTED\"", host.call("wifiPlugin", "getNetworkList", "[]").await(5000));
            assertEquals("ERROR \"NOT_CONNECTED\"", host.call("wifiPlugin", "setWifiNetwork", "[{\"essid\":\"HomeNet\",\"pass\":\"secret\"}]").await(5000));
            // With the prefix changed to "Heater", the joined "Smartbox_1A2B" no longer counts as
            // the controller's network.
            host.call("wifiPlugin", "setNetworkPrefix", "[\"Heater\"]").await(1000);
            assertFalse(WifiNetworkManager.getInstance(CordovaHost.context()).isConnectedToSmartbox());

            // Pausing must unregister the receiver and resuming must register it again.
            host.pause();
            assertFalse(listening());
            host.resume();
            assertTrue(listening());
        }
    }
}
