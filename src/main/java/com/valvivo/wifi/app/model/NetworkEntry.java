/*
 * Holds one available network, which DeviceData.networksToJson writes as "essid" and "rssi".
 */
package com.valvivo.wifi.app.model;

/**
 * Fields start unset, so essid may be null and rssi 0.
 */
public class NetworkEntry {
	// ESSID
	public String essid;
	// RSSI
	public float rssi;
}
