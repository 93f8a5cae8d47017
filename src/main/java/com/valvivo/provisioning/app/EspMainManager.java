/*
 * Process-wide singleton facade over four shared helpers: provisioning, credential storage, Wi-Fi
 * scanning and password encryption, each obtained once in the constructor. Credentials are
 * encrypted field by field before they are inserted, and read back by decrypting both key and
 * value into a JSONObject that maps network name to password. sendConfig and getCurrentWifi enable
 * Wi-Fi through the scan manager before they do their work. The first getInstance call must pass a
 * non-null activity, because its application context is taken right away.
 */
package com.valvivo.provisioning.app;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import com.valvivo.provisioning.app.c.FileLogger;
import com.valvivo.provisioning.app.c.PasswordCipher;
import com.valvivo.provisioning.app.d.PermissionCallback;
import com.valvivo.provisioning.app.e.CredentialsStore;
import com.valvivo.provisioning.app.f.WifiScanListener;
import com.valvivo.provisioning.app.f.WifiScanManager;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONObject;

public class EspMainManager {
	/**
	 * Created on the first getInstance call and reused after that; the PermissionCallback passed
	 * on later calls is not used.
	 */
	private static EspMainManager instance;

    private PasswordCipher cipher;
	private EspTouchManager touchManager;
	private CredentialsStore credentialStore;
    private WifiScanManager wifiController;
	
	private EspMainManager(Activity activity, Context appContext, PermissionCallback callback) {

		touchManager = EspTouchManager.getInstance(activity);
		credentialStore = CredentialsStore.getInstance(appContext);
        wifiController = WifiScanManager.getInstance(activity, appContext, callback);
        cipher = PasswordCipher.getInstance();
	}
	
	public static EspMainManager getInstance(Activity activity, PermissionCallback callback) {
        // Only the first call reads the activity and callback; a later call with a null activity
        // just returns the existing instance.
        if(instance == null) {
            instance = new EspMainManager(activity, activity.getApplicationContext(), callback);
        } else if(activity != null) {
	        instance.setActivity(activity);
        }
		
		return instance;
	}

    private void setActivity(Activity activity) {

    }

    public void cancel () {
	    touchManager.cancel();
    }

    public void listWifiNetworks(WifiScanListener listener) throws Exception {
        // Scan results are not returned here; they reach the listener later through
        // WifiScanListener.
        wifiController.addListener(listener);
    }

    public JSONObject getCurrentWifi() throws Exception {
        wifiController.enableWifi();
        return wifiController.getCurrentNetwork();
    }

    public JSONObject getStoredCredentials () {
        LinkedHashMap<String, String> credentials = credentialStore.getSavedCredentials();
        JSONObject ret = new JSONObject();

        FileLogger.log("ESPMainManager","CREDENTIAL SIZE: " + credentials.size());

        // Each entry is decrypted on its own, so an entry that fails is logged and skipped while
        // the rest are still returned. Keys come in the stored map's order, and if two entries
        // decrypt to the same name, the later put replaces the earlier value.
        for(Map.Entry<String, String> credential : credentials.entrySet()) {
            try {
                FileLogger.log("ESPMainManager","DECRYPTING ESSID: " + credential.getKey());
                FileLogger.log("ESPMainManager","DECRYPTING PASS");
                // The stored key is the encrypted network name and the stored value is the
                // encrypted password.
                ret.put(cipher.decrypt(credential.getKey()), cipher.decrypt(credential.getValue()));
            } catch (Exception e) {
                FileLogger.log("ESPMainManager","ERROR GETTING STORED WIFI CREDENTIALS");
                FileLogger.log("ESPMainManager",e.toString());
            }

        }

        return ret;
    }

    public void sendConfig (String essid, String pass) {
	    wifiController.enableWifi();
        touchManager.start(essid, pass);
    }

    public void storeCredentials (String essid, String pass) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        ContentValues values = new ContentValues();
        // Only the encrypted name is logged, and the password is logged as a marker only.
        FileLogger.log("ESPMainManager","STORING ESSID: " + cipher.encrypt(essid));
        FileLogger.log("ESPMainManager","STORING PASS");
        // Both columns hold ciphertext; if encryption throws, the exception leaves before anything
        // is inserted.
        values.put("essid", cipher.encrypt(essid));
        values.put("pass", cipher.encrypt(pass));

        credentialStore.insertCredentials(values);
    }
}
