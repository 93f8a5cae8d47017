/*
 * Coordinates the device flow as a static state machine. wifiPlugin calls the static request
 * methods, which set state and start DeviceInfoManager or DeviceConfigManager work. The workers
 * call back onDeviceInfo, onNetworkList or finishConfig, which update state and pass the result to
 * the plugin. The constructor runs once through getInstance, wires the managers and the
 * WifiNetworkManager receiver, and sets state to init. Waiting for the device starts through
 * SettingsManager and onSettingsReady, which arms connect timers that end in
 * notifyDeviceConnected.
 */
package com.valvivo.wifi.app;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.valvivo.wifi.app.model.ConnectionInfo;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.network.WifiNetworkManager;
import com.valvivo.wifi.app.api.ApiClient;
import com.valvivo.wifi.app.support.ConnectionStates;
import com.valvivo.wifi.app.support.Logger;
import com.valvivo.wifi.app.support.SettingsManager;

import java.util.Timer;
import java.util.TimerTask;

public class MainManager {

	private enum State {
		init, getDeviceInfo, setDeviceNetwork, none
	};

	private static WifiNetworkManager receiver;
	private static Activity activity;
	private static wifiPlugin plugin;
	private static DeviceInfoManager deviceInfoManager;
	private static DeviceConfigManager deviceConfigManager;
	private static SettingsManager connector;
	private static MainManager instance;
	private static Timer timer;
	/**
	 * Written from the plugin's thread and from worker and Timer threads alike.
	 */
	private static State state;

	private MainManager(Activity activity, Context context, wifiPlugin plugin) {
		MainManager.activity = activity;
		MainManager.connector = SettingsManager.getInstance(this, activity);
		MainManager.deviceInfoManager = DeviceInfoManager.getInstance(this);
		MainManager.deviceConfigManager = DeviceConfigManager.getInstance(this);
		MainManager.receiver = WifiNetworkManager.getInstance(context);
		ApiClient.getInstance();

		MainManager.plugin = plugin;
		setStateInit();
	}

	public static void cancel() {
		// Only the two running states need action. init and none just log and return.
		switch (state) {
		case getDeviceInfo:
			Logger.log("MainManager", "Returning to initial state");		
			stopManagers();
			resetState();
			
			break;
		case setDeviceNetwork:

			Logger.log("MainManager", "Cancelling network config. Keeping device connection");

			// Unlike the getDeviceInfo case, this skips resetState, so receiver.reset() is not
			// called and the device connection stays as it is.
			stopManagers();
			state = State.none;
			break;
		default:
			Logger.log("MainManager", "Cancel not necessary");
		}
	}
	
	public static void stopManagers(){
		DeviceInfoManager.shutdown();
		DeviceConfigManager.shutdown();
	}

	public static void finishConfig(ConnectionInfo connectionInfo) {
		// resetState runs here for its receiver.reset(). It sets init, which the next line
		// immediately replaces with none.
		resetState();
		state = State.none;

		plugin.onConfigApplied(connectionInfo);
	}

	public static void notifyDeviceConnected(ConnectionInfo info) {
		receiver.setNotifyOnConnect(false);

		// Stops the 90-second device-connect timeout so it cannot report a failure after this
		// notification. When the timeout itself calls here, it cancels its own timer.
		if (timer != null) {
			timer.cancel();
		}

		plugin.onDeviceConnected(info);
	}

	/**
	 * Errors (isFailed()) reset the state, success leaves it none.
	 */
	public static void onDeviceInfo(DeviceData deviceData) {
		// Drops results that arrive after cancel or another request changed state, such as a fetch
		// that finishes after cancel reset the state to init.
		if (state != State.getDeviceInfo) {
			Logger.log("MainManager", "Ignoring non corresponding Callback");
			return;
		}

		if (deviceData.getConnectionInfo().isFailed()) {
			resetState();
		} else {
			state = State.none;
		}

		plugin.onDeviceInfo(deviceData);
	}

	public static void onNetworkList(DeviceData deviceData) {
		// Unlike onDeviceInfo, there is no state check here, so every list result reaches the
		// plugin.
		state = State.none;
		plugin.onNetworkList(deviceData);
	}

	public static void requestDeviceInfo() {
		state = State.getDeviceInfo;
		deviceInfoManager.requestDeviceInfo();
	}

	public static MainManager getInstance(Activity activity, Context context, wifiPlugin plugin) {
		if (instance == null) {
			instance = new MainManager(activity, context, plugin);
		}

		return instance;
	}

	public static void requestNetworkList() {
		deviceInfoManager.requestNetworkList();
	}

	public static void setStateInit() {
		Logger.log("MainManager", "ON INIT");
		state = State.init;
	}

	public static void resetState() {
		Logger.log("MainManager", "ON RESET");
		setStateInit();
		receiver.reset();

	}

	public static void setDeviceNetwork(String essid, String password) {
		state = State.setDeviceNetwork;
		deviceConfigManager.setWifiNetwork(essid, password);
	}

	public static void onSettingsReady() {
		Logger.log("MainManager", "On settings ready");
		startTimeouts();

	}

	private static void startTimeouts() {
		receiver.resetState();

		// Single-use timer: after 5000 ms it turns on connect notifications and cancels itself so
		// its thread ends.
		Timer timerCurrent = new Timer();
		timerCurrent.schedule(new TimerTask() {

			@Override
			public void run() {
				Logger.log("MainManager", "Checking current smartphone network");
				receiver.setNotifyOnConnect(true);
				timerCurrent.cancel();
			}
		}, 5000);

		// An earlier wait's timeout is cancelled, so it can't end this wait.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// 90 * 1000 = 90000 ms. If notifyDeviceConnected has not cancelled the timer first, the
		// wait ends with a notConnectedState failure.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				Logger.log("MainManager", "On device connect timeout. Reporting error");
				notifyDeviceConnected(new ConnectionInfo(true, ConnectionStates.notConnectedState));
			}
		}, 90 * 1000);

	}

	public wifiPlugin getPlugin() {
		return plugin;
	}

	public void registerReceiver() {
		Logger.log("MainManager", "Registering receiver");

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

		activity.registerReceiver(receiver, intentFilter);
	}

	public void setApiPort(String port) {
		deviceInfoManager.setApiPort(port);
	}

	public void setNetworkPrefix(String prefix) {
		receiver.setSsidPrefix(prefix);
	}

	public void unregisterReceiver() {
		Logger.log("MainManager", "Unregistering receiver");

		// Android throws IllegalArgumentException for a receiver that is not registered, so
		// calling this twice, or before registerReceiver, only logs.
		try {
			activity.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Logger.log("MainManager", "Receiver not yet registered");
		}
	}

	public void waitForDevice(String password) {
		state = State.init;
		connector.startConnection();
	}
}
