/*
 * Holds one process-wide GoogleApiClient with the location services API. The constructor builds it
 * only when none exists yet, so callbacks passed to later constructions are never registered.
 * connect and getClient always act on that shared client, and getClient returns null until the
 * first object is built.
 */
package com.valvivo.provisioning.app.f;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.valvivo.provisioning.app.c.FileLogger;

public class GoogleApiManager
{
    private static GoogleApiClient client;

    public GoogleApiManager
    (
        Context context,
        GoogleApiClient.ConnectionCallbacks connectionCallbacksCallback,
        GoogleApiClient.OnConnectionFailedListener connectionFailedListenerCallback
    )
    {
        if(GoogleApiManager.client == null)
        {
            FileLogger.log("Google API Manager", "CREATING GOOGLE API CLIENT");

            GoogleApiManager.client = new GoogleApiClient
                .Builder(context)
                .addConnectionCallbacks(connectionCallbacksCallback)
                .addOnConnectionFailedListener(connectionFailedListenerCallback)
                .addApi(LocationServices.API)
                .build()
            ;
        }
    }

    public static GoogleApiClient getClient()
    {
        return GoogleApiManager.client;
    }

    public void connect()
    {
        GoogleApiManager.client.connect();
    }
}
