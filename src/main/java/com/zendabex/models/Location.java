/*
 * Declares what the map layer needs from a location: display rule, identity, name, floor, marker
 * and position, visibility, categories, a key/value property store and geometry. It extends
 * Feature and redeclares getProperties, getGeometry and getType from it.
 */
package com.zendabex.models;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Map;

public interface Location extends Feature {

	public void setDisplayRule(LocationDisplayRule rule);

	public LocationDisplayRule getDisplayRule();

	public String getId();
	
	public String getStringProperty(String propertyName);

	/**
	 * LocationSearchCondition matches against this name, and LocationDisplayRule.getLabelContent
	 * returns it as the label.
	 */
	public String getName();

	public void setName(String name);
	
	public int getFloorIndex();
	
	public void updateView(GoogleMap map);
	public void updateView(GoogleMap map, int zlevel);

	public void setMarker(Marker marker);

	public Marker getMarker();

	public LatLng getGLatLng();
	
	public void setLatLng(LatLng latlng);

	public boolean isVisible();

	public void setVisible(boolean visible);
	
	public String getRoomId();

	public void show();
	public void hide();

	DataField getField(String field);

	boolean has(String field);

	String[] getCategories();

	void setCategories(String[] categories);

	void setProperty(String key, Object value);

	Object getProperty(String key);

	@Override
	Map<String, Object> getProperties();

	List<LocationProperty> getLocationProperyList();

	Point getPoint();

	void setPoint(Point point);

	@Override
	Geometry getGeometry();

	@Override
	String getType();

	void setType(String type);
}
