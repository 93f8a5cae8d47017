/*
 * Holds one process-wide Google API client with the location services API, created by the first
 * GoogleApiManager that is constructed; callbacks passed to later constructors are not attached.
 * getClient exposes the client statically and returns null until some instance has been
 * constructed, while connect and isConnected work on that same shared client.
 */
package com.valvivo.geolocation.app.geolocation;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.valvivo.geolocation.app.logging.FileLogger;

public class GoogleApiManager {
    // Shared Google API client with the location services API
    private static GoogleApiClient client;

    public GoogleApiManager(Context context, GoogleApiClient.ConnectionCallbacks callback, GoogleApiClient.OnConnectionFailedListener failedListener) {
        if (client == null) {
            FileLogger.log("Google API Manager", "CREATING GOOGLE API CLIENT");
            client = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(callback)
                    .addOnConnectionFailedListener(failedListener)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public static GoogleApiClient getClient() {
        return client;
    }

    public void connect() { client.connect(); }

    public boolean isConnected () { return  client.isConnected(); }
}
