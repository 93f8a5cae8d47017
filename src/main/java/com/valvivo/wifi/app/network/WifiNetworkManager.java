package com.valvivo.wifi.app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valvivo.wifi.app.MainManager;
import com.valvivo.wifi.app.support.Logger;

/**
 * Process-wide singleton that watches WiFi state broadcasts and tells MainManager when the phone
 * joins a network whose SSID matches the prefix.
 */
public class WifiNetworkManager extends BroadcastReceiver {
	// Singleton instance
	private static WifiNetworkManager instance;
	// Whether to notify when application connects to new wifi device
	private boolean notifyOnConnect;
	// WIFI manager
	private WifiManager wifiManager;
	// SSID prefix
	private String ssidPrefix;
	
	/**
	 * Constructor.
	 * @param ctx
	 */
	private WifiNetworkManager(Context ctx) {
		ssidPrefix = "Smartbox";
		// The context passed on the first getInstance call is the one used; later contexts are
		// ignored.
		wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		resetState();
	}
	
	/**
	 * Returns currently connected SSID or "0x" if WIFI is disabled
	 * @return
	 */
	private String getCurrentSsid() {
		// Check if WIFI is enabled
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		if (!wifiEnabled) {
			// Returned in place of an SSID so the prefix check below fails when WiFi is off.
			return "0x";
		}
		// Return the SSID
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Return the string
		return wifiInfo.getSSID().replace("\"", "");
	}

	/**
	 * Returns singleton instance
	 * 
	 * @param ctx
	 * @return
	 */
	public static WifiNetworkManager getInstance(Context ctx) {
		// Not synchronized; intended to be called from a single thread.
		if (instance == null) {
			instance = new WifiNetworkManager(ctx);
		}
		return instance;
	}

	/**
	 * Following the notifyOnConnect settings, this method
	 * notifies the UI if connected to correct device
	 */
	private void notifyIfConnected() {
		if (!notifyOnConnect) return;
		// Requires both a matching SSID and a completed supplicant handshake, so an association
		// that is still in progress does not trigger a notification.
		if (isConnectedToSmartbox()) {
			MainManager.notifyDeviceConnected(null);
		}
	}
	
	/**
	 * Checks if connected to wifi
	 * 
	 * @return
	 */
	private boolean isWifiConnected() {
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		if (!wifiEnabled) return false;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		return wifiInfo.getSupplicantState() == SupplicantState.COMPLETED;
	}
	
	/**
	 * Check if on smartbox netowk
	 * 
	 * @return
	 */
	private boolean isOnSmartboxNetwork() {
		String currentNetwork = getCurrentSsid().replace("\"", "");
		Logger.log("WifiNetworkManager", "Currently on network: " + currentNetwork);
		// The SSID must be exactly two parts joined by one underscore, e.g. "Smartbox_1A2B" passes
		// while "Smartbox" or "Smartbox_a_b" fail; the second part is not checked.
		String[] networkMetadata = currentNetwork.split("_");
		if (networkMetadata.length != 2) {
			Logger.log("WifiNetworkManager", "Got wrong length: " + networkMetadata.length);
			return false;
		}
		if (!networkMetadata[0].equals(ssidPrefix)) {
			Logger.log("WifiNetworkManager", "Got wrong first parameter: " + networkMetadata[0]);
			return false;
		}
		return true;
	}
	
	/**
	 * Method checks if user is connected to smartbox
	 * device wireless network
	 * 
	 * @return whether is connected
	 */
	public boolean isConnectedToSmartbox() {
		// The SSID is checked first so its result is logged on every call, even when WiFi is not
		// connected.
		return isOnSmartboxNetwork() && isWifiConnected();
	}
	
	/**
	 * Reset state of this singleton instance
	 */
	public void resetState() {
		// Notification starts disabled until setNotifyOnConnect(true) is called.
		notifyOnConnect = false;
	}
	
	/**
	 * Alias for resetState
	 */
	public void reset() {
		resetState();
	}
	
	/**
	 * Sets new SSID prefix
	 * @param ssidPrefix
	 */
	public void setSsidPrefix(String ssidPrefix) {
		this.ssidPrefix = ssidPrefix;
	}
	
	/**
	 * Sets notify on connect flag and checks if it is already
	 * connected. If so, then sends notification to main manager
	 * @param notify
	 */
	public void setNotifyOnConnect(boolean notify) {
		notifyOnConnect = notify;
		// Reports a connection that already exists right away, because no broadcast would arrive
		// for it.
		if (notifyOnConnect && isConnectedToSmartbox()) {
			MainManager.notifyDeviceConnected(null);
		}
	}
	
	/**
	 * Receives messages from other Android components. This method is
	 * triggered when a WiFi network state changes.
	 * 
	 * @param c Android context
	 * @param intent Intent sent by Android
	 */
	@Override
	public void onReceive(Context c, Intent intent) {
		Logger.log("WifiNetworkManager", "Received data");
		String action = intent.getAction();
		Logger.log("WifiNetworkManager", "Intent action: " + action);
		// Both WiFi being switched on or off and network connection changes lead to a re-check.
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action) || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			Logger.log("WifiNetworkManager", "ON WIFI CHANGED");
			notifyIfConnected();
		}
	}
}
