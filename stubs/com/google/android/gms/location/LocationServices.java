/* Stand-in for Google Play services (not the real library): the served client only talks to the
 * Play services app on a phone, which these machines lack. Only the members this project calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

/** Answers from the platform's own state: the location mode setting and the LocationManager. */
public class LocationServices {
    public static final Object API = new Object();
    public static final SettingsApi SettingsApi = new SettingsApi();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context.getApplicationContext());
    }

    public static class SettingsApi {
        /** SETTINGS_CHANGE_UNAVAILABLE when the device has neither a GPS nor a network location
         * provider; else SUCCESS while its location mode is not off, else RESOLUTION_REQUIRED. */
        public PendingResult<LocationSettingsResult> checkLocationSettings(final GoogleApiClient client, LocationSettingsRequest request) {
            return new PendingResult<>(client, () -> {
                boolean on = Settings.Secure.getInt(client.getContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
                List<String> providers = ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).getAllProviders();
                int code = !providers.contains(LocationManager.GPS_PROVIDER) && !providers.contains(LocationManager.NETWORK_PROVIDER)
                        ? LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE
                        : on ? LocationSettingsStatusCodes.SUCCESS : LocationSettingsStatusCodes.RESOLUTION_REQUIRED;
                return new LocationSettingsResult(new Status(code), new LocationSettingsStates());
            });
        }
    }

    public static class FusedLocationProviderApi {
        /**
         * Newest last-known fix of any provider, not Play services' fused location.
         */
        public Location getLastLocation(GoogleApiClient client) {
            return GeofencingClient.lastLocation(client.getContext());
        }
    }

    public static class GeofencingApi {
        public void removeGeofences(GoogleApiClient client, List<String> requestIds) {
            GeofencingClient.remove(requestIds);
        }
    }
}
