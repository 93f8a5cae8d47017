/*
 * Creates the SQLite file with three tables. homeInfo holds each home's location and two presence
 * flags; userInfo holds each account's tokens and timestamps; userDev links accounts to home ids,
 * with one row per pair. Any change of schema version, upward or downward, drops all three tables
 * and recreates them empty, so stored users and homes are lost.
 */
package com.valvivo.geolocation.app.settings;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context) {
		// Changing this version number triggers onUpgrade or onDowngrade, and both wipe all data.
		super(context, "VALVIVO_STORAGE.db", null, 11);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// DatabaseManager reads the two flag columns as text and treats only "1" as set.
		String createHomeTable = "CREATE TABLE homeInfo (" + "id TEXT PRIMARY KEY,"
				+ "presence BOOL DEFAULT FALSE,"
				+ "geofencePresence BOOL DEFAULT FALSE,"
				+ "longitude DOUBLE_PRECISION,"
				+ "latitude DOUBLE_PRECISION,"
				+ "radius FLOAT DEFAULT 0" 
				+ ")";

		database.execSQL(createHomeTable);

		String createUserTable = "CREATE TABLE userInfo (" 
				+ "account TEXT PRIMARY KEY,"
				+ "token TEXT NOT NULL,"
				+ "refreshToken TEXT NOT NULL,"
				+ "lastHomeSyncTimestamp INTEGER DEFAULT 0,"
				+ "lastManualGeolocationTimestamp INTEGER DEFAULT 0"
				+ ")";
		database.execSQL(createUserTable);
		
		// The composite key allows one home id to belong to several accounts, but each account can
		// link a given home only once.
		String createUserDevTable = "CREATE TABLE userDev (" 
				+ "account TEXT,"
				+ "id TEXT,"
				+ "PRIMARY KEY (account, id)"
				+ ")";
		database.execSQL(createUserDevTable);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade is handled exactly like an upgrade: drop and recreate.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
		db.execSQL("DROP TABLE IF EXISTS homeInfo");
		db.execSQL("DROP TABLE IF EXISTS userInfo");
		db.execSQL("DROP TABLE IF EXISTS userDev");
		
		onCreate(db);
	}
}
