/*
 * Serves auth tokens to Android's AccountManager only when a token is already stored on the
 * account, and never creates accounts or fetches new tokens. getAuthToken always looks up the
 * token saved under the fixed type "TOKEN", whatever authTokenType is requested, and returns it
 * with the account's name and type in a result bundle. addAccount and confirmCredentials return
 * null, and every other operation throws UnsupportedOperationException. The constructor's Context
 * is kept so getAuthToken can reach AccountManager.
 */
package com.valvivo.geolocation.app.synchronization.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.valvivo.geolocation.app.logging.FileLogger;

public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Kept only so getAuthToken can call AccountManager.get on it.
     */
    private Context context;
    public AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {
        String token;
        FileLogger.log("Authenticator", "ON GET AUTH TOKEN");
        AccountManager am = AccountManager.get(context);

        // Only a token already cached on the account is handed out
        token = am.peekAuthToken(account, "TOKEN");
        // A missing or empty cached token is reported as UnsupportedOperationException, so no
        // login prompt or token request is started here.
        if (TextUtils.isEmpty(token)) {
            throw new UnsupportedOperationException();
        }
        // These three keys are what AccountManager reads from a successful getAuthToken bundle.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);

        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
