/* Stand-in for Google Play services (not the real library): the served client only talks to the
 * Play services app on a phone, which these machines lack. Only the members this project calls. */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the added geofences, as the service does for the whole device, and watches the platform
 * LocationManager: a location that enters or leaves a kept geofence sends its PendingIntent with
 * the transition and the geofence's request id.
 */
public class GeofencingClient {
    /**
     * Geofences are held in this static map only for as long as the app's process lives, unlike
     * Play services, which keeps them after that process ends and can start the app again through
     * the PendingIntent.
     */
    private static final Map<String, Kept> kept = new LinkedHashMap<>();
    private static LocationListener listener;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new Task<>(null, new SecurityException("ACCESS_FINE_LOCATION is not granted"));
        }
        synchronized (kept) {
            for (Geofence geofence : request.getGeofences()) {
                kept.put(geofence.getRequestId(), new Kept(geofence, pendingIntent, request.getInitialTrigger()));
            }
        }
        listen(context);
        Location last = lastLocation(context);
        if (last != null) {
            check(context, last);
        }
        // The task comes back already complete, so its listeners run inside the add call, whereas
        // Play services completes the task later and calls them afterwards.
        return new Task<>(null, null);
    }

    static void remove(Iterable<String> requestIds) {
        synchronized (kept) {
            for (String id : requestIds) {
                kept.remove(id);
            }
        }
    }

    static Location lastLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    private static synchronized void listen(final Context context) {
        if (listener != null) {
            return;
        }
        listener = location -> check(context, location);
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getAllProviders()) {
            manager.requestLocationUpdates(provider, 0, 0f, listener, Looper.getMainLooper());
        }
    }

    private static void check(Context context, Location location) {
        Map<PendingIntent, ArrayList<String>> entered = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<String>> left = new LinkedHashMap<>();
        synchronized (kept) {
            for (Kept fence : kept.values()) {
                Location center = new Location("geofence");
                center.setLatitude(fence.geofence.getLatitude());
                center.setLongitude(fence.geofence.getLongitude());
                boolean inside = location.distanceTo(center) <= fence.geofence.getRadius();
                boolean initial = fence.inside == null;
                if (!initial && fence.inside == inside) {
                    continue;
                }
                fence.inside = inside;
                // Only enter and exit are sent; no dwell transition ever comes from this stub,
                // unlike Play services, which sends one after the loitering delay.
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                boolean wanted = initial ? (fence.initialTrigger & transition) != 0 : (fence.geofence.getTransitionTypes() & transition) != 0;
                if (wanted) {
                    Map<PendingIntent, ArrayList<String>> target = inside ? entered : left;
                    target.computeIfAbsent(fence.pendingIntent, k -> new ArrayList<>()).add(fence.geofence.getRequestId());
                }
            }
        }
        send(context, entered, Geofence.GEOFENCE_TRANSITION_ENTER);
        send(context, left, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    private static void send(Context context, Map<PendingIntent, ArrayList<String>> fired, int transition) {
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : fired.entrySet()) {
            Intent details = new Intent();
            details.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            details.putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue());
            try {
                entry.getKey().send(context, 0, details);
            } catch (PendingIntent.CanceledException e) {
                remove(entry.getValue());
            }
        }
    }

    private static class Kept {
        final Geofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside;

        Kept(Geofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }
}
