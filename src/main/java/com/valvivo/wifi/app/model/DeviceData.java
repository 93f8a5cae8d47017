package com.valvivo.wifi.app.model;

import com.valvivo.wifi.app.support.Logger;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the device info object, the current connection state and the list of available networks;
 * each setter replaces the reference it is given and each getter returns it unchanged.
 */
public class DeviceData {
	// Connection info
	private ConnectionInfo connectionInfo = new ConnectionInfo();
	// Object with information about device
	private JSONObject jsonData = new JSONObject();
	// Available networks
	private LinkedList<NetworkEntry> networks = new LinkedList<NetworkEntry>();

	/**
	 * Returns object with information about device
	 * 
	 * @return
	 */
	public JSONObject getJsonData() {
		return jsonData;
	}

	/**
	 * Returns information about connection
	 * 
	 * @return
	 */
	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
	
	/**
	 * Converts networks linked list into JSON array
	 * 
	 * @return
	 */
	public JSONArray networksToJson() {
		// Always returns an array, empty when there are no networks; if a put fails, the entries
		// added before the failure are kept and the rest are dropped.
		JSONArray jsonArray = new JSONArray();
		try {
			try {
				for (int i = 0; i < networks.size(); i++) {
					JSONObject network = new JSONObject();
					// Each entry has the keys "essid" and "rssi", e.g.
					// {"essid":"Smartbox_1","rssi":-60.0}.
					network.put("essid", networks.get(i).essid);
					network.put("rssi", networks.get(i).rssi);
					jsonArray.put(network);
				}
			} catch (JSONException ex) {
				Logger.log("DeviceData", "JSON Exception: " + ex);
			}
		} catch (Throwable ex) {
			
		}
		return jsonArray;
	}

	/**
	 * Sets device info into this object
	 * 
	 * @param json
	 */
	public void setJsonData(JSONObject json) {
		jsonData = json;
	}

	/**
	 * Sets connection info into this object
	 * 
	 * @param connection
	 */
	public void setConnectionInfo(ConnectionInfo connection) {
		this.connectionInfo = connection;
	}

	/**
	 * Sets all networks into this object
	 * 
	 * @param networks
	 */
	public void setNetworks(LinkedList<NetworkEntry> networks) {
		this.networks = networks;
	}
}
