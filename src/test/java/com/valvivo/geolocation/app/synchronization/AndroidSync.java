/*
 * Test helper for sync: configured prepares the cloud server, the phone and the plug-in's config,
 * and run then performs one sync and returns its SyncResult. run binds a new SyncService, calls
 * startSync on its binder under the system uid, and polls for onFinished while letting the main
 * looper run.
 */
package com.valvivo.geolocation.app.synchronization;

import android.accounts.Account;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.valvivo.example.CordovaHost;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import standin.CloudApiServer;

/** Starts one sync as Android does: binds SyncService and calls startSync on its binder as the system. */
public final class AndroidSync {
    /**
     * Passed both to CloudApiServer by the tests and as client_auth in the config, so the two
     * agree.
     */
    public static final String CLIENT_AUTH = "Y2xpZW50OnNlY3JldA==";

    private AndroidSync() {
    }

    /** The phone trusting the cloud stand-in, location on and permitted, the plug-ins configured for its account ana. */
    public static CordovaHost configured(CloudApiServer cloud) throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.trustingContext().getSocketFactory());
        cloud.addAccount("ana", "t1", "r1");
        CordovaHost host = new CordovaHost();
        CordovaHost.location(true);
        CordovaHost.grantLocation();
        host.call("geoTrackerPlugin", "config", "[{\"host\":\"" + cloud.getUrl() + "\",\"account_name\":\"ana\",\"token\":\"t1\","
                + "\"refresh_token\":\"r1\",\"client_auth\":\"" + CLIENT_AUTH + "\",\"app_id\":\"app\"}]").await(5000);
        return host;
    }

    public static SyncResult run(String accountName) throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        // A one-element array lets the callback store the result; access is synchronized because
        // onFinished may come from another thread.
        final SyncResult[] finished = new SyncResult[1];
        // The system uid is set only for startSync and reset right after, so later binder calls in
        // the test see the default.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                synchronized (finished) {
                    finished[0] = result;
                }
            }
        }, SyncManager.authority, new Account(accountName, SyncManager.account), new Bundle());
        ShadowBinder.reset();
        // Each round advances the looper 50 ms and sleeps 20 ms; 300 rounds without onFinished end
        // in an AssertionError.
        for (int i = 0; i < 300; i++) {
            synchronized (finished) {
                if (finished[0] != null) {
                    // A last 500 ms lets work the sync posted to the main thread finish before the
                    // caller asserts.
                    CordovaHost.idle(500);
                    return finished[0];
                }
            }
            CordovaHost.idle(50);
            Thread.sleep(20);
        }
        throw new AssertionError("the sync did not finish");
    }
}
