/*
 * Drives geoTrackerPlugin through CordovaHost: config, setHomes and start, then moves the
 * simulated GPS position into and out of home-1 and reads the stored presence. After stop,
 * presence must not change; after a later resume, tracking must work again. The helpers at, move
 * and present are reused by the other geolocation tests.
 */
package com.valvivo.geolocation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.valvivo.example.CordovaHost;
import com.valvivo.geolocation.app.settings.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoTrackerPluginTest {
    static final String CONFIG = "[{\"host\":\"https://127.0.0.1:1\",\"account_name\":\"ana\",\"token\":\"t\","
            + "\"refresh_token\":\"r\",\"client_auth\":\"c\",\"app_id\":\"app\"}]";
    static final String HOMES = "[[{\"ID\":\"home-1\",\"LONGITUDE\":2.17,\"LATITUDE\":41.38,\"RADIUS\":150}]]";

    public static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * 500 ms of looper time lets the location callbacks posted to the main thread run before the
     * caller reads presence.
     */
    public static void move(Location location) {
        shadowOf((LocationManager) CordovaHost.context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        CordovaHost.idle(500);
    }

    /** The presence stored for ana's home. */
    public static boolean present(String home) {
        // Reads from the database, so asserts see persisted presence; an unknown home id gives
        // null and a NullPointerException.
        return DatabaseManager.getInstance(CordovaHost.context()).getHomesForAccount("ana").get(home).isPresent();
    }

    @Test
    public void tracksHomePresenceByGeofences() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.location(true);
        CordovaHost.grantLocation();
        // A config missing the other fields is answered with ERROR and a JSON Exception message.
        assertEquals("ERROR \"JSON Exception\"", host.call("geoTrackerPlugin", "config", "[{\"host\":\"h\"}]").await(5000));
        assertEquals("OK \"OK\"", host.call("geoTrackerPlugin", "config", CONFIG).await(5000));
        assertEquals("OK \"OK\"", host.call("geoTrackerPlugin", "setHomes", HOMES).await(5000));
        assertEquals("OK \"OK\"", host.call("geoTrackerPlugin", "start", "[]").await(5000));
        CordovaHost.idle(500);

        // About 58 m from home-1, inside its 150 m radius; 41.40 is about 2.2 km north, outside.
        move(at(41.3805, 2.1702));
        assertTrue(present("home-1"));
        move(at(41.40, 2.17));
        assertFalse(present("home-1"));

        assertEquals("OK \"OK\"", host.call("geoTrackerPlugin", "stop", "[]").await(5000));
        move(at(41.3805, 2.1702));
        assertFalse(present("home-1"));

        host.call("geoTrackerPlugin", "setHomes", HOMES).await(5000);
        host.resume();
        // Moving out before moving in makes the second move an entry, so presence turns true only
        // if resume started tracking again.
        move(at(41.40, 2.17));
        move(at(41.3805, 2.1702));
        assertTrue(present("home-1"));
    }
}
