/*
 * Wraps a GeofenceData with two flags and a Play services Geofence built from it: a circular
 * region that never expires and reports enter and exit transitions. The Geofence is built once, in
 * the constructor, so changing the wrapped data's location afterwards leaves it stale until
 * buildGeofence is called again. isPresenceChanged reports whether the presence and enabled flags
 * disagree.
 */
package com.valvivo.geolocation.app.model;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.logging.FileLogger;

public class HomeGeofence {
	private GeofenceData data;
	private Geofence geofence;
	private boolean presence;
	private boolean enabled;
	
	public HomeGeofence(String id, double longitude, double latitude, float radius, boolean presence, boolean enabled){
		this(new GeofenceData(id, longitude, latitude, radius), presence, enabled);
	}
	
	public HomeGeofence(GeofenceData data, boolean presence, boolean enabled){
		this.data = data;
		
		// buildGeofence reads only the wrapped data, which is already assigned here, so the flags
		// can safely be set after it.
		buildGeofence();
		
		this.presence = presence;
		this.enabled = enabled;
	}
	
	public Geofence getGeofence() {
		return geofence;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}

	public String getId() {
		return this.data.getId();
	}
	
	public double getLatitude(){
		return this.data.getLatitude();
	}
	
	public double getLongitude(){
		return this.data.getLongitude();
	}
	
	public boolean isPresent(){
		return this.presence;
	}
	
	public float getRadius(){
		 return this.data.getRadius();
	}
	
	public boolean isPresenceChanged(){
		// True whenever the two flags differ; for example, presence true and enabled false gives
		// true.
		return this.presence != this.enabled;
	}
	
	/**
	 * Uses exact double and float equality, so coordinates that differ even in the last bit count
	 * as a different location. The id is not compared.
	 */
	public boolean isSameLocationAs(HomeGeofence to){
		if(this.data.getLongitude()!=to.getLongitude())
			return false;
		if(this.data.getLatitude()!=to.getLatitude())
			return false;
		if(this.data.getRadius()!=to.getRadius())
			return false;
		
		return true;
	}
	
	public void buildGeofence(){
		FileLogger.log("Home", "UPDATING_GEOFENCE");
		
		// setCircularRegion takes latitude before longitude, which is the reverse of
		// GeofenceData's constructor.
		this.geofence = new Geofence.Builder()
			.setRequestId(this.data.getId())
			.setCircularRegion(this.data.getLatitude(), this.data.getLongitude(), this.data.getRadius())
			.setExpirationDuration(Geofence.NEVER_EXPIRE)
			.setLoiteringDelay(5000)
			.setTransitionTypes(
					Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
			.build();
	}
}
