/*
 * Checked exception named in the throws clauses of ApiClient's device queries.
 */
package com.valvivo.wifi.app.support;

public class ServiceException extends Exception {
}
