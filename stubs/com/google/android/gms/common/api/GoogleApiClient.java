/* Stand-in for Google Play services (not the real library): the served client only talks to the
 * Play services app on a phone, which these machines lack. Only the members this project calls. */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    /** Results reach their callbacks on the main thread a little later, as from the service. */
    private static final long DELIVERY_DELAY_MS = 100;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<Runnable> waiting = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Connects on the main thread, where the service answers; a call while connecting adds nothing. */
    public synchronized void connect() {
        if (connecting) {
            return;
        }
        connecting = true;
        handler.post(() -> {
            synchronized (this) {
                connected = true;
                for (Runnable delivery : waiting) {
                    handler.postDelayed(delivery, DELIVERY_DELAY_MS);
                }
                waiting.clear();
            }
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        });
    }

    synchronized void whenConnected(Runnable delivery) {
        if (connected) {
            handler.postDelayed(delivery, DELIVERY_DELAY_MS);
        } else {
            waiting.add(delivery);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /** The stand-in always connects, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API is ignored in this stub. The real builder's build() throws if no API was added.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
