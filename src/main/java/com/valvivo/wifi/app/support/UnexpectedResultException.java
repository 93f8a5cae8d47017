/*
 * Checked exception RestRequest throws when the HTTP status is not the accepted one.
 */
package com.valvivo.wifi.app.support;

public class UnexpectedResultException extends Exception {

}
