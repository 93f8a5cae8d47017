package com.valvivo.wifi.app.model;

/**
 * Connection state paired with the SSID it refers to; both fields are set only through a
 * constructor.
 */
public class ConnectionInfo {
	// Is connected
	private boolean connected;
	// SSID
	private String ssid;
	
	/** Default constructor */
	public ConnectionInfo() {
		// Defaults to not connected with an empty SSID rather than null.
		this(false, "");
	}

	/**
	 * Gets current SSID
	 * @return
	 */
	public String getSsid() {
		return ssid;
	}

	/**
	 * Checks if is connected
	 * @return
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Custom constructor
	 * @param connected
	 * @param ssid
	 */
	public ConnectionInfo(boolean connected, String ssid) {
		super();
		this.connected = connected;
		this.ssid = ssid;
	}
}
