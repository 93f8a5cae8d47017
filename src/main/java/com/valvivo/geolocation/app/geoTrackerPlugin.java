/*
 * Exposes the tracker to JavaScript as a Cordova plugin that handles the actions config, setHomes,
 * start and stop. initialize binds a shared MainManager to the host activity, and execute hands
 * every action to Cordova's thread pool. Each handler forwards its action to the manager and then
 * answers the callback. onResume runs init again, so tracking resumes whenever the flag is set.
 */
package com.valvivo.geolocation.app;

import com.valvivo.geolocation.app.logging.FileLogger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class geoTrackerPlugin extends CordovaPlugin {

    /**
     * Static, so all plugin instances share it; it is assigned in initialize.
     */
    private static MainManager manager;

    /**
     * All six keys are required. A missing key throws JSONException before configure runs, so the
     * caller gets "JSON Exception" and no settings change.
     */
    private static void handleConfig(JSONObject message, CallbackContext callback) {

        FileLogger.log("GeoTrackerPlugin", "ON CONFIG");

        try {
            if (message != null) {
                final String HOST = message.getString("host");
                final String USER = message.getString("account_name");
                final String TOKEN = message.getString("token");
                final String REFRESH_TOKEN = message.getString("refresh_token");
                final String CLIENT_AUTH = message.getString("client_auth");
                final String APP_ID = message.getString("app_id");

                manager.configure(HOST, USER, TOKEN, REFRESH_TOKEN, CLIENT_AUTH, APP_ID);

                callback.success();
            }
            else {
                FileLogger.log("GeoTrackerPlugin", "NULL MESSAGE");
                callback.error("Expected one non-empty object.");
            }
        } catch (JSONException e) {
            FileLogger.log("GeoTrackerPlugin", "ON CONFIG EXCEPTION: " + e);
            callback.error("JSON Exception");
        }

    }

    private static void handleSetHomes(JSONArray homes, CallbackContext callback) {

        FileLogger.log("GeoTrackerPlugin", "ON SET HOMES");

        if (homes != null) {
            // The flag is set before the homes are stored, so later init and onResume calls start
            // tracking.
            manager.setTrackingEnabled(true);
            manager.setHomes(homes);
            FileLogger.log("GeoTrackerPlugin", "SETTING HOMES" + homes);
            callback.success();
        }
        else {
            FileLogger.log("GeoTrackerPlugin", "ERROR");
            callback.error("Expected one non-empty object.");
        }

    }

    private static void handleStart(CallbackContext callback) {

        FileLogger.log("GeoTrackerPlugin", "ON START");
        // init only starts tracking when the persisted flag is set, yet success is reported either
        // way.
        manager.init();
        callback.success();

    }

    private static void handleStop(CallbackContext callback) {

        FileLogger.log("GeoTrackerPlugin", "ON STOP");
        // Clearing the flag first keeps the init call in onResume from starting tracking again.
        manager.setTrackingEnabled(false);
        manager.stopTracking();
        callback.success();

    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callback) {
        // Runs off the calling thread, so the true return only means the action was queued;
        // results arrive through the callback.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // When there is no manager, or the action name matches none of the four below,
                    // the callback is never answered.
                    if (manager == null) return;
                    FileLogger.log("GeoTrackerPlugin", "Action: " + action);
                    if (action.equals("config")) {
                        handleConfig(args.getJSONObject(0), callback);
                    }
                    else if (action.equals("setHomes")) {
                        handleSetHomes(args.getJSONArray(0), callback);
                    }
                    else if (action.equals("start")) {
                        handleStart(callback);
                    }
                    else if (action.equals("stop")) {
                        handleStop(callback);
                    }
                } catch (Exception e) {
                    // Catches missing or mistyped arguments, such as an empty args array reaching
                    // getJSONObject(0) or getJSONArray(0).
                    callback.error("Unknown error");
                }
            }
        });
        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // For a later plugin instance, getInstance keeps the existing manager and only rebinds it
        // to the new activity.
        manager = MainManager.getInstance(cordova.getActivity());
    }

    @Override
    public void onResume(boolean multitasking) {
        manager.init();
    }
}
