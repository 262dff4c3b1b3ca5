/*
 * A GeoJSON point whose coordinates array holds longitude first, then latitude, then an optional z
 * used as the floor. Constructors take values in latitude, longitude order and swap them; lat(),
 * lng() and z() read them back, with z() giving NaN when only two values are stored. It also gives
 * the great-circle distance and bearing between points and converts to Google's LatLng and to a
 * RouteVertex.
 */
package com.zendabex.models;

import com.google.android.gms.maps.model.LatLng;
import com.zendabex.routing.RouteVertex;

import java.util.Arrays;

public class Point extends Geometry {


    public Point(){
        type = "Point";
        // A default point is [0, 0] with no z.
        this.coordinates = new double[2];
    }

    public Point(double[] coordinates) {
        this.type = "Point";
        // Stores the given array itself, so it must already be in [lng, lat] or [lng, lat, z]
        // order.
        this.coordinates = coordinates;
    }

    public Point(double latitude, double longitude) {
        this.type = "Point";
        this.createCoordinates(latitude, longitude);
    }

    public Point(double latitude, double longitude, double z) {
        this.type = "Point";
        this.createCoordinates(latitude, longitude, z);
    }

    public Point(String latitude, String longitude, String z) {
        this.type = "Point";
        // The asserts run only with assertions enabled; otherwise a null string fails in
        // Double.parseDouble.
        assert (latitude != null);
        assert (longitude != null);
        assert (z != null);
        this.createCoordinates(Double.parseDouble(latitude), Double.parseDouble(longitude), Double.parseDouble(z));
    }

    public Point(Point point) {
        this.type = "Point";
        // A source without z yields a copy with three values whose z is NaN.
        this.createCoordinates(point.lat(), point.lng(), point.z());
    }

    public Point(String position) {
        this.type = "Point";
        assert (position != null);

        // Expects "lat,lng" or "lat,lng,z"; for example "55.6,12.5,2" becomes coordinates [12.5,
        // 55.6, 2.0]. Any values after the third are ignored.
        String[] elementArray = position.split(",");
        assert (elementArray.length > 1);
        if (elementArray.length > 2) {
            this.createCoordinates(Double.parseDouble(elementArray[0]), Double.parseDouble(elementArray[1]), Double.parseDouble(elementArray[2]));
        } else
            this.createCoordinates(Double.parseDouble(elementArray[0]), Double.parseDouble(elementArray[1]));
    }

    private void createCoordinates(double latitude, double longitude) {
        this.coordinates = new double[]{longitude, latitude}; //geoJson: Longitude before latitude
    }

    private void createCoordinates(double latitude, double longitude, double z) {
        this.coordinates = new double[]{longitude, latitude, z}; //geoJson: Longitude before latitude
    }

    /*  GETTERS */
    public LatLng getGLatLng() {
        return new LatLng(this.coordinates[1], this.coordinates[0]); // coordinates = [lng, lat]
    }
    
    /*  SETTERS */
    public void setGLatLng(LatLng position) {
    	// Creates a two-value array if none exists; an existing z is kept.
    	if(coordinates == null) coordinates = new double[2];
    	coordinates[1] = position.latitude;
    	coordinates[0] = position.longitude;
    }
    

    public double lat() {
        return this.coordinates[1];
    }

    public double lng() {
        return this.coordinates[0];
    }

    // Fetches floor
    public double z() {
        // NaN marks a missing z; callers test for it with Double.isNaN, since NaN never equals
        // itself.
        return (this.coordinates.length > 2) ? this.coordinates[2] : Double.NaN;
    }

    /*  HELPER FUNCTIONS    */
    public static double getRad(double angle) {
        return angle * (Math.PI / 180);
    }


    public double distanceTo(Point dest) {
        // Haversine formula on a sphere of radius 6,371,000 m, so the result is in meters and
        // ignores z.
        double R = 6371000; // radius of earth in meters 
        double dLat = getRad((dest.lat() - this.lat()));
        double dLng = getRad((dest.lng() - this.lng()));

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(getRad(this.lat())) * Math.cos(getRad(dest.lat()))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }


    /**
     * Initial compass bearing from this point to dest in degrees, measured clockwise from north.
     */
    public double angleBetween(Point dest) {
        double lat1 = getRad(this.lat());
        double lat2 = getRad(dest.lat());
        double dLng = getRad(dest.lng() - this.lng());

        double lat = Math.sin(dLng) * Math.cos(lat2);
        double lng = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2)
                * Math.cos(dLng);

        double bearing = Math.atan2(lat, lng);

        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps that to 0 to
        // 360, so -90 becomes 270.
        return (bearing * (180 /(Math.PI)) + 360) % 360;
    }
    
    public void setLat(double lat){
    	this.coordinates[1] = lat;
    }
    public void setLng(double lng){
    	this.coordinates[0] = lng;
    }
    public void setZ(double z){
    	// Grows a two-value array to three with Arrays.copyOf before writing z, keeping lat and
    	// lng.
    	if(this.coordinates.length < 3)
    		this.coordinates = Arrays.copyOf(coordinates, 3);
    	this.coordinates[2] = z;
    }
    
    
    /**
     * Creates a RouteVertex from this Point object
     *
     * @return The Point as a RouteVertex
     */
    public RouteVertex getRouteVertex() {
        RouteVertex resultPoint = new RouteVertex(this.lat(), this.lng(), this.z());
        return resultPoint;
    }
    
    /**
     * Compares two points with each other.
     *
     * @param otherPoint the point to compare with
     * @return true if both contains the same data
     */
    public boolean equals(Point otherPoint) {
        // Exact double comparison of lat, lng and z. Two missing z values (NaN) count as equal.
        return (this.lat() == otherPoint.lat() && this.lng() == otherPoint.lng()
                && (this.z() == otherPoint.z() || (Double.isNaN(this.z()) && Double.isNaN(otherPoint.z()))));
    }
    
    
    public String toString(){
    	// Omits z, so points on different floors print the same.
    	return this.lat()+","+this.lng();
    }

	public int getZIndex() {
		// A missing z (NaN) rounds to 0.
		return (int)Math.round(this.z());
	}
	

}
