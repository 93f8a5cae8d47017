/*
 * String labels for connection states; SettingsManager reports notConnectedState.
 */
package com.valvivo.wifi.app.support;

public class ConnectionStates {
    public static String notConnectedState = "NOT_CONNECTED";
    public static String internalState = "INTERNAL";
}
