/*
 * Contract through which a map control asks its host to show locations, plan a timed route between
 * two locations, register category listeners and supply locations.
 */
package com.zendabex.mapcontrol;

import com.zendabex.models.Location;
import com.zendabex.ui.OnCategorySelectedListener;

import java.util.Calendar;
import java.util.List;

public interface MapControlDelegate {
    public void onMapRequest(List<Location> locations);
    public void onRoutingRequest(Location startLocation, Location endLocation, String type, String[] labels, Calendar start, Calendar end);
    public void addCategoryListener(OnCategorySelectedListener categorySelectedListener);
    public List<Location> passLocations();
}
