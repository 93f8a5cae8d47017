/*
 * Checked exception ApiClient throws for failed requests, including exhausted retries.
 */
package com.valvivo.wifi.app.support;

public class RequestFailedException extends Exception {

}
