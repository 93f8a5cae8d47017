/*
 * Makes sure location permission and location settings are in place, then reports the outcome to
 * MainManager. startConnection connects a Google Play services client. Once connected,
 * checkPermissions requests location permission through Cordova if it is missing, or else queries
 * location settings, whose asynchronous result goes to settingsCallback. Success calls
 * MainManager.onSettingsReady, and an unchangeable setting reports a not-connected state. A
 * setting the user can fix opens the system dialog once and re-checks. The activity, plugin,
 * client and dialog flag are static and shared by the single instance.
 */
package com.valvivo.wifi.app.support;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.wifi.app.MainManager;
import com.valvivo.wifi.app.model.ConnectionInfo;
import com.valvivo.wifi.app.wifiPlugin;

import org.apache.cordova.PermissionHelper;

public class SettingsManager implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set only by the constructor, so the activity passed on the first getInstance call stays in
     * use.
     */
    private static Activity activity;
    /**
     * Replaced on every getInstance call, and used as the target of the permission request.
     */
    private static wifiPlugin plugin;
    private static SettingsManager instance;
    /**
     * Limits the settings dialog to one showing per startConnection call, which resets it.
     */
    private static boolean resolutionRequested;
    private static GoogleApiClient googleApiClient;

    private SettingsManager(Activity cordovaActivity){
        SettingsManager.activity = cordovaActivity;
        SettingsManager.resolutionRequested = false;

        // Built once with the application context; its callbacks come back to this instance
        // through onConnected and onConnectionFailed.
        SettingsManager.googleApiClient = new GoogleApiClient.Builder(cordovaActivity.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Checks only fine location. When it is missing, asks for both coarse and fine location with
     * request code 1 and returns false, so checkPermissions does not go on to the settings check.
     */
    private boolean hasLocationPermission() {
        boolean hasPermissions = ContextCompat.checkSelfPermission(
                SettingsManager.activity,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;

        if (!hasPermissions) {
            Logger.log("SettingsManager", "Requesting permissions");
            String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            PermissionHelper.requestPermissions(SettingsManager.plugin, 1, permissions);
        } else {
            Logger.log("SettingsManager", "Already got permissions");
        }
        return hasPermissions;
    }

    public void checkLocationSettings(){
        LocationRequest locationRequest = new LocationRequest();


        // The settings check asks whether the device allows a low-power location request.
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> callback =
                LocationServices.SettingsApi.checkLocationSettings(
                        googleApiClient,
                        builder.build());
        callback.setResultCallback(settingsCallback);
    }

    private void onSettingsSatisfied() {
        MainManager.onSettingsReady();
    }

    /**
     * The first call fixes the activity, and each call refreshes plugin from mainManager.
     */
    public static SettingsManager getInstance(MainManager mainManager, Activity activity) {
        if (instance == null) {
            instance = new SettingsManager(activity);
        }

        plugin = mainManager.getPlugin();
        return instance;
    }


    private ResultCallback<LocationSettingsResult> settingsCallback =
            new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    Logger.log("SettingsManager", "ON CHECK SETTINGS CALLBACK");
                    Status status = result.getStatus();

                    // Status codes other than these three fall through with no action.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            Logger.log("SettingsManager", "Check settings success");
                            onSettingsSatisfied();
                            break;

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            Logger.log("SettingsManager", "CHECK SETTINGS ERROR: RESOLUTION REQUIRED");
                            try {
                                // The first RESOLUTION_REQUIRED result opens the system dialog
                                // with request code 2; later ones skip it.
                                if (!SettingsManager.resolutionRequested) {
                                    SettingsManager.resolutionRequested = true;
                                    status.startResolutionForResult(
                                            activity,
                                            2
                                    );

                                }
                                // Runs after every RESOLUTION_REQUIRED result, so checks repeat
                                // for as long as the result stays RESOLUTION_REQUIRED.
                                checkLocationSettings();
                            } catch (IntentSender.SendIntentException e) {
                                Logger.log("SettingsManager", "Check settings exception: " + e);
                                // A dialog that cannot be sent ends the flow the same way as
                                // settings that cannot be changed.
                                MainManager.notifyDeviceConnected(new ConnectionInfo(true, ConnectionStates.notConnectedState));
                            }
                            break;

                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            Logger.log("SettingsManager", "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                            MainManager.notifyDeviceConnected(new ConnectionInfo(true, ConnectionStates.notConnectedState));
                            break;
                    }
                }
            };

    private void checkPermissions() {
        Logger.log("SettingsManager", "Checking permissions");
        if (hasLocationPermission()) {
            checkLocationSettings();
        }
    }

    /**
     * Resetting the flag lets the dialog appear again on each new start. An unconnected client
     * defers the permission check to onConnected.
     */
    public void startConnection() {
        SettingsManager.resolutionRequested = false;
        if (!SettingsManager.googleApiClient.isConnected()) {
            SettingsManager.googleApiClient.connect();
        } else {
            checkPermissions();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.log("SettingsManager", "GOOGLE API CONNECTION OK");
        checkPermissions();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.log("SettingsManager", "GOOGLE API CONNECTION SUSPENDED");

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logs, so MainManager gets no notification from a failed connection.
        Logger.log("SettingsManager", "GOOGLE API CONNECTION FAILED");
    }
}
