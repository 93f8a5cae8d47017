/*
 * Sync adapter that the framework runs for each synced account. Every run records its time, flags
 * a sync error when the previous run was at least two hours ago while a network is up, and then
 * continues only if homes exist, the account has a user, fine location permission is granted and
 * location is enabled. It then reports stored presence, refreshes home geofence data every 15
 * minutes, and triggers a presence check when homes changed or 30 minutes have passed. The user
 * field set in onPerformSync is read by every helper, so they must run after it. An unauthorized
 * server call refreshes the token and retries once.
 */
package com.valvivo.geolocation.app.synchronization;

import android.Manifest;
import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.valvivo.geolocation.app.MainManager;
import com.valvivo.geolocation.app.api.ApiClient;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.logging.UnauthorizedException;
import com.valvivo.geolocation.app.model.GeofenceData;
import com.valvivo.geolocation.app.model.HomeSettings;
import com.valvivo.geolocation.app.model.UserAccount;
import com.valvivo.geolocation.app.model.UserManager;
import com.valvivo.geolocation.app.notification.NotificationManager;
import com.valvivo.geolocation.app.settings.PreferenceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    
    private PreferenceStore settings;
    private MainManager mainManager;
    private GeolocationManager geolocationManager;
    private UserManager dataStore;
	private UserAccount user;
	private ApiClient apiClient;
	private NotificationManager notificationManager;
	private Context context;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        initialize(context);
    }

    public void initialize(Context context) {
        settings = PreferenceStore.getInstance(context);
        mainManager = MainManager.getInstanceFromContext(context);
        dataStore = UserManager.getInstance(context);
        // The result is discarded; the call only makes sure the SyncManager singleton, and with it
        // its static authority and account fields, exists.
        SyncManager.getInstance(context);
        geolocationManager = GeolocationManager.getInstance(null, context);
        apiClient = ApiClient.getInstance(context);
        notificationManager = NotificationManager.getInstance(context);
        this.context = context;
    }

    /**
     * Trace: lastExecution 0 (first run) returns; a 3-hour gap with an active network sets the
     * error to true; a 3-hour gap offline sets it to false; a gap under 7,200,000 ms (2 hours)
     * leaves it unchanged.
     */
    private void checkNetworkStatus(long now, long lastExecution) {
        FileLogger.log("TestSyncAdapter", "SYNC GOT LAST EXEC TIMESTAMP: " + lastExecution);
        FileLogger.log("TestSyncAdapter", "SYNC GOT CURRENT TIMESTAMP: " + now);
        FileLogger.log("TestSyncAdapter", "SYNC GOT SYNC ERR DELAY: " + 7200000L);

        if ((lastExecution == 0) || ((now - lastExecution) < 7200000L)) {
            return;
        }

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connManagerNetworkInfo = connManager.getActiveNetworkInfo();
        boolean connected = (connManagerNetworkInfo != null && connManagerNetworkInfo.isConnectedOrConnecting());

        FileLogger.log("TestSyncAdapter", "SYNC GOT SYNC ERR: " + connected);
        settings.setOnSyncError(connected);
    }
    
    /**
     * The new token is set on the in-memory user and also persisted for the account, so retries
     * and later runs use it.
     */
    private void refreshToken() {
    	String refreshToken = user.getRefreshToken();
    	String token = apiClient.refreshAccessToken(refreshToken);
    	user.setToken(token);
    	dataStore.updateToken(user.getAccount(), token);
    }
    
    private void syncHomeData(int retries) {
    	try {
    		String token = user.getToken();
    		LinkedList<String> homeList = apiClient.getHomeList(token);
			ArrayList<GeofenceData> homes = new ArrayList<>();

    		FileLogger.log("TestSyncAdapter", "HOME_DATA_LIST_SIZE: " + homeList.size());

    		for (int i = 0; i < homeList.size(); i++) {
    			String id = homeList.get(i);
    			FileLogger.log("TestSyncAdapter", "NEW_HOME_ID: " + id);
    			HomeSettings data = apiClient.getGeoData(token, id);

    			// A radius of 0 from the server falls back to the stored radius. For example, a
    			// stored radius of 150 keeps the home enabled with 150, while a stored 0 disables
    			// the home so it is skipped.
    			if (data.radius == 0) {
    				FileLogger.log("TestSyncAdapter", "RADIUS = 0");
    				data.radius = dataStore.getHomeRadius(user.getAccount(), id);
    				FileLogger.log("TestSyncAdapter", "GOT RADIUS: " + data.radius);
    				data.enabled = data.enabled && (data.radius != 0);
    				FileLogger.log("TestSyncAdapter", "VALID: " + data.enabled);
    			}

    			if (data.enabled) {
    				FileLogger.log("TestSyncAdapter", "RADIUS != 0");
				    GeofenceData homeData = new GeofenceData(id, data.latitude, data.longitude, data.radius);
				    homes.add(homeData);
    			} else {
    				FileLogger.log("TestSyncAdapter", "NO_GEO_DATA, skipping");
    			}
    		}

			// This is reached only when every server call succeeded; the list may be empty, and an
			// exception skips it.
			mainManager.onHomesReceived(user.getAccount(), homes);
    	} catch (UnauthorizedException uaException) {
    		FileLogger.log("TestSyncAdapter", "UNAUTHORIZED EXCEPTION");
    		
    		// Callers pass 1, so this allows exactly one token refresh and retry; a second
    		// unauthorized error is only logged.
    		if (retries < 2) {
    			refreshToken();
    			syncHomeData(retries + 1);
    		}
    	} catch (IOException e) {
    		FileLogger.log("TestSyncAdapter", "SYNC HOME DATA IO EXCEPTION: " + e);
    	}
    }
    
    private void syncPresenceStatus(LinkedHashMap<String, Boolean> presenceStatus, int retries) {
    	FileLogger.log("TestSyncAdapter", "SYNC PRESENCE STATUS");
    	
    	try {
    		String token = user.getToken();
    		String deviceId = settings.getAppId();

            FileLogger.log("TestSyncAdapter", "PRESENCE SIZE: " + presenceStatus.values().size());
    		apiClient.reportPresence(token, presenceStatus, deviceId);
    	} catch (UnauthorizedException uaException) {
    		FileLogger.log("TestSyncAdapter", "UNAUTHORIZED EXCEPTION");
    		
    		if (retries < 2) {
    			refreshToken();
    			syncPresenceStatus(presenceStatus, retries + 1);
    		}
    	}
    }
    
    private void runScheduledTasks() {
    	long now = System.currentTimeMillis();
		long lastHomeUpdate = user.getLastHomeSyncTimestamp();
		long lastManualGeolocation = user.getLastManualGeolocationTimestamp();
		LinkedHashMap<String, Boolean> presenceStatus = dataStore.getPresence(user.getAccount());
		// Presence is reported on every run, before any home refresh.
		syncPresenceStatus(presenceStatus, 1);

		// 900,000 ms is 15 minutes. The timestamp is saved even if syncHomeData failed, so the
		// next attempt waits another 15 minutes.
		if ((now - lastHomeUpdate) >= 900000L) {
			FileLogger.log("TestSyncAdapter", "UPDATING_HOME_INFO");
			syncHomeData(1);
			user.setLastHomeSyncTimestamp(now);
			dataStore.updateHomeSyncTimestamp(user.getAccount(), now);
		}

		boolean hasHomeDataConflict = user.hasAnyHomeChanged();
        // 1,800,000 ms is 30 minutes since the last manual geolocation.
        boolean periodicGeolocationTimeExpired = (now - lastManualGeolocation) >= 1800000L;

		if (hasHomeDataConflict || periodicGeolocationTimeExpired) {

		    if (hasHomeDataConflict) {
		        FileLogger.log("TestSyncAdapter", "MANUAL GEOLOCATION DUE TO CONFLICT");
            } else {
                FileLogger.log("TestSyncAdapter", "PERIODIC MANUAL GEOLOCATION");
            }

			geolocationManager.checkPresence(user.getAccount());
			dataStore.updateManualGeolocationTimestamp(user.getAccount(), now);
		}
		
		dataStore.refresh();
    }
    
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        FileLogger.log("TestSyncAdapter", "ON SYNC TRACKING");
        long now = System.currentTimeMillis();
        // The check must run before the next line stores now; otherwise the gap would always be 0.
        checkNetworkStatus(now, this.settings.getLastExecution()); // Checks whether there is an ongoing synch error or not
        this.settings.setLastExecution(now);

    	// The execution time has already been saved, so even a run with no homes counts for the
    	// two-hour check.
    	if (dataStore.countHomes() == 0) {
    		FileLogger.log("TestSyncAdapter", "No data to synchronize");
    		return;
    	}
    	
    	user = dataStore.getUser(account.name);
    	
    	if (user == null) {
    		FileLogger.log("TestSyncAdapter", "NULL USER FOR ACCOUNT " + account.name);
    		return;
    	}

		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		// Permission is checked on every run because it can be revoked between syncs; a missing
		// permission shows the fixed id 3 alert and stops the run.
		int hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(getContext(), permission);

    	if (hasPermission != PackageManager.PERMISSION_GRANTED) {
    		FileLogger.log("TestSyncAdapter", "PERMISSIONS NOT GRANTED");
    		notificationManager.showLocationPermissionAlert();
    		return;
    	}
    	
    	if (!settings.getLocationStatus()) {
    		FileLogger.log("TestSyncAdapter", "LOCATION SETTINGS DISABLED");
    		notificationManager.showLocationAlert();
    		return;
    	}
    	
    	runScheduledTasks();
    }
}
