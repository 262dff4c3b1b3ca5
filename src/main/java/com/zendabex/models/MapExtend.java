/*
 * Holds the four edges of a Google Maps LatLngBounds and formats them as text for a URL.
 */
package com.zendabex.models;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

public class MapExtend {
	
	
	public double north, east, south, west;
	
	public MapExtend(LatLngBounds latLngBounds){
		this.north = latLngBounds.northeast.latitude;
		this.east = latLngBounds.northeast.longitude;
		this.south = latLngBounds.southwest.latitude;
		this.west = latLngBounds.southwest.longitude;
	}
	
	/**
	 * Gives south,west,north,east with ten decimals each; Locale.US keeps the decimal point a dot,
	 * so a south of 55.5 prints as 55.5000000000.
	 */
	public String toUrlValue(){
		return String.format(Locale.US, "%.10f", this.south)+","+
			   String.format(Locale.US, "%.10f", this.west)+","+
		       String.format(Locale.US, "%.10f", this.north)+","+
		       String.format(Locale.US, "%.10f", this.east);
	}

}
