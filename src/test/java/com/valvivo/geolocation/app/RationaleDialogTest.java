/*
 * Checks that start, when Android says a rationale for background location should be shown, still
 * answers OK and shows a dialog titled "Location in the background" on the main thread. Presence
 * is not tracked while the dialog is open, and is tracked once its positive button is clicked.
 */
package com.valvivo.geolocation.app;

import static com.valvivo.geolocation.app.GeoTrackerPluginTest.at;
import static com.valvivo.geolocation.app.GeoTrackerPluginTest.move;
import static com.valvivo.geolocation.app.GeoTrackerPluginTest.present;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valvivo.example.CordovaHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RationaleDialogTest {
    @Test
    public void startAsksForBackgroundLocationOnTheUiThread() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.location(true);
        CordovaHost.grantLocation();
        shadowOf(host.activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        host.call("geoTrackerPlugin", "config", GeoTrackerPluginTest.CONFIG).await(5000);
        host.call("geoTrackerPlugin", "setHomes", GeoTrackerPluginTest.HOMES).await(5000);
        assertEquals("OK \"OK\"", host.call("geoTrackerPlugin", "start", "[]").await(5000));
        // The dialog is posted to the main looper, so it shows only after this idle.
        CordovaHost.idle(500);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Location in the background", shadowOf(dialog).getTitle().toString());
        move(at(41.3805, 2.1702));
        // While the dialog waits, a position inside home-1 leaves presence false.
        assertFalse(present("home-1"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CordovaHost.idle(500);
        // A position a little north of the previous one, also inside home-1.
        move(at(41.3806, 2.1702));
        assertTrue(present("home-1"));
    }
}
