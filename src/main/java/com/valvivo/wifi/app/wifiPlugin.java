/*
 * Exposes the device setup flow to Cordova JavaScript. execute maps each action name to a handler,
 * which stores the caller's CallbackContext in a static field for its kind and starts work through
 * MainManager. MainManager later calls onDeviceConnected, onDeviceInfo, onNetworkList or
 * onConfigApplied, which complete the stored callback with success or with the ConnectionInfo
 * error text. initialize must run first, since it creates the MainManager and SettingsManager
 * singletons. onPause and onResume unregister and register the Wi-Fi broadcast receiver.
 */
package com.valvivo.wifi.app;

import android.content.pm.PackageManager;

import com.valvivo.wifi.app.model.ConnectionInfo;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.support.Logger;
import com.valvivo.wifi.app.support.SettingsManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wifiPlugin extends CordovaPlugin {

	private static MainManager mainManager;
	/**
	 * Holds one pending callback per request kind. A new request of the same kind replaces the
	 * stored one, so only the latest caller gets the result.
	 */
	private static CallbackContext connectCallback, infoCallback, listCallback, configCallback;
	private static SettingsManager connector;

	private static void cancel(CallbackContext callbackContext) {
		MainManager.cancel();
		// Answers success right away, whatever state MainManager was in, including when there was
		// nothing to cancel.
		callbackContext.success();
	}

	private static void getSmartboxInfo(CallbackContext callbackContext) {
		Logger.log("WifiPlugin", "ON GET SMARTBOX INFO");
		// The receiver is registered before the request starts. The catch only sees exceptions
		// thrown while starting the request, since results arrive later through onDeviceInfo.
		mainManager.registerReceiver();
		infoCallback = callbackContext;

		try {
			MainManager.requestDeviceInfo();
		} catch (Exception e) {
			callbackContext.error(e.toString());
		}
	}

	private static void getNetworkList(CallbackContext callbackContext) {
		Logger.log("WifiPlugin", "ON GET NETWORK LIST");
		listCallback = callbackContext;

		MainManager.requestNetworkList();
	}

	private static void setApiPort(String port, CallbackContext callbackContext) {
		try {
			Logger.log("WifiPlugin", "SETTING API PORT: " + port);
			mainManager.setApiPort(port);
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error(e.toString());
		}
	}

	private static void setNetworkPrefix(String prefix, CallbackContext callbackContext) {
		try {
			Logger.log("WifiPlugin", "SETTING NETWORK PREFIX: " + prefix);
			mainManager.setNetworkPrefix(prefix);
			callbackContext.success();
		} catch (Exception e) {
			callbackContext.error(e.toString());
		}
	}

	private static void setWifiNetwork(JSONObject args, CallbackContext callbackContext) throws JSONException {
		Logger.log("WifiPlugin", "ON SET WIFI NETWORK");
		configCallback = callbackContext;

		// The argument is an object with essid and pass keys. A missing key throws JSONException
		// out of execute after configCallback has already been stored.
		MainManager.setDeviceNetwork(args.getString("essid"), args.getString("pass"));
	}

	private static void waitForDeviceConnection(String password, CallbackContext callbackContext) {
		Logger.log("WifiPlugin", "ON WAIT FOR SMARTBOX CONNECTION");
		mainManager.registerReceiver();
		connectCallback = callbackContext;

		try {
			mainManager.waitForDevice(password);
		} catch (Exception e) {
			callbackContext.error(e.toString());
		}
	}

	/**
	 * ConnectionInfo with isFailed() true carries the error, with getError() as the error text.
	 * configCallback is not cleared, so it keeps receiving later results.
	 */
	public void onConfigApplied(ConnectionInfo info) {
		if (configCallback == null) {
			return;
		}

		Logger.log("WifiPlugin", "Configuration applied");

		if (info.isFailed()) {
			Logger.log("WifiPlugin", "ERROR: " + info.getError());
			configCallback.error(info.getError());
		} else {
			Logger.log("WifiPlugin", "Configuration success");
			configCallback.success();
		}
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Until initialize has set mainManager, every action returns false, which Cordova treats
		// as an unknown action.
		if (mainManager == null) {
			return false;
		}

		Logger.log("WifiPlugin", "Action: " + action);

		if (action.equals("waitForDeviceConnection")) {
			waitForDeviceConnection(args.getString(0), callbackContext);
			return true;
		}

		if (action.equals("getDeviceInfo")) {
			getSmartboxInfo(callbackContext);
			return true;
		}

		if (action.equals("getNetworkList")) {
			getNetworkList(callbackContext);
			return true;
		}

		if (action.equals("setWifiNetwork")) {
			setWifiNetwork(args.getJSONObject(0), callbackContext);
			return true;
		}
		if (action.equals("setNetworkPrefix")) {
			setNetworkPrefix(args.getString(0), callbackContext);
			return true;
		}
		if (action.equals("setAPIPort")) {
			setApiPort(args.getString(0), callbackContext);
			return true;
		}
		if (action.equals("cancel")) {
			cancel(callbackContext);
			return true;
		}

		return false;
	}

	public void onDeviceConnected(ConnectionInfo info) {
		if (connectCallback == null) {
			return;
		}

		Logger.log("WifiPlugin", "Connected to device");

		// A null info counts as success. Only success clears connectCallback, so after an error a
		// later notification still reaches the same callback.
		if (info != null && info.isFailed()) {
			Logger.log("WifiPlugin", "ERROR: " + info.getError());
			connectCallback.error(info.getError());
		} else {
			Logger.log("WifiPlugin", "Calling callback");

			connectCallback.success();

			Logger.log("WifiPlugin", "DONE");

			connectCallback = null;
		}

	}

	public void onDeviceInfo(DeviceData deviceData) {
		if (infoCallback == null) {
			return;
		}

		Logger.log("WifiPlugin", "Got device info");

		if (deviceData.getConnectionInfo().isFailed()) {
			Logger.log("WifiPlugin", "ERROR: " + deviceData.getConnectionInfo().getError());
			infoCallback.error(deviceData.getConnectionInfo().getError());
		} else {
			Logger.log("WifiPlugin", "Calling callback");

			// The device info JSON is sent to JavaScript as a string, not as a JSON object.
			infoCallback.success(deviceData.getJsonData().toString());

			Logger.log("WifiPlugin", "DONE");
			infoCallback = null;
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		mainManager = MainManager.getInstance(cordova.getActivity(), cordova.getActivity().getApplicationContext(), this);
		connector = SettingsManager.getInstance(mainManager, cordova.getActivity());
	}

	public void onNetworkList(DeviceData deviceData) {
		if (listCallback == null) {
			return;
		}

		if (deviceData.getConnectionInfo().isFailed()) {
			Logger.log("WifiPlugin", "ERROR: " + deviceData.getConnectionInfo().getError());
			listCallback.error(deviceData.getConnectionInfo().getError());
		} else {
			// Success clears listCallback. An error keeps it, so a later list result still reaches
			// it.
			listCallback.success(deviceData.networksToJson().toString());

			listCallback = null;
		}
	}

	@Override
	public void onPause(boolean multitasking) {
		mainManager.unregisterReceiver();
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.log("WifiPlugin", "onRequestPermissionsResult");
		// Only request code 1 is handled, and only the first grant result is checked before the
		// connection is started again.
		if (requestCode == 1) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				Logger.log("WifiPlugin", "Got permissions, making connection");
				connector.startConnection();
			}
		}
	}

	@Override
	public void onResume(boolean multitasking) {
		// Pairs with onPause, which unregisters. unregisterReceiver tolerates a receiver that was
		// never registered.
		mainManager.registerReceiver();
	}

}
