/* Stand-in for Google Play services (not the real library): the served client only talks to the
 * Play services app on a phone, which these machines lack. Only the members this project calls. */
package com.google.android.gms.common.api;

import java.util.function.Supplier;

/** The result is worked out when it is delivered, once the client is connected. */
public class PendingResult<R extends Result> {
    private final GoogleApiClient client;
    private final Supplier<R> result;

    public PendingResult(GoogleApiClient client, Supplier<R> result) {
        this.client = client;
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        client.whenConnected(() -> callback.onResult(result.get()));
    }
}
