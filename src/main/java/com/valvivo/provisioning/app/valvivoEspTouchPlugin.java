/*
 * Cordova plugin that maps JavaScript actions onto the EspMainManager singleton. execute picks a
 * private handler by action name, and each handler answers through its CallbackContext with
 * success or error. Wi-Fi scan results arrive later: getWifiNetworkList stores the context, and
 * onScanResults or onScanError answer it once and then clear it. As PermissionCallback it passes
 * permission requests to Cordova. Activity and permission results are rebroadcast as intents whose
 * action ends with the request code. initialize must run first, because execute returns false
 * while manager is null.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.Intent;

import com.valvivo.provisioning.app.c.FileLogger;
import com.valvivo.provisioning.app.d.PermissionCallback;
import com.valvivo.provisioning.app.f.WifiScanListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class valvivoEspTouchPlugin extends CordovaPlugin implements WifiScanListener, PermissionCallback {
	
	/**
	 * Set in initialize; until then execute refuses every action.
	 */
	private EspMainManager manager;
	private Activity activity;
    /**
     * Callback of the latest pending getWifiNetworkList call; a later request replaces it, and
     * only the stored one is answered.
     */
    private CallbackContext callbackContext;

    private void cancelConfig (CallbackContext callbackContext) {
        FileLogger.log("ValvivoEspTouchPlugin", "ON CANCEL CONFIG");
        try {
            manager.cancel();
            callbackContext.success();
        } catch (Exception e) {
            FileLogger.log("ValvivoEspTouchPlugin", "ON CANCEL CONFIG EXCEPTION: " + e);
            callbackContext.error(e.toString());
        }
    }

    private void getCurrentWifi(CallbackContext callbackContext) {
        try {
            FileLogger.log("ValvivoEspTouchPlugin", "ON CURRENT WIFI");
            callbackContext.success(manager.getCurrentWifi());
        } catch (Exception e) {
            FileLogger.log("ValvivoEspTouchPlugin", e.toString());
            callbackContext.error(e.toString());
        }
    }

    private void getStoredCredentials(CallbackContext callbackContext) {
        try {
           callbackContext.success(manager.getStoredCredentials());
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }

    private void getWifiNetworkList(CallbackContext callbackContext) {
        try {
            FileLogger.log("ValvivoEspTouchPlugin", "ON GET WIFI NETWORK LIST");
            // Stored before the listener is registered, so a scan result reported as soon as the
            // listener is added can still be answered.
            this.callbackContext = callbackContext;
            manager.listWifiNetworks(this);
        } catch (Exception e) {
            callbackContext.error(e.toString());
        }
    }
	
	private void sendConfig(JSONObject wifiCredentials, CallbackContext callbackContext) {
        FileLogger.log("ValvivoEspTouchPlugin", "ON CONFIG");

        try {
            if(wifiCredentials != null) {
                // getString throws JSONException if "essid" or "pass" is missing, which the catch
                // below turns into an error callback.
                String essid = wifiCredentials.getString("essid");
                String pass = wifiCredentials.getString("pass");

                manager.sendConfig(essid, pass);
                // Success is reported as soon as provisioning starts; its outcome is only logged
                // by EspTouchManager.
                callbackContext.success();
            } else {
                FileLogger.log("ValvivoEspTouchPlugin", "NULL MESSAGE");
                callbackContext.error("Expected one non-empty object.");
            }

        } catch (Exception e) {
            FileLogger.log("ValvivoEspTouchPlugin", "ON CONFIG EXCEPTION: " + e);
            callbackContext.error(e.toString());
        }
	}

    private void storeConfig(JSONObject wifiCredentials, CallbackContext callbackContext) {
        FileLogger.log("ValvivoEspTouchPlugin", "ON CONFIG");

        try {
            if(wifiCredentials != null) {
                String essid = wifiCredentials.getString("essid");
                String pass = wifiCredentials.getString("pass");

                // Encryption failures thrown by storeCredentials land in the catch and are
                // returned as the error message.
                manager.storeCredentials(essid, pass);
                callbackContext.success();
            } else {
                FileLogger.log("ValvivoEspTouchPlugin", "NULL MESSAGE");
                callbackContext.error("Expected one non-empty object.");
            }

        } catch (Exception e) {
            FileLogger.log("ValvivoEspTouchPlugin", "ON CONFIG EXCEPTION: " + e);
            callbackContext.error(e.toString());
        }
    }

    @Override
    public void onScanResults(JSONObject results) {
        // A result with no pending request is dropped.
        if(callbackContext == null) {
            return;
        } else {
            callbackContext.success(results);
            // Cleared so a later scan cannot answer a request that has already been answered.
            callbackContext = null;
        }



    }

    @Override
    public void onScanError(String error) {
        if(callbackContext == null) {
            return;
        } else {
            callbackContext.error(error);
            callbackContext = null;
        }

    }

    @Override
    public void requestPermission(int requestCode, String permission) {
        // The user's decision comes back through onRequestPermissionResult and is rebroadcast from
        // there.
        cordova.requestPermission(this, requestCode, permission);
    }

    @Override
	public boolean execute(final String action, final JSONArray args, CallbackContext callbackContext) throws JSONException {
		if(manager == null) {
            return false;
        }

        // Registers this plugin so Cordova delivers activity results to onActivityResult.
        cordova.setActivityResultCallback(this);

        FileLogger.log("ValvivoEspTouchPlugin", "Action: "+action);

        // For example, action "storeWifiConfig" with args [{"essid":"Home","pass":"secret"}]
        // reaches storeConfig, and args.getJSONObject(0) throws JSONException if the first element
        // is not an object.
        if (action.equals("sendWifiConfig")) {
            sendConfig(args.getJSONObject(0), callbackContext);
            return true;
        }

        if (action.equals("storeWifiConfig")) {
            storeConfig(args.getJSONObject(0), callbackContext);
            return true;
        }

        if (action.equals("cancelWifiConfig")) {
            cancelConfig(callbackContext);
            return true;
        }

        if (action.equals("getStoredWifiCredentials")) {
            getStoredCredentials(callbackContext);
            return true;
        }

        if (action.equals("getWifiNetworkList")) {
            getWifiNetworkList(callbackContext);
            return true;
        }

        if(action.equals("getCurrentWifi")) {
            getCurrentWifi(callbackContext);
            return true;
        }

        // Unknown actions get an error callback and a false return.
        callbackContext.error("Unsupported method "+action);

		return false;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		
		this.activity = cordova.getActivity();
        // This plugin is passed as the PermissionCallback, but it only reaches the scan manager if
        // this call creates the singleton.
        this.manager = EspMainManager.getInstance(activity, this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        FileLogger.log("ValvivoEspTouchPlugin", "ON ACTIVITY RESULT");
		Intent i = new Intent();
		// Request code 5, for example, gives the action "valvivo.provisioning.ACTIVITY_RESULT.5",
		// so each receiver listens for its own code.
		i.setAction("valvivo.provisioning.ACTIVITY_RESULT."+requestCode);
		i.putExtra("resultCode", resultCode);

		this.activity.getApplicationContext().sendBroadcast(i);
	}

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        FileLogger.log("ValvivoEspTouchPlugin", "ON REQUEST PERMISSION RESULT");
        Intent i = new Intent();
        i.setAction("valvivo.provisioning.REQUEST_PERMISSION_RESULT."+requestCode);
        // The whole grant array is forwarded; the permission names are not included in the
        // broadcast.
        i.putExtra("grantResults", grantResults);

        this.activity.getApplicationContext().sendBroadcast(i);
    }
}
