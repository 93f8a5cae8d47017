/*
 * Drives the plug-in registered as "valvivoEspTouchPlugin" through a CordovaHost in a single
 * Robolectric test. The test rejects an unknown method, stores and lists Wi-Fi credentials, and
 * reports the joined network. It then gets the scan list through the location permission prompt
 * and through the location settings screen. Finally it sends credentials over loopback UDP to a
 * SmartConfigDevice that records what arrives. All steps share one host and one device, so the
 * location state and stored credentials left by one step carry into the next.
 */
package com.valvivo.provisioning.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.valvivo.example.CordovaHost;

import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.SmartConfigDevice;

@RunWith(RobolectricTestRunner.class)
public class EspTouchPluginTest {
    /**
     * Exact text of a scan refused while location stays off; it must match the plug-in's answer
     * character for character.
     */
    static final String LOCATION_OFF = "ERROR \"Cannot retreive wifi network list if location is not active\"";

    /** Turns location off, asks for the list and answers the settings screen with resultCode. */
    static CordovaHost.Answer listAfterSettingsScreen(CordovaHost host, int resultCode) {
        CordovaHost.location(false);
        CordovaHost.Answer list = host.call("valvivoEspTouchPlugin", "getWifiNetworkList", "[]");
        // Gives the pending call time to open the settings screen before the test looks for the
        // started activity.
        CordovaHost.idle(300);
        ShadowActivity.IntentForResult screen = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.intent.getAction());
        // Location is switched on only when the screen answers RESULT_OK, so RESULT_OK yields the
        // scan list and RESULT_CANCELED yields LOCATION_OFF (see the two calls in the test).
        CordovaHost.location(resultCode == Activity.RESULT_OK);
        // Answering with the request code taken from the started screen routes the result to the
        // waiting list call.
        host.cordova.onActivityResult(screen.requestCode, resultCode, null);
        return list;
    }

    @Test
    public void provisionsStoresAndScans() throws Exception {
        // Points the sending at loopback: 17101 is where the device listens, 17102 is the reply
        // port given to the device, and the wait is 30 s. These must be set before sendWifiConfig
        // runs.
        System.setProperty("valvivo.smartconfig.host", "127.0.0.1");
        System.setProperty("valvivo.smartconfig.port", "17101");
        System.setProperty("valvivo.smartconfig.replyPort", "17102");
        System.setProperty("valvivo.smartconfig.timeout", "30000");
        try (SmartConfigDevice device = new SmartConfigDevice(17101, 17102, new byte[] {1, 2, 3, 4, 5, 6})) {
            CordovaHost host = new CordovaHost();
            CordovaHost.location(true);
            CordovaHost.joinWifi("HomeNet", "127.0.0.1");
            CordovaHost.scanResults(Collections.singletonMap("HomeNet", -48));

            // Each answer is a status word followed by its payload in JSON form, so a string
            // payload appears quoted.
            assertEquals("ERROR \"Unsupported method nope\"", host.call("valvivoEspTouchPlugin", "nope", "[]").await(1000));
            assertEquals("ERROR \"org.json.JSONException: No value for pass\"",
                    host.call("valvivoEspTouchPlugin", "storeWifiConfig", "[{\"essid\":\"HomeNet\"}]").await(1000));
            host.call("valvivoEspTouchPlugin", "storeWifiConfig", "[{\"essid\":\"HomeNet\",\"pass\":\"s3cret\"}]").await(1000);
            host.call("valvivoEspTouchPlugin", "storeWifiConfig", "[{\"essid\":\"Office\",\"pass\":\"p\"}]").await(1000);
            // Both stored entries come back as one object mapping essid to pass.
            assertEquals("OK {\"HomeNet\":\"s3cret\",\"Office\":\"p\"}", host.call("valvivoEspTouchPlugin", "getStoredWifiCredentials", "[]").await(1000));
            assertEquals("OK {\"currentNetwork\":\"HomeNet\"}", host.call("valvivoEspTouchPlugin", "getCurrentWifi", "[]").await(1000));

            // Location is on but the permission is not granted yet, so the call stays pending
            // until the permission result is delivered below.
            CordovaHost.Answer list = host.call("valvivoEspTouchPlugin", "getWifiNetworkList", "[]");
            CordovaHost.idle(100);
            ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
            CordovaHost.grantLocation();
            host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals("OK {\"HomeNet\":-48}", list.await(5000));
            assertEquals("OK {\"HomeNet\":-48}", listAfterSettingsScreen(host, Activity.RESULT_OK).await(5000));
            assertEquals(LOCATION_OFF, listAfterSettingsScreen(host, Activity.RESULT_CANCELED).await(5000));

            assertEquals("OK \"OK\"", host.call("valvivoEspTouchPlugin", "sendWifiConfig", "[{\"essid\":\"HomeNet\",\"pass\":\"s3cret\"}]").await(1000));
            // The credentials keep being sent in the background; this polls up to 50 × 100 ms = 5
            // s for the device to record them.
            for (int i = 0; i < 50 && device.getSsid() == null; i++) {
                Thread.sleep(100);
            }
            assertEquals("HomeNet", device.getSsid());
            assertEquals("s3cret", device.getPassword());
            assertEquals("OK \"OK\"", host.call("valvivoEspTouchPlugin", "cancelWifiConfig", "[]").await(1000));
            // A non-null socket means the reply port could be bound again, so cancelling ended the
            // listening task.
            assertNotNull(replyPortFreed(17102));

            // Location settings that no change can meet end the scan request.
            LocationManager location = (LocationManager) CordovaHost.context().getSystemService(Context.LOCATION_SERVICE);
            // With both providers gone, no change of settings can satisfy the request, so the scan
            // fails without the settings screen answering.
            shadowOf(location).removeProvider(LocationManager.GPS_PROVIDER);
            shadowOf(location).removeProvider(LocationManager.NETWORK_PROVIDER);
            assertEquals(LOCATION_OFF, host.call("valvivoEspTouchPlugin", "getWifiNetworkList", "[]").await(5000));
        }
    }

    /** The task listens on the reply port until it ends. */
    static DatagramSocket replyPortFreed(int port) throws InterruptedException {
        // Tries up to 20 times, 100 ms apart (about 2 s); binding throws SocketException while the
        // task still holds the port. The returned socket is already closed, since only non-null
        // matters.
        for (int i = 0; i < 20; i++) {
            try (DatagramSocket socket = new DatagramSocket(port)) {
                return socket;
            } catch (SocketException stillRunning) {
                Thread.sleep(100);
            }
        }
        // Null means the port was still taken after every try.
        return null;
    }
}
