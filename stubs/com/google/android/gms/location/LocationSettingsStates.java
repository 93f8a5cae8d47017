/* Stand-in for Google Play services (not the real library): the served client only talks to the
 * Play services app on a phone, which these machines lack. Only the members this project calls. */
package com.google.android.gms.location;

/**
 * Holds no provider states.
 */
public class LocationSettingsStates {
}
