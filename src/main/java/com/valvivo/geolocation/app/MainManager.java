/*
 * Acts as the one shared coordinator between the Cordova plugin and the location, settings, user
 * and notification singletons. The first getInstance call builds it, stores those collaborators in
 * static fields and runs init, which starts tracking only when the persisted tracking flag is set.
 * Homes arrive either as JSON through setHomes or as GeofenceData through onHomesReceived, and
 * both are handed to the location tracker as a map keyed by home ID. startTracking refuses to run
 * without homes, performs a one-time manufacturer check and then lets the tracker proceed,
 * possibly after a background-location rationale dialog.
 */
package com.valvivo.geolocation.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import com.valvivo.geolocation.app.api.ApiClient;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.logging.AppInfo;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.model.GeofenceData;
import com.valvivo.geolocation.app.model.HomeGeofence;
import com.valvivo.geolocation.app.model.UserAccount;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.notification.NotificationManager;
import com.valvivo.geolocation.app.settings.PreferenceStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the geofence lifecycle
 */
public class MainManager {

    /**
     * Created lazily; every later call to either factory method returns this same object.
     */
    private static MainManager instance;
    private static ApiClient errorReporter;
    private static GeolocationManager locationTracker;
    private static PreferenceStore settings;
    private static AppInfo strings;

    /**
     * This is null when the manager was created from a plain Context, and in that case the
     * rationale dialog is skipped.
     */
    private Activity activity;
    private AlertDialog dialog;

    private static UserManager userManager;
    private NotificationManager notificationHelper;

    /**
     * Holds the account name from the last configure call. It stays null until then and is passed
     * to the tracker as it stands.
     */
    private static String userId;

    private MainManager(Activity activity, Context context) {
        this.activity = activity;
        errorReporter = ApiClient.getInstance(context);
        locationTracker = GeolocationManager.getInstance(activity, context);
        settings = PreferenceStore.getInstance(context);
        if (this.activity != null) {
            settings.setPackageName(this.activity.getApplicationContext().getPackageName());
        }
        userManager = UserManager.getInstance(context);
        strings = AppInfo.getInstance(context);
        notificationHelper = NotificationManager.getInstance(context);
        // init runs last because startTracking reads the collaborators assigned above. If the
        // tracking flag is already set, tracking starts during construction.
        init();
    }

    /**
     * On the first call the activity must be non-null, because its application context is read.
     * After that, a non-null activity replaces the stored one, and a null argument leaves the
     * stored one unchanged.
     */
    public static MainManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new MainManager(activity, activity.getApplicationContext());
        }
        else if(activity != null) {
            instance.setActivity(activity);
        }
        return instance;
    }

    /**
     * Builds the manager without an activity if none exists yet. An existing instance keeps
     * whatever activity it already has.
     */
    public static MainManager getInstanceFromContext(Context context) {
        if (instance == null) {
            instance = new MainManager(null, context);
        }
        return instance;
    }

    /**
     * Also forwards the activity to the tracker so that both objects keep the same one.
     */
    private void setActivity(Activity activity) {
        this.activity = activity;
        locationTracker.setActivity(activity);
    }

    /**
     * Records the account and its tokens with the user manager and persists the host, client auth
     * and app id. The account name also becomes userId for later tracker calls.
     */
    public void configure(String HOST, String ACCOUNT_NAME, String TOKEN, String REFRESH_TOKEN, String CLIENT_AUTH, String APP_ID) {
        FileLogger.log("MainManager", "HOST ON CONFIG " + HOST);
        FileLogger.log("MainManager", "USER ON CONFIG " + ACCOUNT_NAME);
        userId = ACCOUNT_NAME;
        userManager.addUser(ACCOUNT_NAME, TOKEN, REFRESH_TOKEN);
        settings.setHost(HOST);
        settings.setClientAuth(CLIENT_AUTH);
        settings.setAppId(APP_ID);
    }

    public void init() {
        FileLogger.log("MainManager", "ON INIT");
        if (settings.isFlagSet()) {
            startTracking();
        } else {
            FileLogger.log("MainManager", "GEO_LOCATION DEACTIVATED");
        }
    }

    public void setTrackingEnabled(boolean enabled) {
        settings.setFlag(enabled);
    }

    /**
     * Builds an insertion-ordered map keyed by each home's ID. An element whose ID or coordinates
     * cannot be read as JSON is logged and skipped, and the remaining homes are still sent.
     */
    public void setHomes(JSONArray homes) {
        FileLogger.log("MainManager", "onSetHomes");
        LinkedHashMap<String, HomeGeofence> fences = new LinkedHashMap<>();
        for (int i = 0; i < homes.length(); i++) {
            JSONObject home = null;
            String id = "";
            double longitude = 0, latitude = 0;
            float radius = 0;
            try {
                home = (JSONObject) homes.get(i);
                id = home.getString("ID");
                longitude = home.getDouble("LONGITUDE");
                latitude = home.getDouble("LATITUDE");
                radius = (float) home.getDouble("RADIUS");
                // A repeated ID overwrites the earlier home but keeps that home's original
                // position in the map.
                fences.put(id, new HomeGeofence(id, longitude, latitude, radius, false, false));
            } catch (JSONException jex) {
                FileLogger.log("MainManager", "JSON Exception");
            }
        }
        // Uses the account from configure, so a call made before configure passes null.
        locationTracker.updateHomes(userId, fences, true);
    }

    /**
     * The home count comes from the tracker, so homes must already have been supplied through
     * setHomes or onHomesReceived.
     */
    public void startTracking() {
        // don't even try starting without homes
        if (locationTracker.getHomeCount() == 0) {
            FileLogger.log("MainManager", "GOT NO HOMES. REFUSING TO START");
            return;
        }

        FileLogger.log("MainManager", "ON START");

        if (shouldShowSyncAlert()) {
            FileLogger.log("MainManager", "SHOWING SYNC ALERT");
            notificationHelper.showSyncAlert();
            new FailureReportTask().execute();
        }

        // The checked flag is persisted right after the manufacturer is handled, so this step runs
        // only while that stored flag is false.
        if (!settings.isManufacturerChecked()) {
            String manufacturer = Build.MANUFACTURER;
            FileLogger.log("MainManager", "Got manufacturer: " + manufacturer);
            handleManufacturer(manufacturer);
            settings.setManufacturerChecked(true);
        }

        // The dialog appears only when an activity is attached and Android reports that a
        // rationale should be shown. Otherwise the tracker proceeds at once.
        if (activity != null && activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // A dialog needs a Looper; plug-in actions run on Cordova's thread pool.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Prevents stacking a second dialog while one is visible, since startTracking
                    // can run repeatedly from init and from onHomesReceived.
                    if (dialog == null || !dialog.isShowing()) {
                        FileLogger.log("MainManager", "START WITH DIALOG");
                        dialog = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar)
                                .setTitle(strings.getStringResource("GEOLOCATION_RATIONALE_DIALOG_TITLE"))
                                .setIcon(android.R.drawable.ic_menu_mylocation)
                                .setMessage(strings.getStringResource("GEOLOCATION_RATIONALE_DIALOG_CONTENT"))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button continues tracking; the
                                        // negative button just dismisses the dialog.
                                        locationTracker.onPermissionsResult(userId);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }
                }
            });
        }
        else {
            FileLogger.log("MainManager", "START WITHOUT DIALOG");
            locationTracker.onPermissionsResult(userId);
        }
    }

    /**
     * Leaves the persisted tracking flag unchanged; callers clear it separately with
     * setTrackingEnabled(false).
     */
    public void stopTracking() {
        locationTracker.onStopTracking();
    }

    /**
     * A null list returns early without touching the tracker. Otherwise the homes go to the
     * tracker with false, and tracking is started regardless of the persisted flag, because
     * startTracking does not check that flag.
     */
    public void onHomesReceived(String ACCOUNT_NAME, ArrayList<GeofenceData> homes) {
        FileLogger.log("MainManager", "onGotHomesInfo");
        if (homes == null) {
            FileLogger.log("MainManager", "RETURN");
            return;
        }
        LinkedHashMap<String, HomeGeofence> fences = new LinkedHashMap<>();

        for (int i = 0; i < homes.size(); i++) {
            FileLogger.log("MainManager", "ON_LOOP");
            GeofenceData data = homes.get(i);
            HomeGeofence home = new HomeGeofence(data, false, false);
            FileLogger.log("MainManager", "UPDATED_ID: " + home.getId());
            FileLogger.log("MainManager", "LONGITUDE: " + home.getLongitude());
            FileLogger.log("MainManager", "LATITUDE: " + home.getLatitude());
            FileLogger.log("MainManager", "RADIUS: " + home.getRadius());
            fences.put(home.getId(), home);
        }

        locationTracker.updateHomes(ACCOUNT_NAME, fences, false);

        startTracking();
    }

    private void handleManufacturer(String manufacturer) {
        // no manufacturer-specific handling
    }

    private boolean shouldShowSyncAlert() {
        // the sync alert is currently never shown
        return false;
    }

    /**
     * Reports a geolocation failure for the first stored user in the background
     */
    private class FailureReportTask extends AsyncTask {

        @Override
        protected Long doInBackground(Object[] objects) {
            // Only the first stored user is reported, using its token and the saved app id. When
            // there are no users, nothing is sent.
            LinkedList<UserAccount> users = userManager.getUsers();
            if (users.size() > 0) {
                UserAccount user = users.get(0);
                FileLogger.log("MainManager", "REPORTING FAILURE FOR USER " + user.getAccount());
                String userId = user.getToken();
                String appId = settings.getAppId();
                try {
                    // Any failure while reporting is logged and swallowed, so the background task
                    // always finishes.
                    errorReporter.reportFailure(userId, appId);
                } catch (Exception e) {
                    FileLogger.log("MainManager", "COULD NOT REPORT GEOLOCATION ERROR");
                }
            }
            // The returned value is a constant and is not read by this class.
            return new Long(1);
        }
    }
}
