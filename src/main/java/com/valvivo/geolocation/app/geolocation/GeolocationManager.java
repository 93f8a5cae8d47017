/*
 * Drives location tracking: it requests location permissions, connects the shared Google API
 * client, checks location settings, registers home geofences and tells the sync manager which
 * accounts to sync. Control runs checkPermissions, then startGeolocation, then connect, then
 * onConnected, then onReady; it goes straight to onReady when the client is already connected.
 * Most state is static and is set by the private constructor through getInstance, so static
 * methods such as onReady depend on getInstance having run first. checkPresence compares the last
 * known location with each home's radius and writes presence changes through the user manager,
 * while updateHomes keeps geofences and sync registration in step with a user's homes.
 */
package com.valvivo.geolocation.app.geolocation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.geolocation.app.geolocation.geofences.GeofenceManager;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.model.HomeGeofence;
import com.valvivo.geolocation.app.model.UserAccount;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.synchronization.SyncManager;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Although it extends Activity, instances come only from the private constructor via getInstance,
 * and the activity it acts on is the static activity field.
 */
public class GeolocationManager extends Activity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {
    // Operation Managers;
    private static GeofenceManager geofenceManager;
    private static UserManager userRepository;
    private static GoogleApiManager googleApiManager;
    private static SyncManager syncManager;

    // Context and dependencies
    private static Activity activity;
    private static Context context;
    private static ResultCallback resultCallback;

    // Control variables
    private int requestCount = 0;
    /**
     * Set to true for one second after a settings resolution dialog is shown, so that settings
     * results arriving in that window do not open another dialog.
     */
    private static boolean resolutionPending;
    private static Timer timer;


    // Make the class singleton
    private static GeolocationManager instance;

    /**
     * Sets the shared static state; later getInstance calls keep these values, so setActivity is
     * the only way to change the activity. Passing this as both Google API callbacks routes
     * connection events to onConnected and onConnectionFailed.
     */
    private GeolocationManager(Activity mainActivity, Context applicationContext) {

        activity = mainActivity;
        context = applicationContext;
        timer = new Timer();
        resultCallback = this;
        resolutionPending = false;
        userRepository = UserManager.getInstance(applicationContext);
        googleApiManager = new GoogleApiManager(context, this, this);
        syncManager = SyncManager.getInstance(context);
    }

    private void checkPermissions() {
        if (activity == null) {
            FileLogger.log("Geolocation Manager", "NULL ACTIVITY");
            return;
        }
        FileLogger.log("Geolocation Manager", "Got permission value " + ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION));
        FileLogger.log("Geolocation Manager", "Got foreground permission value " + ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION));
        boolean foregroundGranted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean backgroundGranted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Asks again while background location is missing and fewer than three requests have been
        // made: calls with requestCount 0, 1 and 2 trigger a request, and a fourth call with
        // background still denied falls to the else branch. The else branch also runs as soon as
        // background location is granted.
        if (requestCount < 3 && !backgroundGranted) {
            FileLogger.log("Geolocation Manager", "REQUESTING PERMISSIONS");
            ++requestCount;
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, 0);
        } else {
            // Only coarse location gates the start, so after three refused background requests,
            // geolocation still starts with foreground permission alone.
            if (foregroundGranted) {
                FileLogger.log("Geolocation Manager", "STARTING GEOLOCATION");
                startGeolocation();
            } else {
                FileLogger.log("Geolocation Manager", "REFUSING TO START. PERMISSIONS DENIED");
            }
        }
    }

    // Callback interface for location settings results
    private static ResultCallback<LocationSettingsResult> settingsResultCallback = new ResultCallback<LocationSettingsResult>() {
        @Override
        public void onResult(LocationSettingsResult locationSettingsResult) {
            FileLogger.log("Geolocation Manager", "ON CHECK PERMISSIONS CALLBACK");
            final Status status = locationSettingsResult.getStatus();
            switch(status.getStatusCode()) {
                // Ask to resolve settings permissions
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        FileLogger.log("Geolocation Manager", "CHECK PERMISSIONS ERROR: RESOLUTION REQUIRED");
                        // Show the Google Dialog to resolve user permissions
                        if (!resolutionPending) {
                            // Request code 1 identifies this dialog's result in the activity, and
                            // the pause that follows stops a second dialog from appearing right
                            // away.
                            status.startResolutionForResult(activity, 1);
                            pauseResolutionPrompt();
                        }
                    } catch (IntentSender.SendIntentException e){
                        // Silence exceptions
                    }
                    break;
                case LocationSettingsStatusCodes.SUCCESS:
                    FileLogger.log("Geolocation Manager", "CHECK SETTINGS SUCCESS");
                    // Settings are OK: reload the accounts
                    syncManager.reloadAccounts(new LinkedList<String>());
                    break;
                // After logging, this case falls through to the default branch's break.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    FileLogger.log("Geolocation Manager", "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");

                default:
                    break;
            }

        }
    };

    /**
     * Asks the settings API whether a low-power location request can be served; the answer arrives
     * in settingsResultCallback. It uses the shared client and is called from onReady.
     */
    private static void checkLocationSettings() {
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);

        LocationServices.SettingsApi.checkLocationSettings(GoogleApiManager.getClient(), builder.build()).setResultCallback(settingsResultCallback);
    }


    // Respect singleton pattern
    public static GeolocationManager getInstance(Activity mainActivity, Context applicationContext){
        // The arguments are used only on the first call; later calls return the existing instance
        // unchanged.
        if (instance == null) {
            instance = new GeolocationManager(mainActivity, applicationContext);
        }

        return instance;
    }

    // Checks the location settings, registers the geofences and syncs the users that have homes
    public static void onReady(){
        FileLogger.log("Geolocation Manager", "ON READY");
        // Without an activity, the settings check, which may need to show a dialog, is skipped,
        // but geofences and sync still proceed.
        if (activity != null) {
            checkLocationSettings();
        }

        // Create Geofences
        geofenceManager = new GeofenceManager(activity, context, GoogleApiManager.getClient(), userRepository.getGeofences());
        geofenceManager.setResultCallback(resultCallback);
        geofenceManager.registerGeofences();
        LinkedList<UserAccount> registeredUsers = userRepository.getUsers();

        LinkedList<String> usersToSync = new LinkedList<String>();

        for (int i=0;i<registeredUsers.size();i++){
            UserAccount user = registeredUsers.get(i);
            String account = user.getAccount();
            if (user.getHomes().size() > 0) {
                FileLogger.log("Geolocation Manager", "ADDING USER TO SYNC " + account);
                // push inserts at the front, so accounts end up in the reverse of getUsers order.
                usersToSync.push(account);
            } else {
                FileLogger.log("Geolocation Manager", "IGNORING USER WITHOUT HOMES " + account);
            }
        }

        // Sync only users with registered homes
        syncManager.reloadAccounts(usersToSync);
    }

    private static void pauseResolutionPrompt(){
        // Pause resolution prompts for 1 second
        resolutionPending = true;
        // A cancelled Timer cannot schedule more tasks, so a fresh one replaces it; cancelling
        // first also drops any pending reset, so each prompt restarts the full 1000 ms window.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                resolutionPending = false;
            }
        }, 1000);
    }


    private void startGeolocation() {
        FileLogger.log("Geolocation Manager", "ON START");
        // Check if we have homes to track first
        if (userRepository.countHomes() == 0) {
            FileLogger.log("Geolocation Manager", "Not any home to track");
            return;
        }

        if (!googleApiManager.isConnected()) {
            // onConnected calls onReady once the client is connected
            googleApiManager.connect();
        } else {
            onReady();
        }
    }

    /**
     * For homes flagged as having a changed presence, writes the home's enabled flag back as its
     * stored presence and leaves other homes alone. checkPresence calls it when no location is
     * available.
     */
    private void restoreGeofenceStatus(UserAccount user) {
        LinkedHashMap<String, HomeGeofence> homes = user.getHomes();
        LinkedList<HomeGeofence> geofences = new LinkedList<HomeGeofence>(homes.values());
        for (int i=0;i<geofences.size(); i++){
            HomeGeofence home = geofences.get(i);
            if (home.isPresenceChanged()) {
                boolean currentPresence = home.isEnabled();
                FileLogger.log("Geolocation Manager", "RESTORING GEOFENCE STATUS FOR HOME " + home.getId() + " TO " + currentPresence);

                ContentValues contentValues = new ContentValues();
                contentValues.put("presence", currentPresence);
                String whereClause = "id='" + home.getId() + "'";
                userRepository.updateHomeData(contentValues, whereClause, null);
            } else {
                FileLogger.log("Geolocation Manager", "PRESENCE STATUS FOR HOME " + home.getId() + " WAS NOT ON CONFLICT. NOTHING TO DO HERE");
            }
        }
        // Refreshes the user manager once, after all rows are written, rather than once per home.
        userRepository.refresh();
    }

    public void stopGeofences() {
        if (geofenceManager != null) geofenceManager.removeAllGeofences();
    }

    /**
     * Takes the fused provider's last known location, and a null location triggers
     * restoreGeofenceStatus instead. Otherwise each home is tested against its radius, and only
     * homes whose computed presence differs from isPresent get a database write.
     */
    public void checkPresence(String accountName){
        UserAccount user = userRepository.getUser(accountName);
        if (user == null) {
            FileLogger.log("Geolocation Manager", "NULL USER FOR ACCOUNT " + accountName);
            return;
        }

        Location geoPoint = LocationServices.FusedLocationApi.getLastLocation(getApiClient());

        if (geoPoint == null) {
            FileLogger.log("Geolocation Manager", "GOT NULL LOCATION");

            // Without a location, restore the stored presence status
            restoreGeofenceStatus(user);
            return;
        }

        FileLogger.log("Geolocation Manager", "GOT LOCATION: " + geoPoint.toString());

        LinkedHashMap<String, HomeGeofence> homes = user.getHomes();

        LinkedList<HomeGeofence> geofences = new LinkedList<HomeGeofence>(homes.values());

        for (int i=0;i<geofences.size(); i++){
            HomeGeofence home = geofences.get(i);

            Location currentHome = new Location("Examplesoft");
            currentHome.setLongitude(home.getLongitude());
            currentHome.setLatitude(home.getLatitude());

            float radius = home.getRadius();

            // distanceTo gives metres, so a home with radius 100 and a fix 80 m away yields
            // presence true, while a fix 120 m away yields false. A fix exactly on the boundary
            // counts as inside.
            boolean presence = Math.abs(geoPoint.distanceTo(currentHome)) <= radius;

            // A mismatch with isEnabled is only logged and does not affect the write below.
            if (presence != home.isEnabled()) {
                FileLogger.log("Geolocation Manager", "PRESENCE CONFLICT");
            }

            if (presence != home.isPresent()) {
                FileLogger.log("Geolocation Manager", "SETTING PRESENCE = " + presence);

                if (presence == home.isEnabled()) {
                    FileLogger.log("Geolocation Manager", "NO LONGER ON CONFLICT");
                }

                ContentValues data = new ContentValues();
                data.put("presence", presence);
                String whereClause = "id='" + home.getId() + "'";
                userRepository.updateHomeData(data, whereClause, null);
            }
        }

        userRepository.refresh();
    }

    public GoogleApiClient getApiClient() {
        return GoogleApiManager.getClient();
    }

    public int getHomeCount() { return userRepository.countHomes(); }

    public void setActivity(Activity mainActivity) {
        activity = mainActivity;
    }

    /**
     * deletedHomes comes back from the user manager's update and drives both geofence removal and
     * the sync decision below. getUser(account) is read after the update, so it sees the new
     * homes.
     */
    public void updateHomes(String account, LinkedHashMap<String, HomeGeofence> homes, boolean onlineStatus) {
        LinkedList<String> deletedHomes = userRepository.updateHomes(account, homes, onlineStatus, this);
        if (geofenceManager != null) geofenceManager.removeGeofences(deletedHomes);
        // Removes user from periodic sync if it has no homes registered
        if (deletedHomes.size() > 0 && userRepository.getUser(account).getHomes().size() == 0) {
            FileLogger.log("Geolocation Manager", "GOT NO HOMES FOR ACCOUNT " + account);
            syncManager.unregisterAccount(account);
        }
        // Add users back to active sync in case they created new homes for the same account
        else if (userRepository.getUser(account).getHomes().size() > 0 && onlineStatus) {
            FileLogger.log("Geolocation Manager", "GOT HOMES FOR ACCOUNT " + account);
            // Registration needs both remaining homes and onlineStatus true, so offline updates
            // never register an account.
            syncManager.registerAccount(account);
        }
    }

    // ConnectionCallbacks: the Google API client is connected
    @Override
    public void onConnected(Bundle bundle) {
        FileLogger.log("Geolocation Manager", "GOOGLE API CONNECTION OK");
        // Continues the startGeolocation path once connect succeeds.
        onReady();
    }

    // OnConnectionFailedListener: the Google API client could not connect
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        FileLogger.log("Geolocation Manager", "GOOGLE API CONNECTION FAILED");
    }

    // ConnectionCallbacks: the Google API client connection was suspended
    @Override
    public void onConnectionSuspended(int cause) {
        FileLogger.log("Geolocation Manager", "GOOGLE API CONNECTION SUSPENDED");
    }

    // Result callback for the geofence requests
    @Override
    public void onResult(Result result) {
        FileLogger.log("Geolocation Manager", "RESULT STAUS " + result.getStatus());
        FileLogger.log("Geolocation Manager", "ON RESULT " + result.toString());
    }


    // Checks the permissions again and starts geolocation when they are granted
    public void onPermissionsResult(String account) {
        // The account argument is not used; the method re-runs the permission check, which may
        // request permissions again or start geolocation.
        checkPermissions();
    }

    public void onStopTracking() {
        stopGeofences();
        // Passes null rather than a specific account to removePeriodicSync.
        syncManager.removePeriodicSync(null);
    }

    public void onHomeChanged(HomeGeofence home) {
        // geofenceManager is assigned only in onReady, so this method expects onReady to have run.
        geofenceManager.addGeofenceAndRegister(home.getGeofence());
    }

}
