/*
 * On any broadcast it receives, this receiver does three things in order: it clears the stored
 * presence flag of the homes, records the current time as the last execution, and asks the sync
 * manager to reload accounts. It does not check the intent's action. Each step uses a singleton
 * fetched from the given context.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import android.content.BroadcastReceiver;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.settings.DatabaseManager;
import com.valvivo.geolocation.app.settings.PreferenceStore;
import com.valvivo.geolocation.app.synchronization.SyncManager;

public class BootCompleteReceiver extends BroadcastReceiver {
    private PreferenceStore preferences;
    private SyncManager syncManager;
    private DatabaseManager database;

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.log("BootReceiver", "STARTING APP FROM BACKGROUND");

        // Reset the stored presence of every home
        database = DatabaseManager.getInstance(context);
        ContentValues values = new ContentValues();
        values.put("presence", false);
        // The null where-clause and null arguments leave the update unfiltered.
        database.updateHomeData(values, null, null);

        // Save current time to a persistent variable
        preferences = PreferenceStore.getInstance(context);
        long now = System.currentTimeMillis();
        preferences.setLastExecution(now);

        syncManager = SyncManager.getInstance(context);
        // Passes null instead of an account list, unlike the geolocation manager, which always
        // passes a list.
        syncManager.reloadAccounts(null);
    }
}
