/*
 * Covers the geolocation plug-in's broadcast handling and its account authenticator in one pass:
 * the location-off notification with id 2, its dismissal broadcast, the boot broadcast and token
 * lookup. Each step relies on the state the one before left, from the config and homes sent
 * through CordovaHost to the presence set by a move.
 */
package com.valvivo.geolocation.app;

import static com.valvivo.geolocation.app.GeoTrackerPluginTest.at;
import static com.valvivo.geolocation.app.GeoTrackerPluginTest.move;
import static com.valvivo.geolocation.app.GeoTrackerPluginTest.present;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valvivo.example.CordovaHost;
import com.valvivo.geolocation.app.settings.PreferenceStore;
import com.valvivo.geolocation.app.synchronization.authentication.AccountAuthenticator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /** One test: the managers are singletons that keep the first test's Android objects. */
    @Test
    public void locationSettingsDismissBootAndAuthenticator() throws Exception {
        Context context = CordovaHost.context();
        ShadowNotificationManager shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        CordovaHost host = new CordovaHost();
        CordovaHost.grantLocation();
        host.call("geoTrackerPlugin", "config", GeoTrackerPluginTest.CONFIG).await(5000);
        // With config but no homes, turning location off shows no notification 2; after setHomes
        // the same step shows it.
        CordovaHost.location(false);
        assertNull(shown.getNotification(2));
        host.call("geoTrackerPlugin", "setHomes", GeoTrackerPluginTest.HOMES).await(5000);
        CordovaHost.location(false);
        assertNotNull(shown.getNotification(2));

        // The dismiss broadcast names the notification through its ID extra.
        context.sendBroadcast(new Intent("com.valvivo.geolocation.app.notification.DISMISS_NOTIFICATION").putExtra("ID", 2));
        CordovaHost.idle(100);
        assertNull(shown.getNotification(2));

        CordovaHost.location(true);
        move(at(41.3805, 2.1702));
        assertTrue(present("home-1"));

        // Taken before the broadcast, so getLastExecution() >= before proves the boot handling
        // stored a new time.
        long before = System.currentTimeMillis();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CordovaHost.idle(100);
        // Boot clears the presence the move set just before.
        assertFalse(present("home-1"));
        assertTrue(PreferenceStore.getInstance(context).getLastExecution() >= before);

        Account ana = new Account("ana", "com.valvivo.app.account");
        AccountManager accounts = AccountManager.get(context);
        accounts.addAccountExplicitly(ana, null, null);
        AccountAuthenticator authenticator = new AccountAuthenticator(context);
        try {
            // With no token stored for the account, getAuthToken throws instead of answering.
            authenticator.getAuthToken(null, ana, "TOKEN", null);
            fail("no cached token");
        } catch (UnsupportedOperationException expected) {
            // no token is handed out that the account does not hold
        }
        accounts.setAuthToken(ana, "TOKEN", "t-123");
        // Once a TOKEN token is stored, it is returned even though the call asks for another type,
        // with the account name beside it.
        Bundle token = authenticator.getAuthToken(null, ana, "anything", null);
        assertEquals("t-123", token.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ana", token.getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
