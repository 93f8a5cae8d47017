/*
 * Runs a Wi-Fi scan that first secures location permission and location settings, then reports the
 * visible networks to waiting listeners. All state is static and shared by one instance built
 * through getInstance, whose constructor registers a broadcast receiver and connects the shared
 * Google API client. addListener needs that connection; it queues the listener and starts a chain:
 * permission check, maybe a request through the host callback, a location settings check, maybe a
 * resolution dialog, then a scan. Permission and dialog outcomes come back as broadcasts with this
 * class's two custom actions. The scan-results broadcast delivers the list once and clears the
 * listeners.
 */
package com.valvivo.provisioning.app.f;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.provisioning.app.c.FileLogger;
import com.valvivo.provisioning.app.d.PermissionCallback;

import java.util.LinkedList;

import org.json.JSONObject;

public class WifiScanManager extends androidx.core.app.ActivityCompat implements
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    ResultCallback
{
    /**
     * Set only after the constructor returns; the receiver reads the two custom action strings
     * through it.
     */
    private static WifiScanManager instance;
    private static WifiManager wifiManager;
    private static LinkedList<WifiScanListener> listeners;
    /**
     * True from checkLocationSettings until location is confirmed, and the receiver acts on the
     * location result broadcast only while it is set.
     */
    private static boolean waitingForLocation;
    /**
     * True while a permission request through the host callback is pending, and it gates the
     * permission result broadcast the same way.
     */
    private static boolean waitingForPermission;
    private static Activity activity;
    private static PermissionCallback permissionCallback;
    private static GoogleApiManager googleApiManager;
    /**
     * Set by the Google API connection callbacks. addListener refuses listeners until it is true,
     * because checkLocationSettings needs the connected client.
     */
    private static boolean connected;

    /**
     * Handles the outcome of checkLocationSettings; a status code other than the three below falls
     * through with no action.
     */
    private static ResultCallback<LocationSettingsResult> locationSettingsCallback = new ResultCallback<LocationSettingsResult>()
    {
        @Override
        public void onResult(LocationSettingsResult result)
        {
            FileLogger.log("ESPWifiManager", "ON CHECK PERMISSIONS CALLBACK");

            Status status = result.getStatus();

            switch (status.getStatusCode())
            {
                case LocationSettingsStatusCodes.SUCCESS:
                    // Location settings are satisfied.
                    FileLogger.log("ESPWifiManager", "CHECK SETTINGS SUCCESS");

                    onLocationEnabled();
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    FileLogger.log("ESPWifiManager", "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                    WifiScanManager.notifyScanError("Cannot retreive wifi network list if location is not active");
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied.
                    // Show the user a dialog to upgrade location settings.

                    try
                    {
                        // The dialog uses request code 1. Its outcome is expected back as a
                        // broadcast with LOCATION_ACTIVITY_RESULT_ACTION and a resultCode extra,
                        // which onLocationActivityResult handles.
                        FileLogger.log("ESPWifiManager", "CHECK PERMISSIONS ERROR: RESOLUTION REQUIRED");
                        // Show the dialog by calling startResolutionForResult().
                        status.startResolutionForResult(WifiScanManager.activity, 1);
                    }
                    catch (Exception e)
                    {
                        FileLogger.log("ESPWifiManager", e.toString());
                        // A failure to show the dialog reaches listeners as a scan error.
                        WifiScanManager.notifyScanError(e.toString());
                    }

                    break;
            }
        }
    };

    private static BroadcastReceiver scanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            FileLogger.log("ESPWifiManager", "Received data");

            String action = intent.getAction();

            FileLogger.log("ESPWifiManager", "Intent action: " + action);

            FileLogger.log("ESPWifiManager", "Waiting for location providers: " + WifiScanManager.waitingForLocation);

            // WIFI_STATE_CHANGED and NETWORK_STATE_CHANGED are registered too, but they match no
            // branch here and are ignored.
            if(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action))
            {
                FileLogger.log("ESPWifiManager", "Received wifi scan results");
                WifiScanManager.deliverScanResults();
            }
            else if(WifiScanManager.instance.LOCATION_ACTIVITY_RESULT_ACTION.equals(action) && WifiScanManager.waitingForLocation)
            {
                // This action is ignored unless a settings check is pending, so a stray or
                // repeated broadcast cannot start a scan.
                FileLogger.log("ESPWifiManager", "Received location available event");
                WifiScanManager.onLocationActivityResult(intent);
            }
            else if(WifiScanManager.instance.REQUEST_PERMISSION_RESULT_ACTION.equals(action) && WifiScanManager.waitingForPermission)
            {
                // Accepted only while a permission request is pending, for the same reason as the
                // location branch.
                WifiScanManager.onPermissionActivityResult(intent);
            }
        }
    };

    private static void deliverScanResults()
    {
        try
        {
            FileLogger.log("ESPWifiManager", "NETWORK LIST READY");

            JSONObject wifiNetworks;

            wifiNetworks = new JSONObject();

            // Each SSID maps to its signal level in dBm, with quotes stripped. Networks that share
            // an SSID overwrite each other, so for two access points named Office at -40 and -70,
            // the one listed later wins.
            for (ScanResult result : WifiScanManager.wifiManager.getScanResults())
            {
                String ssid = result.SSID.replace("\"", "");
                wifiNetworks.put(ssid, result.level);
            }

            FileLogger.log("ESPWifiManager", "LISTENERS: " + listeners.size());

            // Una vez que se obtuvieron los datos ya no es necesario
            // seguir escuchando.

            for (WifiScanListener listener : WifiScanManager.listeners)
            {
                FileLogger.log("ESPWifiManager", "SENDING EVENT");
                // Listeners were added with push, so the most recent is called first. If one
                // throws, the rest are skipped, and every listener, including those already
                // served, gets onScanError.
                listener.onScanResults(wifiNetworks);
            }
        } catch (Exception e)
        {
            WifiScanManager.notifyScanError(e.toString());
        }
        finally
        {
            // Clearing in finally means each addListener call gets at most one delivery, after
            // success or error; another scan needs new listeners.
            WifiScanManager.listeners = new LinkedList<WifiScanListener>();
        }
    }

    /**
     * Broadcasts must carry exactly these strings, because the receiver compares actions with
     * equals.
     */
    private final String LOCATION_ACTIVITY_RESULT_ACTION = "valvivo.provisioning.ACTIVITY_RESULT.1";
    private final String REQUEST_PERMISSION_RESULT_ACTION = "valvivo.provisioning.REQUEST_PERMISSION_RESULT.1";

    /**
     * Clears the pending flag before moving on, so a late duplicate permission broadcast is
     * ignored.
     */
    private static void onPermissionGranted()
    {
        WifiScanManager.waitingForPermission = false;

        WifiScanManager.checkLocationSettings();
    }

    private static void onLocationEnabled()
    {
        WifiScanManager.waitingForLocation = false;
        // startScan only makes a request, and results come back later to scanReceiver as
        // SCAN_RESULTS_AVAILABLE_ACTION.
        WifiScanManager.startScan();
    }

    private void registerScanReceiver(Activity activity)
    {
        FileLogger.log("ESPWifiManager", "Registering receiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        filter.addAction(LOCATION_ACTIVITY_RESULT_ACTION);
        filter.addAction(REQUEST_PERMISSION_RESULT_ACTION);

        // Registered on the activity passed in, so broadcasts reach the receiver only through that
        // activity's registration.
        activity.registerReceiver(WifiScanManager.scanReceiver, filter);
    }

    // Inicia un escaneo de redes wifi.
    private static void startScan()
    {
        FileLogger.log("ESPWifiManager", "SCANNING");
        WifiScanManager.wifiManager.startScan();
    }

    private static void notifyScanError(String message)
    {
        FileLogger.log("ESPWifiManager", "ON WIFI SCAN ERROR: " + message);

        // Listeners are not cleared here, so after an error reported from this path they stay
        // queued and receive the next scan's results.
        for (WifiScanListener listener : WifiScanManager.listeners)
        {
            listener.onScanError(message);
        }
    }

    public static void checkLocationSettings()
    {
        // Set before the request, so a location result broadcast that arrives while the check or
        // its dialog is pending is accepted.
        WifiScanManager.waitingForLocation = true;

        LocationRequest locationRequest = new LocationRequest();
        // The settings check asks whether this low-power request can be met, and SUCCESS means
        // location is on at that level.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
            .Builder()
            .addLocationRequest(locationRequest)
        ;

        // Uses the shared client from GoogleApiManager, and the answer arrives in
        // locationSettingsCallback.
        PendingResult result = LocationServices
            .SettingsApi
            .checkLocationSettings(GoogleApiManager.getClient(), builder.build())
        ;

        result.setResultCallback(WifiScanManager.locationSettingsCallback);
    }

    private static void requestLocationPermission()
    {
        // The request happens only when neither fine nor coarse location is granted; holding
        // either one skips straight to the settings check.
        if(androidx.core.content.ContextCompat.checkSelfPermission(WifiScanManager.activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            androidx.core.content.ContextCompat.checkSelfPermission(WifiScanManager.activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            )
        {
            FileLogger.log("ESPWifiManager", "REQUESTING LOCATION PERMISSION");
            WifiScanManager.waitingForPermission = true;
            // Asks with request code 1 for fine location only. The grant results are expected back
            // as a broadcast with REQUEST_PERMISSION_RESULT_ACTION and a grantResults int array.
            WifiScanManager.permissionCallback.requestPermission(
                1,
                Manifest.permission.ACCESS_FINE_LOCATION
            );
        }
        else
        {
            FileLogger.log("ESPWifiManager", "ALREADY GOT LOCATION PERMISSION");
            WifiScanManager.onPermissionGranted();
        }
    }

    public static void ensureLocationPermission()
    {
        // Si los permisos están otorgados entonces inicia la actualización de
        // locaciones. Si no están otorgados entonces solicita que se
        // otorguen.
        WifiScanManager.requestLocationPermission();
    }

    /**
     * Static fields are filled before the receiver is registered and the client connects, because
     * their callbacks read them. Passing this makes this object the connection and failure
     * callback only if the shared client did not exist yet.
     */
    private WifiScanManager(Activity activity, android.content.Context context, PermissionCallback permissionCallback)
    {
        WifiScanManager.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiScanManager.activity = activity;
        WifiScanManager.permissionCallback = permissionCallback;
        WifiScanManager.listeners = new LinkedList<WifiScanListener>();

        WifiScanManager.googleApiManager = new GoogleApiManager(context, this, this);

        WifiScanManager.waitingForLocation = false;
        WifiScanManager.waitingForPermission = false;
        WifiScanManager.connected = false;

        this.registerScanReceiver(WifiScanManager.activity);

        WifiScanManager.googleApiManager.connect();
    }

    public static WifiScanManager getInstance
    (
        Activity activity,
        android.content.Context context,
        PermissionCallback permissionCallback
    )
    {
        // Crea una instancia una sola vez.
        if(WifiScanManager.instance == null)
        {
            // Later calls return the first instance and ignore their arguments, so the first call
            // fixes the activity and the permission callback.
            WifiScanManager.instance = new WifiScanManager(activity, context, permissionCallback);
        }

        return WifiScanManager.instance;
    }

    private static void onLocationActivityResult(Intent intent)
    {
        // A missing extra defaults to 0, which is Activity.RESULT_CANCELED, while RESULT_OK is -1.
        // Only an explicit OK result starts the scan.
        int resultCode = intent.getIntExtra("resultCode", 0);
        boolean success = resultCode == Activity.RESULT_OK;

        if(success)
        {
            WifiScanManager.onLocationEnabled();
        }
        else
        {
            WifiScanManager.notifyScanError("Cannot retreive wifi network list if location is not active");
        }
    }

    private static void onPermissionActivityResult(Intent intent)
    {
        Bundle b = intent.getExtras();
        boolean success = true;

        // Every entry must be PERMISSION_GRANTED (0), so [0, -1] yields false, while an empty
        // array leaves success true and the chain continues.
        for(int i : b.getIntArray("grantResults"))
        {
            success = success && i == PackageManager.PERMISSION_GRANTED;
        }

        if(success)
        {
            WifiScanManager.onPermissionGranted();
        }
        else
        {
            WifiScanManager.notifyScanError("Cannot retreive wifi network list without location permissions");
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        FileLogger.log("ESPWifiManager", "GOOGLE API CONNECTION OK");
        WifiScanManager.connected = true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        FileLogger.log("ESPWifiManager", "GOOGLE API CONNECTION FAILED");
        WifiScanManager.connected = false;
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        FileLogger.log("ESPWifiManager", "GOOGLE API CONNECTION SUSPENDED");
        WifiScanManager.connected = false;
    }

    @Override
    public void onResult(Result result)
    {
        // Only logs; no scan step depends on this callback.
        FileLogger.log("ESPWifiManager", "RESULT STAUS " + result.getStatus());
        FileLogger.log("ESPWifiManager", "ON RESULT " + result.toString());
    }

    public void enableWifi()
    {
        this.wifiManager.setWifiEnabled(true);
    }

    public void addListener(WifiScanListener listener) throws Exception
    {
        // Checked first so that checkLocationSettings, reached later in the chain, finds the
        // client connected at the time of this call.
        if(WifiScanManager.connected == false)
        {
            throw new Exception("Google api client not ready");
        }

        // push adds at the head of the list, which sets the order of later callbacks.
        WifiScanManager.listeners.push(listener);
        WifiScanManager.ensureLocationPermission();
    }

    public JSONObject getCurrentNetwork() throws Exception
    {
        String currentNetworkSsid = null;

        WifiInfo wifiData = WifiScanManager.wifiManager.getConnectionInfo();

        if(wifiData == null)
        {
            throw new Exception("Not connected to any network");
        }

        currentNetworkSsid = wifiData.getSSID();

        // Android reports <unknown ssid> when there is no connection or the SSID is hidden from
        // the app, and all three forms count as not connected.
        if(currentNetworkSsid == null || currentNetworkSsid.length() == 0 || "<unknown ssid>".equals(currentNetworkSsid))
        {
            throw new Exception("Not connected to any network");
        }

        if(currentNetworkSsid.startsWith("\"") && currentNetworkSsid.endsWith("\""))
        {
            // SSIDs that decode as UTF-8 come wrapped in quotes, so "Home" in quotes becomes Home;
            // unquoted forms such as hex SSIDs are returned unchanged.
            currentNetworkSsid = currentNetworkSsid.substring(1, currentNetworkSsid.length() - 1);
        }

        JSONObject output = new JSONObject();
        // The result has a single key, for example {"currentNetwork":"Home"}.
        output.put("currentNetwork", currentNetworkSsid);

        return output;
    }
}
