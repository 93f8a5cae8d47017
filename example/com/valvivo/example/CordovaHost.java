package com.valvivo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.valvivo.geolocation.app.geoTrackerPlugin;
import com.valvivo.provisioning.app.valvivoEspTouchPlugin;
import com.valvivo.wifi.app.wifiPlugin;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does Cordova's part for the three plug-ins under Robolectric: one activity, its
 * CordovaInterfaceImpl, each plug-in initialized as PluginManager does, and calls answered through
 * a CallbackContext. Its phone methods do what the phone and its network would.
 */
public class CordovaHost {
    public final AppCompatActivity activity;
    public final CordovaInterfaceImpl cordova;
    /**
     * Insertion order is kept, so pause and resume reach the plug-ins in the order the constructor
     * adds them.
     */
    private final Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();

    public CordovaHost() {
        // setup() takes the activity through create, start and resume, so the plug-ins are given
        // an activity already in the foreground.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        add("wifiPlugin", new wifiPlugin());
        add("geoTrackerPlugin", new geoTrackerPlugin());
        add("valvivoEspTouchPlugin", new valvivoEspTouchPlugin());
    }

    private void add(String service, CordovaPlugin plugin) {
        // The web view is null, so a plug-in here must not need one; each plug-in gets its own
        // empty preferences.
        plugin.privateInitialize(service, cordova, null, new CordovaPreferences());
        plugins.put(service, plugin);
    }

    /** Sends one call as PluginManager.exec does; the answer arrives later. */
    public Answer call(String service, String action, String args) {
        Answer answer = new Answer();
        try {
            // The service must be one the constructor added, since get returns null for any other
            // name. A false from execute is answered with INVALID_ACTION.
            if (!plugins.get(service).execute(action, new JSONArray(args), answer)) {
                answer.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            // Arguments that do not parse as a JSON array are answered with JSON_EXCEPTION and the
            // parser's message instead of throwing to the caller.
            answer.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        return answer;
    }

    /** The activity goes to the background, as Cordova tells each plug-in. */
    public void pause() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(false);
        }
    }

    /** The activity comes back to the foreground. */
    public void resume() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(false);
        }
    }

    /** Lets the main thread run what was posted to it for a while, as the phone's UI thread would. */
    public static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then, delayed ones
        // included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Turns location on or off, and tells the apps, as the phone does. */
    public static void location(boolean on) {
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
        // Setting the flag alone notifies nobody; receivers react only to this broadcast, and the
        // idle delivers it.
        context().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle(100);
    }

    public static void grantLocation() {
        // Background location is granted too, so a plug-in that asks for it finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /** The phone joins the network with the address (handshake completed). */
    public static void joinWifi(String ssid, String address) throws Exception {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // A literal address is parsed without any name lookup.
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** What the next Wi-Fi scan finds: each SSID with its level (dBm). */
    public static void scanResults(Map<String, Integer> networks) {
        List<ScanResult> results = new ArrayList<>();
        for (Map.Entry<String, Integer> network : networks.entrySet()) {
            ScanResult result = new ScanResult();
            result.SSID = network.getKey();
            result.level = network.getValue();
            results.add(result);
        }
        // Replaces any earlier list; the results keep the map's iteration order.
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** Records the first result, as the web view would receive it. */
    public static class Answer extends CallbackContext {
        private PluginResult result;

        Answer() {
            // The callback id is fixed and there is no web view, because sendPluginResult below
            // keeps the result here.
            super("example", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            // Only the first result is kept; any later one, such as a follow-up on a kept
            // callback, is dropped.
            if (result == null) {
                result = pluginResult;
            }
        }

        /**
         * Synchronized so the waiting thread sees a result sent from a plug-in's worker thread.
         */
        private synchronized PluginResult result() {
            return result;
        }

        /** Waits up to the bound, letting the main thread run; null when no answer came. */
        public String await(long millis) {
            long end = System.currentTimeMillis() + millis;
            while (result() == null && System.currentTimeMillis() < end) {
                // Results posted to the main thread arrive only while it idles; the sleep gives
                // background threads real time. Each round advances the looper by 50 ms but waits
                // about 20 ms of wall time.
                idle(50);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Calls toString only when a result exists, so "NO ANSWER" never reaches the caller.
            return result() == null ? null : toString();
        }

        @Override
        public String toString() {
            PluginResult answered = result();
            if (answered == null) {
                return "NO ANSWER";
            }
            // getStatus is the ordinal of the Status value. For example, OK with message "OK"
            // prints as OK "OK".
            return PluginResult.Status.values()[answered.getStatus()] + " " + answered.getMessage();
        }
    }
}
