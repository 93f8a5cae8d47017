/* Stand-in for Google Play services (not the real library): the served client only talks to the
 * Play services app on a phone, which these machines lack. Only the members this project calls. */
package com.google.android.gms.location;

/** The settings check answers from the location mode alone, so the priority is not kept. */
public class LocationRequest {
    public static final int PRIORITY_LOW_POWER = 104;

    /**
     * Ignored and unchecked here.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }
}
