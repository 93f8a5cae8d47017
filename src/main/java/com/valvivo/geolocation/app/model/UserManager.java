/*
 * Process-wide cache of user accounts and their homes, loaded from DatabaseManager into a map
 * keyed by account. Writes go to the database and set the dirty flag. refresh reloads every user
 * and their homes only while that flag is set, replacing the cached UserAccount objects, so
 * references obtained before a refresh can go stale. updateHomeData also sets syncPending, which
 * makes the next refresh ask SyncManager to reload accounts. updateHomes reconciles an account's
 * stored homes with a new set, notifies the GeolocationManager about moved homes, then deletes the
 * missing ones and refreshes.
 */
package com.valvivo.geolocation.app.model;

import android.content.ContentValues;
import android.content.Context;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.geolocation.GeolocationManager;
import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.settings.DatabaseManager;
import com.valvivo.geolocation.app.synchronization.SyncManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class UserManager {
	/**
	 * Created on the first getInstance call; later calls ignore the context they pass.
	 */
	private static UserManager instance = null;
	
	private DatabaseManager database;
	private SyncManager syncManager;
	private LinkedHashMap<String,UserAccount> users;
	private boolean dirty;
	private boolean syncPending;
	
	private UserManager(Context context){
		this.users = new LinkedHashMap<String, UserAccount>();
		this.database = DatabaseManager.getInstance(context);
		this.syncManager = SyncManager.getInstance(context);
		// Starts dirty so that the refresh below loads users and homes from the database.
		this.dirty = true;
		this.syncPending = false;
		
		this.refresh();
	}
	
	public static UserManager getInstance(Context context){
		if(instance==null)
			instance = new UserManager(context);
		
		return instance;
	}
	
	/**
	 * Merges the geofences of all users into one map keyed by home id. When two accounts share a
	 * home id, putAll lets the later account's Geofence replace the earlier one.
	 */
	public LinkedHashMap<String, Geofence> getGeofences(){
		LinkedHashMap<String, Geofence> geofences = new LinkedHashMap<String, Geofence>();
		LinkedList<UserAccount> allUsers = new LinkedList<UserAccount>(
				this.users.values());
		UserAccount currentUser = null;
		int i = 0;
		
		for(i=0; i<allUsers.size(); i++){
			currentUser = allUsers.get(i);
			
			if(currentUser!=null)
				geofences.putAll(currentUser.getGeofences());
		}
		
		return geofences;
	}
	
	/**
	 * Sums the home counts of the cached users.
	 */
	public int countHomes(){
		int totalHomes = 0;
		Collection<UserAccount> allUsers = this.users.values();
		
		for (UserAccount user : allUsers) {
			totalHomes += user.getHomeCount();
		}
		
		return totalHomes;
	}
	
	/**
	 * Returns an empty map when the account is not cached.
	 */
	public LinkedHashMap<String, Boolean> getPresence(String account){
		UserAccount currentUser = this.users.get(account);
		LinkedHashMap<String, Boolean> presence = new LinkedHashMap<String, Boolean>();
		
		if(currentUser!=null){
			FileLogger.log("UserManager", "GETTING PRESENCE FOR ACCOUNT " + account);
			presence = currentUser.getPresence();
		} else {
			FileLogger.log("UserManager", "NULL USER FOR ACCOUNT " + account);
		}
		
		return presence;
	}
	
	/**
	 * Returns 0 when either the account or the home is unknown.
	 */
	public float getHomeRadius(String account, String homeId){
		UserAccount currentUser = this.users.get(account);
		HomeGeofence home = null;
		
		if(currentUser!=null){
			home = currentUser.getHome(homeId);
			
			if(home!=null)
				return home.getRadius();
		}
		
		return 0;
	}
	
	public UserAccount getUser(String account){
		return this.users.get(account);
	}
	
	public LinkedList<UserAccount> getUsers(){
		// Returns a new list, so adding to or removing from it does not change the cache.
		return new LinkedList<UserAccount>(this.users.values());
	}
	
	/**
	 * Returns early on an empty list, so the database is not touched and dirty stays as it was.
	 */
	public void removeHomes(LinkedList<String> homes, String account){
		if(homes.size()==0)
			return;
		
		FileLogger.log("UserManager", "REMOVING HOMES: " + homes.size() + " FOR USER " + account);
		this.database.deleteUserHomes(homes, account);
		this.dirty = true;
	}
	
	/**
	 * newHomeInfo is consumed: each stored home's id is removed from it, so after the first loop
	 * it holds only ids this account did not have. Example: stored {A, B}, new {B', C} with B'
	 * moved. A goes to homesToRemove; B is rewritten and the geolocation manager is told; C
	 * remains and is stored only when addNewHomes is true. The return value lists the removed ids.
	 */
	public LinkedList<String> updateHomes(String account, LinkedHashMap<String, HomeGeofence> newHomeInfo, boolean addNewHomes, GeolocationManager geolocationManager){
		FileLogger.log("UserManager", "Setting homes for account " + account);
		LinkedList<String> homesToRemove = new LinkedList<String>();
		UserAccount user = this.users.get(account);
		LinkedHashMap<String, HomeGeofence> currentHomes = null;
		Collection<HomeGeofence> homes = null;
		HomeGeofence home = null;
		HomeGeofence newHome = null;
		
		if(user==null){
			FileLogger.log("UserManager", "Null user on setHomes");
			
			return homesToRemove;
		}
		
		currentHomes = user.getHomes();
		homes = new LinkedList<HomeGeofence>(currentHomes.values());
		Iterator<HomeGeofence> iterator = homes.iterator();
		
		while(iterator.hasNext()){
			home = iterator.next();
			newHome = newHomeInfo.get(home.getId());
			newHomeInfo.remove(home.getId());
			
			if(newHome==null){
				// push inserts at the front, so the returned list is in reverse order of
				// discovery.
				homesToRemove.push(home.getId());
			} else {
				if(!home.isSameLocationAs(newHome)){
					FileLogger.log("UserManager", "HOME LOCATION UPDATED");
					// updateHome writes the new location and resets presence to false in the
					// database only; the cached home keeps its old values until refresh.
					this.updateHome(account, newHome);
					
					this.dirty = true;
					
					// The geolocation manager receives the new HomeGeofence object, not the cached
					// one.
					geolocationManager.onHomeChanged(newHome);
					geolocationManager.checkPresence(account);
				}
			}
		}
		
		if(addNewHomes){
			FileLogger.log("UserManager", "Adding new data");
			
			homes = new LinkedList<HomeGeofence>(
					newHomeInfo.values());
			iterator = homes.iterator();
			
			while(iterator.hasNext()){
				this.addHome(account, iterator.next());
			}
		}
		
		// Removal and the reload happen after any additions, so the refreshed cache reflects all
		// three kinds of change.
		this.removeHomes(homesToRemove, account);
		this.refresh();
		
		return homesToRemove;
	}
	
	/**
	 * insertUser replaces on conflict, so re-adding an existing account rewrites its row and its
	 * timestamps fall back to the column default of 0.
	 */
	public void addUser(String account, String token, String refreshToken){
		ContentValues newUserData = new ContentValues();
		
		newUserData.put("account", account);
		newUserData.put("token", token);
		newUserData.put("refreshToken", refreshToken);
		
		this.database.insertUser(newUserData);
		
		this.dirty = true;
		
		this.refresh();
	}
	
	/**
	 * Updates the cached account only if it is loaded, but always writes to the database. Because
	 * insertHome replaces on conflict, storing an existing id resets that home's presence columns
	 * to their defaults.
	 */
	public void addHome(String account, HomeGeofence home){
		FileLogger.log("UserManager", "STORING HOME " + home.getId());
		ContentValues newHomeData = null;
		UserAccount user = this.users.get(account);
		
		if(user!=null){
			user.addHome(home);
			
			FileLogger.log("UserManager", "Presence info size after insert: " + user.getPresence().values().size());
		}
		
		newHomeData = new ContentValues();
		
		newHomeData.put("id", home.getId());
		newHomeData.put("longitude", home.getLongitude());
		newHomeData.put("latitude", home.getLatitude());
		newHomeData.put("radius", home.getRadius());
		
		this.database.insertHome(newHomeData, account);
		
		this.dirty = true;
	}
	
	/**
	 * Matches the home row by id alone, so every account linked to that id sees the new location.
	 */
	public void updateHome(String account, HomeGeofence home){
		UserAccount user = this.users.get(account);
		ContentValues updateHomeData = new ContentValues();
		String where = "";
		
		updateHomeData.put("longitude", home.getLongitude());
		updateHomeData.put("latitude", home.getLatitude());
		updateHomeData.put("radius", home.getRadius());
		updateHomeData.put("presence", false);
		
		where = "id=?";
		
		database.updateHomeData(updateHomeData, where, new String[]{String.valueOf(home.getId())});
		
		this.dirty = true;
	}
	
	/**
	 * Does nothing to the cache unless dirty is set. When it is, the user map is rebuilt from the
	 * database, and each user then gets its homes through a separate query per account.
	 */
	public void refresh(){
		if(dirty){
			FileLogger.log("UserManager", "Updating users");
			LinkedList<UserAccount> users = null;
			UserAccount user = null;
			int i = 0;
			LinkedHashMap<String, HomeGeofence> userHomes = null;
			
			this.users = database.getAllUsers();
			
			users = new LinkedList<UserAccount>(this.users.values());
			
			FileLogger.log("UserManager", "GOT USERS " + users.size());
			
			i=0;
			while(i<users.size()){
				user = users.get(i);
				
				userHomes = database.getHomesForAccount(user.getAccount());
				FileLogger.log("UserManager", "Homes for " + user.getAccount() + " = " + userHomes.size());
				// Users come back from getAllUsers with empty home maps, so this step is what
				// fills them.
				user.setHomes(userHomes);
				i++;
			}
			
			this.dirty = false;
		}
		
		// Reload accounts after home data was updated
		if(syncPending){
			syncManager.reloadAccounts(null);
			syncPending = false;
		}
	}
	
	/**
	 * Applies the change to the database immediately; the cache and the account reload wait for
	 * the next refresh.
	 */
	public void updateHomeData(ContentValues data, String where, String[] whereValues){
		this.database.updateHomeData(data, where, whereValues);
		
		this.dirty = true;
		this.syncPending = true;
	}
	
	/**
	 * Updates both the database row and the cached account, and still marks dirty so the next
	 * refresh reloads everything.
	 */
	public void updateHomeSyncTimestamp(String account, long timestamp) {
		ContentValues userTimestamp = new ContentValues();
		UserAccount user = null;
		
		userTimestamp.put("lastHomeSyncTimestamp", timestamp);
		
		String where = "account=?";
		database.updateUser(userTimestamp, where, new String[]{String.valueOf(account)});
		
		user = this.users.get(account);
		
		if(user!=null)
			user.setLastHomeSyncTimestamp(timestamp);
		
		this.dirty = true;
	}
	
	/**
	 * Follows the same pattern as updateHomeSyncTimestamp, applied to the manual geolocation
	 * timestamp.
	 */
	public void updateManualGeolocationTimestamp(String account, long timestamp) {
		ContentValues userTimestamp = new ContentValues();
		UserAccount user = null;
		
		userTimestamp.put("lastManualGeolocationTimestamp", timestamp);
		
		String where = "account=?";
		database.updateUser(userTimestamp, where, new String[]{String.valueOf(account)});
		
		user = this.users.get(account);
		
		if(user!=null)
			user.setLastManualGeolocationTimestamp(timestamp);
		
		this.dirty = true;
	}
	
	/**
	 * Writes the token to the database and to the cached account, if one is loaded.
	 */
	public void updateToken(String account, String token){
		ContentValues updateTokenData = new ContentValues();
		UserAccount user = null;
		
		updateTokenData.put("token", token);
		
		String where = "account=?";
		database.updateUser(updateTokenData, where, new String[]{String.valueOf(account)});
		
		user = this.users.get(account);
		
		if(user!=null)
			user.setToken(token);
		
		this.dirty = true;
	}
}
