/*
 * Receives geofence transition broadcasts from Play services and turns each enter or exit into
 * presence updates. For each triggering geofence it sends a local "GeoTrackUpdate" intent whose
 * extra key is the geofence request id and whose value is "INSIDE" or "OUTSIDE". It then writes
 * the matching boolean to the content provider whose authority is the package name, selecting the
 * row by that same request id. Error events and any other transition type are logged and end the
 * call without touching any geofence.
 */
package com.valvivo.geolocation.app.geolocation.geofences;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.valvivo.geolocation.app.logging.FileLogger;

import java.util.List;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    public GeofenceBroadcastReceiver() {
        FileLogger.log("Geofence Intent Service", "ON GEOFENCE BROADCAST RECEIVER CONSTRUCTOR");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FileLogger.log("Geofence Intent Service", "ON HANDLE INTENT");
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (event.hasError()) {
            FileLogger.log("Geofence Intent Service", "GEOFENCE ERROR" + event.getErrorCode());
            return;
        }

        int transition = event.getGeofenceTransition();

        // Only enter and exit are handled; any other transition, such as dwell, returns here
        // before the loop, so no broadcast or database write happens.
        if ((transition != Geofence.GEOFENCE_TRANSITION_ENTER) &&
            (transition != Geofence.GEOFENCE_TRANSITION_EXIT)) {
            FileLogger.log("Geofence Intent Service", "INVALID GEOFENCE TRANSITION");
            return;
        }

        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();

        for (int i = 0; i < triggeringGeofences.size(); i++) {
            Geofence geofence = triggeringGeofences.get(i);

            // Presence stays false unless the transition is enter; the local broadcast and the
            // database write both come from this one branch.
            boolean geofencePresence = false;
            String geofenceTransition;
            String status = null;

            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                geofenceTransition = "reported exit";
                status = "OUTSIDE";
            } else {
                geofencePresence = true;
                geofenceTransition = "reported enter";
                status = "INSIDE";
            }

            FileLogger.log("Geofence Intent Service", "Geofence " + geofence.getRequestId() + " " + geofenceTransition);
            Intent newPresenceStatus = new Intent("GeoTrackUpdate");
            // The request id is used both as the extra key here and as the home id in the database
            // update below, so geofences must be registered with the home id as their request id.
            newPresenceStatus.putExtra(geofence.getRequestId(), status);

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(newPresenceStatus);

            // update local database
            String homeId = geofence.getRequestId();
            // The authority is the package name, the same value SyncManager uses as its authority;
            // Provider.update passes these values, the where clause and the id to the data store.
            Uri uri = Uri.parse("content://" + context.getApplicationContext().getPackageName());
            ContentValues entry = new ContentValues();
            // The same boolean is written under two column names.
            entry.put("presence", geofencePresence);
            entry.put("geofencePresence", geofencePresence);

            String where = "id=?";
            context.getContentResolver().update(uri, entry, where, new String[]{homeId});
        }
    }
}
