/*
 * Holds a geofence's id, longitude, latitude and radius, and lets them travel through an Android
 * Parcel. writeToParcel writes the four values in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.valvivo.geolocation.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeofenceData implements Parcelable {
	private String id;
	private double longitude;
	private double latitude;
	private float radius;

	public GeofenceData(String id, double longitude, double latitude, float radius) {
		this.id = id;

		// setLocation never touches the id, so only a constructor sets it.
		setLocation(longitude, latitude, radius);
	}

	public String getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}
	
	public void setLocation(double longitude, double latitude, float radius){
		this.longitude = longitude;
		this.latitude = latitude;
		this.radius = radius;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		parcel.writeString(this.id);
		parcel.writeDouble(this.longitude);
		parcel.writeDouble(this.latitude);
		parcel.writeFloat(this.radius);
	}

	public static final Parcelable.Creator<GeofenceData> CREATOR = new Creator<GeofenceData>() {

		@Override
		public GeofenceData createFromParcel(Parcel source) {
			return new GeofenceData(source);
		}

		@Override
		public GeofenceData[] newArray(int size) {
			return new GeofenceData[size];
		}

	};

	/**
	 * Reads the fields in the order writeToParcel wrote them.
	 */
	public GeofenceData(Parcel source) {
		this.id = source.readString();
		this.longitude = source.readDouble();
		this.latitude = source.readDouble();
		this.radius = source.readFloat();
	}
}
