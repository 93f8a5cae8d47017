/*
 * Bound service that hands the system the binder of an AccountAuthenticator, which it builds in
 * onCreate so the authenticator exists before onBind returns its binder.
 */
package com.valvivo.geolocation.app.synchronization.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;
    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }
}
