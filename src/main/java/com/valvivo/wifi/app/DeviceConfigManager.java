/*
 * Sends a Wi-Fi name and password to the device through ApiClient on a background thread and
 * reports the outcome to MainManager.finishConfig as a ConnectionInfo. MainManager gets the
 * singleton through getInstance, which also makes sure DeviceInfoManager exists, and then calls
 * setWifiNetwork. shutdown interrupts the request threads kept in the shared map.
 */
package com.valvivo.wifi.app;

import com.valvivo.wifi.app.api.ApiClient;
import com.valvivo.wifi.app.model.ConnectionInfo;
import com.valvivo.wifi.app.support.ConnectionLostException;
import com.valvivo.wifi.app.support.ConnectionStates;
import com.valvivo.wifi.app.support.Logger;
import com.valvivo.wifi.app.support.RequestFailedException;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class DeviceConfigManager {
	private static ApiClient wifiController;
	private static MainManager mainManager;
	/**
	 * Keyed by request kind. A new request of the same kind replaces the earlier entry, so
	 * interruptAll reaches only the latest thread for each key.
	 */
	private static LinkedHashMap<String, Thread> threads;
	private static DeviceConfigManager instance;

	private DeviceConfigManager(MainManager manager) {
		DeviceInfoManager.getInstance(manager);
		wifiController = ApiClient.getInstance();
		threads = new LinkedHashMap<String, Thread>();
	}

	public static void shutdown(){
		interruptAll();
	}
	
	public static DeviceConfigManager getInstance(MainManager manager) {
		if (instance == null) {
			instance = new DeviceConfigManager(manager);
		}

		return instance;
	}

	/**
	 * Runs the request on a new thread so the caller never blocks; counter numbers the first of the
	 * API client's attempts.
	 */
	private void startSetWifi(final String essid, final String password, final int counter) {
		Thread setFeedback = new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					// Success maps to a default ConnectionInfo, a lost connection to
					// notConnectedState and a failed request to internalState. Each caught path
					// calls finishConfig once.
					wifiController.setWifiConfig(essid, password, counter);
					mainManager.finishConfig(new ConnectionInfo());
				} catch (ConnectionLostException e) {
					Logger.log("DeviceConfigManager", "CONNECTION LOST ON SET");
					mainManager.finishConfig(new ConnectionInfo(true, ConnectionStates.notConnectedState));
				} catch (RequestFailedException requestFailedExc) {

					Logger.log("DeviceConfigManager", "Got internal exception on set wifi network");
					mainManager.finishConfig(new ConnectionInfo(true, ConnectionStates.internalState));
				}
			}
		});

		threads.put("SET_WIFI", setFeedback);
		threads.get("SET_WIFI").start();
	}

	/**
	 * Only interrupts the threads. It neither waits for them nor removes them from the map.
	 */
	private static void interruptAll(){
		LinkedList<Thread> threadsCopy = new LinkedList<Thread>(threads.values());
		for (int i = 0; i < threads.size(); i++) {
			Thread thread = threadsCopy.get(i);
			if(thread != null) {
				thread.interrupt();
			}
		}
	}
	
	
	public void setWifiNetwork(String essid, String password) {
		startSetWifi(essid, password, 1);
	}

}
