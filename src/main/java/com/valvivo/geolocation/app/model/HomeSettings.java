/*
 * Plain mutable holder for a home's radius, coordinates and enabled flag; it starts at zero
 * location with enabled set to true.
 */
package com.valvivo.geolocation.app.model;

public class HomeSettings {
	public float radius;
	public double latitude;
	public double longitude;
	public boolean enabled;
	
	public HomeSettings(){
		this.radius = 0;
		this.latitude = 0;
		this.longitude = 0;
		this.enabled = true;
	}
}
