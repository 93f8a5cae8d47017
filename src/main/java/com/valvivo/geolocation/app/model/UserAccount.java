/*
 * Keeps one account's tokens, two timestamps and its homes, which are keyed by home id in
 * insertion order. Geofences and presence flags are not stored; they are derived on demand by
 * walking the home map, so each call returns a fresh map reflecting the homes at that moment.
 * getHomes and setHomes pass the live map out and in without copying, so changes made through
 * either one affect this account directly.
 */
package com.valvivo.geolocation.app.model;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.logging.FileLogger;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class UserAccount {
	private LinkedHashMap<String, HomeGeofence> homes;
	private String account;
	private long lastManualGeolocationTimestamp;
	private long lastHomeSyncTimestamp;
	private String token;
	private String refreshToken;

	public UserAccount(String account, String token, String refreshToken, long lastHomeSyncTimestamp, long lastManualGeolocationTimestamp) {
		this(account, token, refreshToken, lastHomeSyncTimestamp, lastManualGeolocationTimestamp, new LinkedHashMap<String, HomeGeofence>());
	}

	public void addHome(HomeGeofence home) {
		// A home whose id is already present replaces the earlier entry. It keeps that entry's
		// original position in iteration order.
		this.homes.put(home.getId(), home);
	}

	public String getAccount() {
		return this.account;
	}

	/**
	 * Returns a new map from home id to the Geofence each HomeGeofence built when it was
	 * constructed. Order follows the homes map.
	 */
	public LinkedHashMap<String, Geofence> getGeofences() {
		LinkedHashMap<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
		Collection<HomeGeofence> data = this.homes.values();
		HomeGeofence geofenceData = null;
		
		Iterator<HomeGeofence> iterator = data.iterator();
		
		while(iterator.hasNext()){
			geofenceData = iterator.next();
			
			geofences.put(geofenceData.getId(), geofenceData.getGeofence());
		}
		
		return geofences;
	}

	public HomeGeofence getHome(String id) {
		return this.homes.get(id);
	}

	public int getHomeCount() {
		return this.homes.size();
	}

	public LinkedHashMap<String, HomeGeofence> getHomes() {
		return this.homes;
	}
	
	public long getLastHomeSyncTimestamp(){
		return this.lastHomeSyncTimestamp;
	}
	
	public long getLastManualGeolocationTimestamp(){
		return this.lastManualGeolocationTimestamp;
	}

	/**
	 * Builds a new map from home id to that home's presence flag and logs each entry; with no
	 * homes the map is empty.
	 */
	public LinkedHashMap<String, Boolean> getPresence() {
		LinkedHashMap<String, Boolean> presence = new LinkedHashMap<String, Boolean>();
		Collection<HomeGeofence> geofences = this.homes.values();
		HomeGeofence geofenceData = null;
		
		Iterator<HomeGeofence> iterator = geofences.iterator();
		
		while(iterator.hasNext()){
			geofenceData = iterator.next();
			FileLogger.log("User", "PRESENCE FOR HOME " + geofenceData.getId() + " = " + geofenceData.isPresent());
			presence.put(geofenceData.getId(), geofenceData.isPresent());
		}
		
		return presence;
	}

	public String getRefreshToken(){
		return this.refreshToken;
	}
	
	public String getToken() {
		// An empty token is reported as the literal "invalid". The token must be non-null for this
		// check to run.
		if(this.token.length()==0)
			return "invalid";
		
		return this.token;
	}

	/**
	 * Walks a copy of the homes and stops at the first one whose presence and enabled flags
	 * differ. With no homes it returns false.
	 */
	public boolean hasAnyHomeChanged() {
		LinkedList<HomeGeofence> changed = new LinkedList<HomeGeofence>(
				this.homes.values());
		
		int i = 0;
		boolean hasChanged = false;
		
		while(i<changed.size() && hasChanged==false){
			hasChanged = changed.get(i).isPresenceChanged();
			i++;
		}

		return hasChanged;
	}

	public void setHomes(LinkedHashMap<String, HomeGeofence> homes) {
		this.homes = homes;
	}
	
	public void setLastHomeSyncTimestamp(long lastSyncTimestamp){
		this.lastHomeSyncTimestamp = lastSyncTimestamp;
	}
	
	public void setLastManualGeolocationTimestamp(long lastManualGeolocationTimestamp){
		this.lastManualGeolocationTimestamp = lastManualGeolocationTimestamp;
	}
	
	public void setToken(String token){
		this.token = token;
	}
	
	/**
	 * Stores the given homes map itself as the account's home map; the shorter constructor passes
	 * a new empty map.
	 */
	public UserAccount(String account, String token, String refreshToken, long lastHomeSyncTimestamp, long lastManualGeolocationTimestamp, LinkedHashMap<String, HomeGeofence> homes) {
		this.account = account;
		this.homes = homes;
		this.token = token;
		this.refreshToken = refreshToken;
		this.lastHomeSyncTimestamp = lastHomeSyncTimestamp;
		this.lastManualGeolocationTimestamp = lastManualGeolocationTimestamp;
	}
}
