/*
 * Tests when a sync does each part of its work, step by step on one account. Nothing is reported
 * before homes are set and tracking is started. The home list is fetched again only once the home
 * sync time is 15 minutes old. Presence is checked again 30 minutes after the manual geolocation
 * time, or at once when a home's two presence flags disagree. It ends with two ApiClient cases.
 */
package com.valvivo.geolocation.app.synchronization;

import static com.valvivo.geolocation.app.GeoTrackerPluginTest.at;
import static com.valvivo.geolocation.app.GeoTrackerPluginTest.present;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.valvivo.example.CordovaHost;
import com.valvivo.geolocation.app.GeoRulesTest;
import com.valvivo.geolocation.app.api.ApiClient;
import com.valvivo.geolocation.app.logging.UnauthorizedException;
import com.valvivo.geolocation.app.model.UserManager;

import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CloudApiServer;

@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    static final long MINUTE = 60000;

    /**
     * refresh first, so the radius comes from the database as the last sync left it.
     */
    static float radius(UserManager users) {
        users.refresh();
        return users.getUser("ana").getHome("home-1").getRadius();
    }

    @Test
    public void homesEvery15MinutesPresenceCheckEvery30OrOnConflictNothingWithoutHomes() throws Exception {
        try (CloudApiServer cloud = new CloudApiServer(0, AndroidSync.CLIENT_AUTH)) {
            CordovaHost host = AndroidSync.configured(cloud);
            cloud.putHome("ana", "home-1", 41.38, 2.17, 150);
            AndroidSync.run("ana");
            // The cloud has a home but the plug-in has none, so no presence report is sent.
            assertEquals(0, cloud.getPresenceReports().size());

            host.call("geoTrackerPlugin", "setHomes", "[[{\"ID\":\"home-1\",\"LONGITUDE\":2.17,\"LATITUDE\":41.38,\"RADIUS\":150}]]").await(5000);
            host.call("geoTrackerPlugin", "start", "[]").await(5000);
            UserManager users = UserManager.getInstance(CordovaHost.context());
            AndroidSync.run("ana");
            assertEquals(1, cloud.getPresenceReports().size());

            cloud.putHome("ana", "home-1", 41.38, 2.17, 400);
            AndroidSync.run("ana");
            // Radius 400 waits on the cloud; a sync right after the last one keeps 150 until the
            // home sync time is set 15 minutes back.
            assertEquals(150f, radius(users), 0f);
            users.updateHomeSyncTimestamp("ana", System.currentTimeMillis() - 15 * MINUTE);
            AndroidSync.run("ana");
            assertEquals(400f, radius(users), 0f);

            shadowOf((LocationManager) CordovaHost.context().getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(41.40, 2.17));
            // Outside the home yet both flags true: no conflict, so this sync keeps presence until
            // the manual geolocation time is moved 30 minutes back.
            GeoRulesTest.store(users, "home-1", true, true);
            AndroidSync.run("ana");
            assertTrue(present("home-1"));
            users.updateManualGeolocationTimestamp("ana", System.currentTimeMillis() - 30 * MINUTE);
            AndroidSync.run("ana");
            assertFalse(present("home-1"));

            shadowOf((LocationManager) CordovaHost.context().getSystemService(Context.LOCATION_SERVICE))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, at(41.3801, 2.17));
            // Inside, with presence false and geofence true: the conflict makes this sync check at
            // once and set presence.
            GeoRulesTest.store(users, "home-1", false, true);
            AndroidSync.run("ana");
            assertTrue(present("home-1"));

            // The API's answers: a rejected token on a read, a report whose body is not all ASCII.
            ApiClient api = ApiClient.getInstance(CordovaHost.context());
            assertThrows(UnauthorizedException.class, () -> api.getHomeList("expired"));
            LinkedHashMap<String, Boolean> presence = new LinkedHashMap<>();
            presence.put("home-1", true);
            // The ó in app_id must come back unchanged, so the report body keeps non-ASCII text.
            api.reportPresence(cloud.getAccessToken("ana"), presence, "móvil");
            List<JSONObject> reports = cloud.getPresenceReports();
            assertEquals("móvil", reports.get(reports.size() - 1).getString("app_id"));
        }
    }
}
