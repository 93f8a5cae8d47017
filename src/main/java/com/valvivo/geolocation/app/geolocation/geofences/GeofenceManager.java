/*
 * Holds geofences keyed by request id and registers them with Play services so that transitions
 * arrive at GeofenceBroadcastReceiver. The map passed to the constructor is stored by reference,
 * so the caller and this class share it. Adding a geofence only changes the map; registerGeofences
 * sends the whole map through the newer GeofencingClient. Removal goes through the
 * GoogleApiClient-based GeofencingApi, which runs only while that client is connected, but the ids
 * are always dropped from the map. Registration success or failure is only logged.
 */
package com.valvivo.geolocation.app.geolocation.geofences;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.valvivo.geolocation.app.logging.FileLogger;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class GeofenceManager {
    private GoogleApiClient apiClient;
    private GeofencingClient geofencingClient;
    private LinkedHashMap<String, Geofence> geofences;
    private Context context;
    private Activity activity;
    private PendingIntent pendingIntent;

    public GeofenceManager(Activity activity, Context context, GoogleApiClient apiClient, LinkedHashMap<String, Geofence> geofences) {
        this.context = context;
        this.activity = activity;
        this.apiClient = apiClient;
        geofencingClient = LocationServices.getGeofencingClient(context);
        this.geofences = geofences;
    }

    /**
     * The PendingIntent is built once and cached, so every registration delivers to the same
     * broadcast; request code 0 with FLAG_UPDATE_CURRENT would match the same one anyway.
     */
    private PendingIntent buildPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        }

        Intent intent = new Intent(this.context, GeofenceBroadcastReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    private GeofencingRequest buildRequest() {
        FileLogger.log("Geofence Manager", "Geofences size: " + geofences.size());
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With INITIAL_TRIGGER_ENTER, a device already inside a fence at registration time gets an
        // enter event right away, so presence is set without waiting for a crossing.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        // Every stored geofence goes into each request, in the map's insertion order; Play
        // services replaces an earlier geofence that has the same request id.
        builder.addGeofences(new LinkedList<>(geofences.values()));
        return builder.build();
    }

    public void addGeofence(Geofence geofence) {
        // Adding a geofence with an existing request id replaces the earlier entry instead of
        // adding a duplicate.
        this.geofences.put(geofence.getRequestId(), geofence);
    }

    public void registerGeofences() {
        // When the map is empty, nothing is sent to Play services.
        if (this.geofences.size() == 0) {
            FileLogger.log("Geofence Manager", "NO_GEOFENCES_REGISTERED");
            return;
        }

        try {
            FileLogger.log("Geofence Manager", "ADDING GEOFENCES");
            // addGeofences throws SecurityException without location permission, and the catch
            // below logs it; the listeners are bound to the activity, so they are dropped when it
            // stops.
            Task<Void> task = this.geofencingClient.addGeofences(buildRequest(), buildPendingIntent());
            task.addOnSuccessListener(this.activity, new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    FileLogger.log("Geofence Manager", "GEOFENCES ADDED");
                }
            });

            task.addOnFailureListener(this.activity, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    FileLogger.log("Geofence Manager", "ERROR ADDING GEOFENCES");
                }
            });

        } catch(SecurityException e) {
            FileLogger.log("Geofence Manager", "REGECTED PERMISSIONS: " + e);
        }
    }

    public void removeAllGeofences() {
        if (geofences.size() == 0) {
            return;
        }

        // If the client is not connected, Play services keeps these geofences, yet the map is
        // still cleared below.
        if (this.apiClient.isConnected()) {
            LinkedList<String> ids = new LinkedList<>(this.geofences.keySet());
            LocationServices.GeofencingApi.removeGeofences(this.apiClient, ids);
        }

        geofences.clear();
    }

    public void removeGeofences(LinkedList<String> ids) {
        if (geofences.size() == 0 || ids.size() == 0) {
            return;
        }

        if (this.apiClient.isConnected()) {
            LocationServices.GeofencingApi.removeGeofences(this.apiClient, ids);
        }

        // Removing through the keySet view deletes the matching map entries; ids that are not in
        // the map are ignored.
        geofences.keySet().removeAll(ids);
    }

    public void setResultCallback(ResultCallback resultCallback) {
    }

    /**
     * This registers the whole map again, not just the new geofence.
     */
    public void addGeofenceAndRegister(Geofence geofence) {
        addGeofence(geofence);
        registerGeofences();
    }
}
