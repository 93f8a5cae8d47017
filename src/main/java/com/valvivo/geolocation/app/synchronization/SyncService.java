/*
 * Hosts the single SyncAdapter for the sync framework: onCreate builds it once under a lock with
 * the application context, and onBind returns its binder.
 */
package com.valvivo.geolocation.app.synchronization;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valvivo.geolocation.app.logging.FileLogger;

public class SyncService extends Service {
	
	/**
	 * The field is static so the adapter survives across service instances and is built only once
	 * per process.
	 */
	private static SyncAdapter syncAdapter = null;
	private static final Object syncLock = new Object();
	
	@Override
	public IBinder onBind(Intent intent) {
		return syncAdapter.getSyncAdapterBinder();
	}

	@Override
	public void onCreate() {
	    FileLogger.log("TestService", "ON SYNC SERVICE CREATE");
	    synchronized (syncLock) {
	        if (syncAdapter == null) {
	        	FileLogger.log("TestService", "CREATING NEW SYNC ADAPTER");
	            syncAdapter = new SyncAdapter(getApplicationContext(), true);
	        }
	    }
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
}
