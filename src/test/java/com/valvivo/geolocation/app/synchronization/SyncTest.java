/*
 * Runs syncs for a configured account with two homes and checks what reaches the cloud server and
 * the notification manager. A first sync reports each home's presence and takes the cloud's
 * radius. After the token expires, a sync still reports and the renewed token is stored. Without
 * fine-location permission it shows notification 3, and with location off notification 2, each
 * time sending no report.
 */
package com.valvivo.geolocation.app.synchronization;

import static com.valvivo.geolocation.app.GeoTrackerPluginTest.at;
import static com.valvivo.geolocation.app.GeoTrackerPluginTest.move;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import com.valvivo.example.CordovaHost;
import com.valvivo.geolocation.app.model.UserManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.CloudApiServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Test
    public void reportsPresenceRefreshesHomesAndTokenOrAlerts() throws Exception {
        try (CloudApiServer cloud = new CloudApiServer(0, AndroidSync.CLIENT_AUTH)) {
            CordovaHost host = AndroidSync.configured(cloud);
            // Cloud radius 300 against the 150 sent by setHomes, so the radius check below shows
            // the sync took the cloud's value.
            cloud.putHome("ana", "home-1", 41.38, 2.17, 300);
            cloud.putHome("ana", "home-2", 40.0, -3.7, 200);
            host.call("geoTrackerPlugin", "setHomes", "[[{\"ID\":\"home-1\",\"LONGITUDE\":2.17,\"LATITUDE\":41.38,\"RADIUS\":150},"
                    + "{\"ID\":\"home-2\",\"LONGITUDE\":-3.7,\"LATITUDE\":40.0,\"RADIUS\":200}]]").await(5000);
            host.call("geoTrackerPlugin", "start", "[]").await(5000);
            // Only home-1 contains this position, so its report says true and home-2's false.
            move(at(41.3805, 2.1702));

            AndroidSync.run("ana");
            List<JSONObject> reports = cloud.getPresenceReports();
            assertEquals(2, reports.size());
            assertEquals("{\"presence\":true,\"life\":60,\"app_id\":\"app\",\"group\":\"home-1\"}", reports.get(0).toString());
            assertEquals("{\"presence\":false,\"life\":60,\"app_id\":\"app\",\"group\":\"home-2\"}", reports.get(1).toString());
            UserManager users = UserManager.getInstance(CordovaHost.context());
            assertEquals(300f, users.getUser("ana").getHome("home-1").getRadius(), 0f);

            cloud.expireToken("ana");
            AndroidSync.run("ana");
            // Two more reports went out after the expiry, and the user now holds the cloud's
            // current access token.
            assertEquals(4, cloud.getPresenceReports().size());
            assertEquals(cloud.getAccessToken("ana"), users.getUser("ana").getToken());

            NotificationManager notifications = (NotificationManager) CordovaHost.context().getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowNotificationManager shown = shadowOf(notifications);
            // Only fine location is denied; that alone gives notification 3 rather than 2 and
            // stops reporting.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            AndroidSync.run("ana");
            assertNotNull(shown.getNotification(3));
            assertNull(shown.getNotification(2));
            assertEquals(4, cloud.getPresenceReports().size());

            CordovaHost.grantLocation();
            CordovaHost.location(false);
            CordovaHost.idle(500);
            // Clears every notification first, so notification 2 below must come from this sync.
            notifications.cancelAll();
            AndroidSync.run("ana");
            assertNotNull(shown.getNotification(2));
            assertEquals(4, cloud.getPresenceReports().size());
        }
    }
}
