/*
 * Reacts to a location settings broadcast by reading the system location mode and storing whether
 * location is on. It then either restarts tracking through the main manager or, when location is
 * off and homes exist, shows a location alert. If the setting is missing, location counts as off.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.valvivo.geolocation.app.MainManager;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.notification.NotificationManager;
import com.valvivo.geolocation.app.settings.PreferenceStore;

public class LocationSettingsBroadcastReceiver extends BroadcastReceiver {
    private PreferenceStore preferences;

    private static MainManager appController;
    private static NotificationManager notificationHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.log("Location Settings Broadcast Receiver", "LOCATION SETTINGS CHANGED");
        try {
            // Check whether location services are enabled

            preferences = PreferenceStore.getInstance(context);

            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            // Any mode other than off, whatever its accuracy level, counts as active.
            boolean locationActive = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

            FileLogger.log("Location Settings Broadcast Receiver", "LOCATION ACTIVE: " + locationActive);

            preferences.setLocationStatus(locationActive);

            if (locationActive) {
                appController = MainManager.getInstanceFromContext(context);
                appController.startTracking();
            } else {
                // With no homes to track there is nothing to warn about, so no alert is shown.
                if (UserManager.getInstance(context).countHomes() == 0) return;
                notificationHelper = NotificationManager.getInstance(context);
                notificationHelper.showLocationAlert();
            }

        } catch (Settings.SettingNotFoundException e) {
            // If the mode setting cannot be read, location is recorded as off, and neither
            // tracking nor an alert follows.
            preferences.setLocationStatus(false);
        }
    }
}
