/*
 * Fetches device info, and the list of Wi-Fi networks the device sees, through ApiClient, each on
 * its own thread. It hands the outcome to MainManager as a DeviceData whose ConnectionInfo marks a
 * failure and its kind. Both fetches go through retry helpers that repeat a call after
 * UnexpectedResultException and share the static retryCount. Device info is also retried once on a
 * lost connection by calling fetchDeviceInfo again with a higher counter. shutdown interrupts the
 * threads last stored under each key.
 */
package com.valvivo.wifi.app;

import com.valvivo.wifi.app.api.ApiClient;
import com.valvivo.wifi.app.model.ConnectionInfo;
import com.valvivo.wifi.app.model.DeviceData;
import com.valvivo.wifi.app.model.NetworkEntry;
import com.valvivo.wifi.app.support.ConnectionLostException;
import com.valvivo.wifi.app.support.ConnectionStates;
import com.valvivo.wifi.app.support.Logger;
import com.valvivo.wifi.app.support.RequestFailedException;
import com.valvivo.wifi.app.support.ServiceException;
import com.valvivo.wifi.app.support.UnexpectedResultException;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DeviceInfoManager {
	private static ApiClient wifiController;
	private static MainManager mainManager;
	private static DeviceInfoManager instance;
	/**
	 * Shared by both retry helpers and by all request threads. Any successful call resets it to 0.
	 */
	private static int retryCount;
	private static LinkedHashMap<String, Thread> threads;

	private DeviceInfoManager(MainManager manager) {
		wifiController = ApiClient.getInstance();
		threads = new LinkedHashMap<String, Thread>();
	}

	public static void shutdown() {
		interruptAll();
	}

	/**
	 * Recurses on UnexpectedResultException. Starting from retryCount 0, the call is made up to 11
	 * times (the first try plus 10 retries) before RequestFailedException is thrown. Other
	 * exceptions pass straight to the caller.
	 */
	private static LinkedList<NetworkEntry> getNetworkListWithRetry() throws ConnectionLostException, RequestFailedException, ServiceException {
		try {
			LinkedList<NetworkEntry> result = wifiController.getAvailableNetworks();
			retryCount = 0;
			return result;
		} catch (UnexpectedResultException e) {

			if (retryCount < 10) {
				retryCount++;
				return getNetworkListWithRetry();
			}
			else {
				Logger.log("DeviceInfoManager", "Internal exception on get available wifi networks due to wrong result code");
				throw new RequestFailedException();
			}
		}
	}

	/**
	 * Uses the same retry scheme as getNetworkListWithRetry and logs each retry. After the limit,
	 * the result-code failure becomes RequestFailedException, which the caller reports as
	 * internalState.
	 */
	private static JSONObject getDeviceInfoWithRetry() throws ConnectionLostException, RequestFailedException, ServiceException {
		try {
			JSONObject result = wifiController.getDeviceInfo();
			retryCount = 0;
			return result;
		} catch(UnexpectedResultException e) {
			if (retryCount < 10) {
				Logger.log("DeviceInfoManager", "Retrying due to unexpected result code");
				retryCount++;
				return getDeviceInfoWithRetry();

			}
			else {
				Logger.log("DeviceInfoManager", "Internal exception on get device info due to wrong result code");
				throw new RequestFailedException();
			}
		}
	}

	public static void requestDeviceInfo() {
		fetchDeviceInfo(1);
	}

	/**
	 * counter starts at 1 from requestDeviceInfo, so a lost connection is retried once before it
	 * reports notConnected.
	 */
	private static void fetchDeviceInfo(final int counter) {
		Logger.log("DeviceInfoManager", "Getting device info");

		Thread getInfo = new Thread(new Runnable() {

			@Override
			public void run() {
				// The work runs on this Timer's thread with no delay, not on getInfo itself.
				// getInfo ends once the task is scheduled.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// This is the timer's only task: its thread ends once the task is done.
						timer.cancel();
						DeviceData deviceData = new DeviceData();

						try {
							// Each outcome below reports to onDeviceInfo once. The exception is a
							// first lost connection, which starts a new fetch and leaves the
							// report to it.
							JSONObject deviceInfo = getDeviceInfoWithRetry();
							Logger.log("DeviceInfoManager", "After get dev info");
							// A null or empty reply is reported as an internal error, and only once.
							if(deviceInfo == null || deviceInfo.length() == 0) {
								Logger.log("DeviceInfoManager", "NULL OR EMPTY DEVICE INFO");
								deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.internalState));
								mainManager.onDeviceInfo(deviceData);
								return;
							}
							deviceData.setJsonData(deviceInfo);

							mainManager.onDeviceInfo(deviceData);
						} catch (ConnectionLostException e) {
							Logger.log("DeviceInfoManager", "CONNECTION LOST");
							Logger.log("DeviceInfoManager", "Retrying get device info");
							
							// Trace: requestDeviceInfo passes 1, so a loss calls
							// fetchDeviceInfo(2) on a new thread. A second loss makes 2 < 2 false,
							// so notConnectedState is reported.
							if (counter < 2) {

								fetchDeviceInfo(counter + 1);
							} else {
								Logger.log("DeviceInfoManager", "Not connected to the right network");
								deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.notConnectedState));
								mainManager.onDeviceInfo(deviceData);
							}

						} catch (ServiceException serviceExc) {

							Logger.log("DeviceInfoManager", "Not connected to the right network");

							deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.notConnectedState));
							mainManager.onDeviceInfo(deviceData);
						} catch (RequestFailedException requestFailedExc) {

							Logger.log("DeviceInfoManager", "Got internal exception");
							deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.internalState));
							mainManager.onDeviceInfo(deviceData);
						}
					}

				}, 0);
			}
		});

		// Replaces any earlier GET_INFO entry, including the first attempt's thread when the retry
		// above stores its own.
		threads.put("GET_INFO", getInfo);
		threads.get("GET_INFO").start();
	}

	public static DeviceInfoManager getInstance(MainManager manager) {
		if (instance == null) {
			instance = new DeviceInfoManager(manager);
		}

		return instance;
	}

	private static void interruptAll() {
		LinkedList<Thread> threadsCopy = new LinkedList<Thread>(threads.values());
		for (int i = 0; i < threads.size(); i++) {
			Thread thread = threadsCopy.get(i);
			if(thread != null) {
				thread.interrupt();
			}
		}
	}

	/**
	 * Unlike device info, this has no retry on a lost connection; that case reports notConnected.
	 */
	public void requestNetworkList() {
		// Created outside the thread and captured by it, so each call gets its own DeviceData.
		final DeviceData deviceData = new DeviceData();

		Thread getNetworks = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					LinkedList<NetworkEntry> networkList = getNetworkListWithRetry(); 
					deviceData.setNetworks(networkList);
					mainManager.onNetworkList(deviceData);

				} catch (ConnectionLostException e) {
					Logger.log("DeviceInfoManager", "CONNECTION LOST");
					deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.notConnectedState));
					mainManager.onNetworkList(deviceData);
				} catch (ServiceException serviceExc) {
					deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.notConnectedState));
					mainManager.onNetworkList(deviceData);
				} catch (RequestFailedException requestFailedExc) {
					deviceData.setConnectionInfo(new ConnectionInfo(true, ConnectionStates.internalState));
					mainManager.onNetworkList(deviceData);
				}
			}
		});

		threads.put("GET_NETWORK_LIST", getNetworks);
		threads.get("GET_NETWORK_LIST").start();
	}

	/**
	 * Changes the port on the ApiClient instance obtained in the constructor, so it applies to the
	 * requests made through it afterwards.
	 */
	public void setApiPort(String port) {
		wifiController.setPort(port);
	}
}
