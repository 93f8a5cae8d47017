/*
 * Content provider that only handles updates: each update hands the values, selection and
 * arguments to the UserManager data store and then refreshes it. Insert, query, delete and getType
 * do nothing and return null or 0.
 */
package com.valvivo.geolocation.app.synchronization;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.valvivo.geolocation.app.model.UserManager;

public class Provider extends ContentProvider {
	
	private static UserManager dataStore;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}
	
	@Override
	public boolean onCreate() {
		dataStore = UserManager.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		dataStore.updateHomeData(values, where, selectionArgs);
		dataStore.refresh();
		// The return value is the number of columns in values, not the number of rows changed;
		// GeofenceBroadcastReceiver's update returns 2.
		return values.size();
	}
}
