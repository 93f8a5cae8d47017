/*
 * Checked exception ApiClient throws when the device cannot be reached.
 */
package com.valvivo.wifi.app.support;

public class ConnectionLostException extends Exception {

}
