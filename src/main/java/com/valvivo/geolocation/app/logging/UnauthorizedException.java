/*
 * Checked exception without a message, which RestClient.get and RestClient.post throw when the
 * server answers HTTP 401.
 */
package com.valvivo.geolocation.app.logging;

public class UnauthorizedException extends Exception {}
