/*
 * Singleton wrapper over one writable SQLite database, giving the model layer reads and writes for
 * users, homes and account-home links. Reads build LinkedHashMaps of UserAccount or HomeGeofence
 * from cursors. Homes are fetched through the userDev join, so a homeInfo row with no link for
 * that account is never returned. Inserts replace on conflict, so writing an existing key
 * overwrites the row instead of failing. Read errors are logged, and the caller gets whatever rows
 * were collected before the failure.
 */
package com.valvivo.geolocation.app.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvivo.geolocation.app.logging.FileLogger;
import com.valvivo.geolocation.app.model.HomeGeofence;
import com.valvivo.geolocation.app.model.UserAccount;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;

public class DatabaseManager {
	private static DatabaseManager instance = null;
	
	private DatabaseHelper helper;
	private SQLiteDatabase database;
	
	private DatabaseManager(Context context){
		this.helper = new DatabaseHelper(context);
		
		// Opening the database here lets the helper create or rebuild the schema on first use.
		this.database = this.helper.getWritableDatabase();
	}
	
	public static DatabaseManager getInstance(Context context){
		if(instance==null)
			instance = new DatabaseManager(context);
		
		return instance;
	}
	
	/**
	 * Returns only the account names, in the order the query yields them.
	 */
	public LinkedList<String> getUserAccounts(){
		LinkedList<String> accounts = new LinkedList<String>();
		Cursor queryResult = null;
		
		try{
			String[] projection = { "account" };
			String accountName;
			
			queryResult = this.database.query( 
	    	     "userInfo",   // The table to query
	    	     projection,            // The columns to return
	    	     null,                  // The columns for the WHERE clause
	    	     null,                  // The values for the WHERE clause
	    	     null,                  // don't group the rows
	    	     null,                  // don't filter by row groups
	    	     null                   // The sort order
	    	     );
			
			while(queryResult.moveToNext()){
				accountName = queryResult.getString(
						queryResult.getColumnIndexOrThrow("account"));
				
				accounts.add(accountName);
			}
			
			queryResult.close();
		} catch(Exception e){
			FileLogger.log("DBManager", "EXCEPTION: " + e);
		}
		
		return accounts;
	}
	
	public LinkedHashMap<String, HomeGeofence> getHomesForAccount(String account){
		LinkedHashMap<String, HomeGeofence> homes = new LinkedHashMap<String, HomeGeofence>();
		Cursor queryResult = null;
		
		try{
			// Both tables have an id column; the join makes them equal, so whichever one
			// getColumnIndexOrThrow picks gives the same value.
			String query = "SELECT * FROM userDev userHome INNER JOIN homeInfo home ON userHome.id=home.id WHERE account=?";
			String id = null;
			double longitude = 0;
			double latitude = 0;
			float radius = 0;
			boolean presence = false;
			boolean geofencePresence = false;
			HomeGeofence data = null;
			
			queryResult = this.database.rawQuery(
					query, 
					new String[]{String.valueOf(account)});
			
			while(queryResult.moveToNext()){
				id = queryResult.getString(queryResult.getColumnIndexOrThrow("id"));
				longitude = queryResult.getDouble(queryResult.getColumnIndexOrThrow("longitude"));
				latitude = queryResult.getDouble(queryResult.getColumnIndexOrThrow("latitude"));
				radius = queryResult.getFloat(queryResult.getColumnIndexOrThrow("radius"));
				// A flag counts as set only when its text is exactly "1". Any exception here ends
				// the loop through the catch, keeping the homes read so far.
				presence = queryResult.getString(queryResult.getColumnIndexOrThrow("presence")).equals("1");
				geofencePresence = queryResult.getString(queryResult.getColumnIndexOrThrow("geofencePresence")).equals("1");
				// geofencePresence is passed into HomeGeofence's enabled slot, so
				// isPresenceChanged compares presence with geofencePresence.
				data = new HomeGeofence(id, longitude, latitude, radius, presence, geofencePresence);
				
				homes.put(id, data);
				
				FileLogger.log("DBManager", "Presence = " + queryResult.getString(queryResult.getColumnIndexOrThrow("presence")));
			}
			
			queryResult.close();
		} catch(Exception e){
			FileLogger.log("DBManager", "EXCEPTION: " + e );
			if(queryResult != null){
				queryResult.close();
			}
		}
		
		return homes;
	}
	
	/**
	 * Each UserAccount is built with an empty home map; UserManager.refresh fills the homes
	 * afterward.
	 */
	public LinkedHashMap<String, UserAccount> getAllUsers(){
		LinkedHashMap<String, UserAccount> accounts = new LinkedHashMap<String, UserAccount>();
		Cursor queryResult = null;
		
		try{
			String[] projection = { "account", "token", "refreshToken", "lastHomeSyncTimestamp", "lastManualGeolocationTimestamp" };
			String accountName;
			String accountToken;
			String refreshToken;
			long lastHomeSyncTimestamp;
			long lastManualGeolocationTimestamp;
			
			queryResult = this.database.query( 
	    	     "userInfo",   // The table to query
	    	     projection,            // The columns to return
	    	     null,                  // The columns for the WHERE clause
	    	     null,                  // The values for the WHERE clause
	    	     null,                  // don't group the rows
	    	     null,                  // don't filter by row groups
	    	     null                   // The sort order
	    	     );
			
			while(queryResult.moveToNext()){
				accountName = queryResult.getString(
						queryResult.getColumnIndexOrThrow("account"));
				
				FileLogger.log("DBManager", "FOUND ACCOUNT " + accountName);
				
				accountToken = queryResult.getString(
						queryResult.getColumnIndexOrThrow("token"));
				
				refreshToken = queryResult.getString(
						queryResult.getColumnIndexOrThrow("refreshToken"));
				
				lastHomeSyncTimestamp = queryResult.getLong(
						queryResult.getColumnIndexOrThrow("lastHomeSyncTimestamp"));
				
				lastManualGeolocationTimestamp = queryResult.getLong(
						queryResult.getColumnIndexOrThrow("lastManualGeolocationTimestamp"));

				accounts.put(accountName, 
						new UserAccount(
								accountName, 
								accountToken,
								refreshToken, 
								lastHomeSyncTimestamp,
								lastManualGeolocationTimestamp));
			}
			
			queryResult.close();
		} catch(Exception e){
			FileLogger.log("DBManager", "EXCEPTION: " + e);
		}
		
		return accounts;
	}
	
	public void insertHome(ContentValues values, String account){
		long newRowId;
		
		// Replacing on conflict rewrites an existing home row with only the given columns, so its
		// presence flags return to their defaults.
		newRowId = this.database.insertWithOnConflict("homeInfo", null,	values, SQLiteDatabase.CONFLICT_REPLACE);

		FileLogger.log("DBManager", "DB INSERT HOME RESULT: " + newRowId);
		
		ContentValues userValues = new ContentValues();
		
		userValues.put("account", account);
		// The id must be stored as a String in values, or this cast fails.
		userValues.put("id", (String)values.get("id"));
		
		FileLogger.log("DBManager", "ON INSERT HOME: " + values.get("id"));
		
		// Replace makes re-linking the same account and home harmless, because the key is the
		// pair.
		newRowId = this.database.insertWithOnConflict("userDev", null, userValues, SQLiteDatabase.CONFLICT_REPLACE);
		
		FileLogger.log("DBManager", "DB INSERT USER-HOME RESULT: " + newRowId);
	}
	
	public void insertUser(ContentValues values){
		long newRowId;
		
		newRowId = this.database.insertWithOnConflict("userInfo", null,	values, SQLiteDatabase.CONFLICT_REPLACE);

		FileLogger.log("DBManager", "DB INSERT USER RESULT: " + newRowId);
	}
	
	/**
	 * For each id, removes this account's link and then deletes the home row only if no other
	 * account still links it. Example: home H is linked to X and Y. Removing it for X leaves Y's
	 * link and the homeInfo row. Removing it for Y afterward deletes the row.
	 */
	public void deleteUserHomes(LinkedList<String> homes, String account){
		// Any column works here; the query only tests whether a link row exists.
		String[] projection = { "account" };
		String homeId = "";
		Cursor queryResult = null;
		ListIterator<String> iterator = homes.listIterator();

		while (iterator.hasNext()) {
			homeId = iterator.next();
			int deletedRows = this.database.delete("userDev",
					"id=? AND account=?", new String[]{String.valueOf(homeId), String.valueOf(account)});

			FileLogger.log("DBManager", "DB DELETE USER-HOME RESULT: " + deletedRows);
			
			// Check if there are accounts using the current home
			// If no account found, delete current home

			queryResult = this.database.query( 
	    	     "userDev",   // The table to query
	    	     projection,                 // The columns to return
	    	     "id=?",                     // The columns for the WHERE clause
	    	     new String[]{String.valueOf(homeId)}, // The values for the WHERE clause
	    	     null,                       // don't group the rows
	    	     null,                       // don't filter by row groups
	    	     null                        // The sort order
	    	     );

			if(!queryResult.moveToNext()){
				deletedRows = this.database.delete("homeInfo",
						"id=?", new String[]{String.valueOf(homeId)});

				FileLogger.log("DBManager", "DB DELETE HOME RESULT: " + deletedRows);
			}
			
			queryResult.close();
		}
	}
	
	/**
	 * Returns the number of homeInfo rows changed by the where clause.
	 */
	public int updateHomeData(ContentValues values, String whereClause, String[] whereArgs){
		int affectedRows = this.database.updateWithOnConflict("homeInfo", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);

		FileLogger.log("DBManager", "DB UPDATE HOME DATA RESULT: " + affectedRows);
		
		return affectedRows;
	}
	
	/**
	 * Returns the number of userInfo rows changed.
	 */
	public int updateUser(ContentValues values, String whereClause, String[] whereValues){
		int affectedRows = this.database.updateWithOnConflict("userInfo", values, whereClause, whereValues, SQLiteDatabase.CONFLICT_REPLACE);
		FileLogger.log("DBManager", "DB UPDATE RESULT: " + affectedRows);
		
		return affectedRows;
	}
}
