/*
 * Tests UserManager merging a fetched home list into stored homes, and GeolocationManager's
 * presence check, both against the app's homeInfo table. The store helper writes presence flags
 * straight into rows and refreshes UserManager, and homeRows counts rows for an id across all
 * accounts, so the asserts see persisted state and not only objects.
 */
package com.valvivo.geolocation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.valvivo.example.CordovaHost;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.model.HomeGeofence;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.settings.DatabaseHelper;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {
    /**
     * Keyed by id in insertion order; a repeated id replaces the earlier home but keeps its
     * position.
     */
    static LinkedHashMap<String, HomeGeofence> homes(HomeGeofence... homes) {
        LinkedHashMap<String, HomeGeofence> map = new LinkedHashMap<>();
        for (HomeGeofence home : homes) {
            map.put(home.getId(), home);
        }
        return map;
    }

    static HomeGeofence home(String id, double latitude, double longitude, float radius) {
        // HomeGeofence takes longitude before latitude; this helper takes latitude first and swaps
        // them.
        return new HomeGeofence(id, longitude, latitude, radius, false, false);
    }

    public static void store(UserManager users, String id, boolean presence, boolean geofencePresence) {
        ContentValues values = new ContentValues();
        values.put("presence", presence);
        values.put("geofencePresence", geofencePresence);
        // The "id=?" selection matches every row with that id, whichever account holds it.
        users.updateHomeData(values, "id=?", new String[] {id});
        users.refresh();
    }

    static int homeRows(String id) {
        try (Cursor rows = new DatabaseHelper(CordovaHost.context()).getReadableDatabase().query("homeInfo", null, "id=?", new String[] {id}, null, null, null)) {
            return rows.getCount();
        }
    }

    /** One test: UserManager and GeolocationManager are singletons that keep the first test's Android objects. */
    @Test
    public void homesUpdateAndPresenceCheck() {
        Context context = CordovaHost.context();
        CordovaHost.grantLocation();
        UserManager users = UserManager.getInstance(context);
        GeolocationManager geo = GeolocationManager.getInstance(null, context);
        GeolocationManager.onReady();
        users.addUser("ana", "t", "r");
        users.addUser("ben", "t", "r");
        users.addHome("ana", home("flat", 41.38, 2.17, 150));
        users.addHome("ana", home("shared", 40.0, -3.7, 100));
        users.addHome("ben", home("shared", 40.0, -3.7, 100));
        users.refresh();

        // a home gone from the list is removed, a moved one updated, a new one added only when asked
        assertEquals(Arrays.asList("shared"), users.updateHomes("ana", homes(home("flat", 41.39, 2.17, 150), home("new", 1, 1, 50)), false, geo));
        assertEquals(Arrays.asList("flat"), Arrays.asList(users.getUser("ana").getHomes().keySet().toArray()));
        assertEquals(41.39, users.getUser("ana").getHome("flat").getLatitude(), 0);
        // ben still holds shared, so one row stays; it goes only once ben's list drops it too.
        assertEquals(1, homeRows("shared"));
        users.updateHomes("ana", homes(home("flat", 41.39, 2.17, 150), home("new", 1, 1, 50)), true, geo);
        assertTrue(users.getUser("ana").getHomes().containsKey("new"));
        users.updateHomes("ben", homes(), false, geo);
        assertEquals(0, homeRows("shared"));

        // without a location a home in conflict gets its geofence presence back; the others keep theirs
        store(users, "flat", true, false);
        store(users, "new", true, true);
        geo.checkPresence("ana");
        assertFalse(users.getUser("ana").getHome("flat").isPresent());
        assertTrue(users.getUser("ana").getHome("new").isPresent());

        // with a location the radius boundary counts as inside
        Location here = GeoTrackerPluginTest.at(41.3905, 2.17);
        Location flat = GeoTrackerPluginTest.at(41.39, 2.17);
        float distance = here.distanceTo(flat);
        users.addUser("cara", "t", "r");
        users.addHome("cara", home("edge", 41.39, 2.17, distance));
        users.addHome("cara", home("out", 41.39, 2.17, Math.nextDown(distance)));
        users.refresh();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        geo.checkPresence("cara");
        assertTrue(users.getUser("cara").getHome("edge").isPresent());
        assertFalse(users.getUser("cara").getHome("out").isPresent());
    }
}
