/*
 * Singleton over a private SharedPreferences file named "preferences", with a getter and a setter
 * for each key. Every setter writes through one shared Editor and commits immediately, so the
 * value is stored synchronously before the call returns. On creation it records whether the device
 * location mode is anything other than off, and stores false when that setting can't be read.
 */
package com.valvivo.geolocation.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class PreferenceStore {
	private static PreferenceStore instance = null;
	
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	
	private PreferenceStore(Context context){
		this.preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		// A single Editor is kept and reused by every setter.
		this.editor = this.preferences.edit();
		
		// Initialize location status
		try {
			int modeValue = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
			// Location is considered on for any mode other than LOCATION_MODE_OFF.
			this.setLocationStatus(modeValue!=Settings.Secure.LOCATION_MODE_OFF);
		} catch (Settings.SettingNotFoundException e) {
			this.setLocationStatus(false);
		}
	}
	
	public static PreferenceStore getInstance(Context context){
		if(instance==null)
			instance = new PreferenceStore(context);
		
		return instance;
	}
	
	public String getAppId(){
		return this.preferences.getString("APP_ID", "");
	}
	
	public String getClientAuth(){
		// When the key was never set, the default "INVALID_CLIENT_AUTH" is returned instead of an
		// empty string.
		return this.preferences.getString("CLIENT_AUTH", "INVALID_CLIENT_AUTH");
	}
	
	public boolean isFlagSet(){
		return this.preferences.getBoolean("FLAG", false);
	}
	
	public String getHost(){
		return this.preferences.getString("HOST", "");
	}
	
	public long getLastExecution(){
		// The value is stored as text, so it is parsed back here; an unset key yields 0.
		return Long.parseLong(this.preferences.getString("LAST_EXECUTION", "0"));
	}

	public boolean getLocationStatus(){
		return this.preferences.getBoolean("LOCATION_STATUS", false);
	}
	
	public String getPackageName(){
		return this.preferences.getString("PACKAGE_NAME", "");
	}

	public boolean isManufacturerChecked(){
		return this.preferences.getBoolean("MANUFACTURER_CHECKED", false);
	}
	
	public void setAppId(String appId){
		this.editor.putString("APP_ID", appId);
		this.editor.commit();
	}
	
	public void setClientAuth(String clientAuth){
		this.editor.putString("CLIENT_AUTH", clientAuth);
		this.editor.commit();
	}
	
	public void setFlag(boolean isSet){
		this.editor.putBoolean("FLAG", isSet);
		this.editor.commit();
	}
	
	public void setHost(String host){
		this.editor.putString("HOST", host);
		this.editor.commit();
	}
	
	public void setLastExecution(long lastExecution){
		// Written as a decimal string so getLastExecution can parse it; for example, 1500 is
		// stored as "1500".
		this.editor.putString("LAST_EXECUTION", String.format("%d", lastExecution));
		this.editor.commit();
	}
	
	public void setLocationStatus(boolean status){
		this.editor.putBoolean("LOCATION_STATUS", status);
		this.editor.commit();
	}
	
	public void setManufacturerChecked(boolean status){
		this.editor.putBoolean("MANUFACTURER_CHECKED", status);
		this.editor.commit();
	}
	
	public void setPackageName(String packageName){
		this.editor.putString("PACKAGE_NAME", packageName);
		this.editor.commit();
	}
	
	public void setOnSyncError(boolean status){
		// ON_SYNC_ERROR is written here, but this class provides no getter for it.
		this.editor.putBoolean("ON_SYNC_ERROR", status);
		this.editor.commit();
	}
}
