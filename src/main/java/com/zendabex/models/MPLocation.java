/*
 * Models one map location as a GeoJSON-style feature whose name, type, room id and floor live in a
 * string-keyed property map, with a Point as its geometry and an optional Google Maps marker. The
 * floor is kept twice, as the "floor" property and as the point's z value; setFloorIndex, setPoint
 * and getGeometry keep the two in step. updateView uses the categories, the floor and the display
 * rule's zoom test to decide whether to show the marker, creating it on demand and drawing either
 * a label bitmap or an icon. Equality and hashing use only the id.
 */
package com.zendabex.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.internal.LinkedTreeMap;
import com.zendabex.debug.dbglog;
import com.zendabex.util.BitmapLabel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPLocation implements Location {
	
	private String id;
	private String type = "Feature";
	private Point geometry = new Point();
	/**
	 * Starts empty; updateView checks it for the building categories, which show on any floor and
	 * at any zoom.
	 */
	private String categories[];
	/**
	 * Created on demand by updateView or set through setMarker; every method that touches it
	 * checks for null first.
	 */
	private Marker marker;
	private Map<String, Object> properties;
	/**
	 * Mirrors the last show, hide or setVisible call, even when no marker exists yet.
	 */
	private boolean visible;
	private LocationDisplayRule displayRule;

	
	/**
	 * Writes floor "0" into the properties and z 0 into the default point, so a fresh location
	 * starts as the three-value point [0, 0, 0] on floor 0.
	 */
	public MPLocation(){
		properties = new HashMap<String,Object>();
		this.setFloorIndex(0);
		categories = new String[0];
	}
	
	public MPLocation(String id){
		this();
		this.id = id;
	}
	
	/**
	 * When the point has no z, the "floor" property stays "0" and the point keeps two values until
	 * getGeometry gives it z 0 from that property.
	 */
	public MPLocation(Point point, String buildingName){
		this();
		this.setName(buildingName);
		if(!Double.isNaN(point.z()))
			this.setFloorIndex((int) Math.round(point.z()));
		// Assigned after setFloorIndex, which wrote z into the default point; the given point
		// object is stored as is.
		geometry = point;
	}
	
	/**
	 * Only id, name, point, type and properties are taken over; categories, marker and display
	 * rule start fresh.
	 */
	public MPLocation(Location receiver){
		this();
		this.id = receiver.getId();
		this.setName(receiver.getName());
		this.setPoint(receiver.getPoint());
		this.setType(receiver.getType());
		// Replaces the map that setName, setType and setPoint wrote into above, so from here on
		// name, type and floor are read from the receiver's map.
		properties = receiver.getProperties();
	}
	
	/**
	 * Writes the floor both as a string property and as the point's z, so getFloorIndex and
	 * getGeometry agree.
	 */
	private void setFloorIndex(int floorIndex){
		getProperties().put("floor", Integer.toString(floorIndex));
		this.getPoint().setZ(floorIndex);
	}
	
	@Override
	public void updateView(GoogleMap map){
		this.updateView(map, this.getFloorIndex());
	}
	/**
	 * Shows the marker if the location is in a building category, or if floorIndex matches its own
	 * floor and the display rule shows at the camera's zoom; otherwise it hides it. With no
	 * display rule, a building still gets a default marker, which is shown.
	 */
	@Override
	public void updateView(GoogleMap map, int floorIndex){
		
		CameraPosition pos = map.getCameraPosition();
		
		
		
		if(Arrays.asList(this.categories).contains("Bygning") || Arrays.asList(this.categories).contains("Building") ||
		(floorIndex == this.getFloorIndex() && displayRule != null && displayRule.show(pos.zoom) )){
			// Added hidden, and revealed only by show() at the end, once its icon is set.
			if(marker == null)
				marker = map.addMarker(new MarkerOptions().title(getName()).position(getGLatLng()).visible(false));
				
			marker.setAnchor(.5f, .5f);
			
			//check if label or icon is enabled
			Bitmap bmp = null;
			if(displayRule != null && displayRule.isShowLabel()){
				//Show label
				String label = displayRule.getLabelContent(this);
				if(label == null) label = "";
				String name = this.getName();
				String roomId = this.getRoomId();
				if(name == null) name = "";
				// Replaces {{name}} or {{Name}} with the name, and {{roomId}} in any r/i case
				// variant with the room id; null values become empty text first, so replaceAll
				// never gets null.
				label = label.replaceAll("\\{\\{[nN]ame\\}\\}", name);
				if(roomId==null) roomId="";
				label = label.replaceAll("\\{\\{[rR]oom[iI]d\\}\\}", roomId);
				
				bmp = BitmapLabel.drawLabel(label,displayRule.getIcon());
				
				// An empty label draws no bitmap, and the marker keeps its default anchor.
				if(bmp != null){
					//calculate orientation of icon
					double totalWidth = bmp.getWidth();
					Bitmap icon = displayRule.getIcon();
					double iconWidth = icon == null ? 0.0 : icon.getWidth();
					// Puts the anchor at the icon's centre as a fraction of the whole label width:
					// (iconWidth/2)/(totalWidth/100)/100 = iconWidth/(2*totalWidth). A 20 px icon
					// in a 100 px label gives 10/1/100 = 0.1; with no icon the value is 0, the
					// left edge.
					float xpercentage = (float)(((iconWidth/2.0))/(totalWidth/100.0))/100.0f;
					//Set the orientation of the icon
					marker.setAnchor(xpercentage,.5f);
					marker.setInfoWindowAnchor(0f, 0f);
				}
			}else if(displayRule != null){
				//only show icon
                if(displayRule.getIconResourceId() > Integer.MIN_VALUE) {
                    // An id above Integer.MIN_VALUE counts as a set resource and takes priority
                    // over the rule's bitmap.
                    marker.setIcon(BitmapDescriptorFactory.fromResource(displayRule.getIconResourceId()));
                }else{
                    bmp = displayRule.getIcon();
                }
			}
            // A failure to build or set the descriptor is logged, and the marker keeps its
            // previous icon.
            if(bmp != null){
                try{
                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(bmp);
                    marker.setIcon(bitmapDescriptor);
                }catch(Exception ex){
                    dbglog.Log("Warning: Failed to set icon: "+ex.getMessage());
                }
            }

			
			show();
		}else hide();
		
	}
	
	/**
	 * Prefers the "floor" property; when that is missing or not an integer, falls back to the
	 * rounded z. A point without z gives NaN, which Math.round turns into 0.
	 */
	@Override
	public int getFloorIndex() {
		int _floor;
		if(getStringProperty("floor") != null){
			try {_floor = Integer.parseInt(getStringProperty("floor"));
			}catch(Exception e){
				_floor = (int) Math.round(getPoint().z());
			}
		}else _floor = (int) Math.round(getPoint().z());
		
		return _floor;
	}
	
	@Override
	public void setDisplayRule(LocationDisplayRule displayRule){
		this.displayRule = displayRule;
	}
	
	
	@Override
	public LatLng getGLatLng() {
		return geometry.getGLatLng();
	}
	

	@Override
	public String getName() {
		return getStringProperty("name");
	}
	
	@Override
	public String getRoomId() {
		return getStringProperty("roomId");
	}
	
	@Override
	public String getId() {
		return id;
	}
	
	@Override
	public String[] getCategories() {
		return this.categories;
	}
	@Override
	public void setCategories(String[] categories) {
		this.categories = categories; 
	}
	
	@Override
	public Marker getMarker(){
		return marker;
	}
	@Override
	public void setMarker(Marker marker){
		this.marker = marker;
	}
	@Override
	public void show(){
		if(marker!= null)
			marker.setVisible(true);
		visible = true;
	}
	@Override
	public void hide(){
		if(marker != null)
			marker.setVisible(false);
		visible = false;
	}
	@Override
	public void setLatLng(LatLng latLng) {
		geometry.setGLatLng(latLng);
		if(marker != null){
			marker.setPosition(latLng);
		}
	}
	@Override
	public boolean isVisible() {
		return visible;
	}
	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
		if(marker!= null){
			marker.setVisible(visible);
		}
	}
	/**
	 * True only for a present, non-null value whose text is not empty, whereas getStringProperty
	 * still returns such empty text.
	 */
	@Override
	public boolean has(String key){
		return (properties.containsKey(key) && properties.get(key) != null && !properties.get(key).toString().equals(""));
	}
	@Override
	public String getStringProperty(String key){
		return (properties.containsKey(key) && properties.get(key) != null) ? properties.get(key).toString() : null;
	}
	@Override
	public String getType() {
		return getStringProperty("type");
	}

	@Override
	public void setType(String type) {
		if(properties == null)
			properties = new HashMap<String,Object>();
		properties.put("type", type);
	}
	
	@Override
	public Map<String, Object> getProperties() {
		if(properties == null)
			properties = new HashMap<String,Object>();
		return properties;
	}
	
	@Override
	public Geometry getGeometry() {
		// While the point has only two values, each read fills its z from the "floor" property; an
		// unparseable floor is logged and the point stays two-dimensional.
		if(geometry.getCoordinates().length < 3){
			try {
				String value = getStringProperty("floor");
				if(value != null && value.length() > 0)
					geometry.setZ(Integer.parseInt(value));
			}catch(Exception e){
				dbglog.Log("Exception: "+e.toString());
			}
		}
		return geometry;
	}
	@Override
	public Point getPoint(){
		// The geometry field is declared as Point, so this cast cannot fail.
		return (Point)getGeometry();
	}
	@Override
	public void setPoint(Point point) {
		// A point without z leaves the existing "floor" property in place, and getGeometry later
		// copies that floor into the new point's z.
		if(!Double.isNaN(point.z()))
			this.setFloorIndex((int) Math.round(point.z()));
		geometry = point;
		if(marker != null){
			marker.setPosition(point.getGLatLng());
		}
	}
	@Override
	public void setName(String name) {
		this.getProperties().put("name", name);
		if(marker != null)
			marker.setTitle(name);
	}
	
	@Override
	public Object getProperty(String key){
		return properties.get(key);
	}
	@Override
	public void setProperty(String key, Object value){
		properties.put(key,value);
	}
	
	public void setCategory(String categoryName){
		this.categories = new String[]{categoryName};
	}
	
	@Override
	public LocationDisplayRule getDisplayRule(){
		return displayRule;
	}
	/**
	 * Equality is by id only, and two null ids count as equal. A non-Location argument gives false.
	 */
	@Override
	public boolean equals(Object receiver){
		if(!(receiver instanceof Location))
			return false;
		String otherId = ((Location)receiver).getId();
		return otherId == null ? this.getId() == null : otherId.equals(this.getId());
	}
	
	@Override
	public int hashCode(){
		// Hashes the id alone, so it agrees with equals; a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}
	
	/**
	 * Exact, case-sensitive match; a null category array gives false.
	 */
	public boolean isOfCategory(String categoryName) {
		boolean result = false;
		if(categories != null)
			for(String cat : categories)
				if(cat.equals(categoryName))
					return true;
		return result;
	}
	
	@Override
	public List<LocationProperty> getLocationProperyList(){
		// One entry per property key, in the map's iteration order, with the key as contentType.
		List<LocationProperty> list = new ArrayList<LocationProperty>();
		if(properties != null)
			for(String key : properties.keySet()){
				LocationProperty prop = new LocationProperty();
				prop.contentType = key;
				prop.content = properties.get(key);
				list.add(prop);
			}
		return list;
	}

	/**
	 * Reads the "fields" property in one of two shapes, chosen by runtime class name. One is a
	 * HashMap of DataField, as ObjectMapSerializer builds it. The other is a Gson LinkedTreeMap
	 * whose entries hold "text", "value" and "type", which become a new DataField. A missing key
	 * or any other shape gives null, and a failure is logged and also gives null.
	 */
	@Override
	public DataField getField(String key) {
		DataField result = null;
		if(getProperties() != null && getProperties().containsKey("fields")){
			try {
				Object fieldObj = getProperties().get("fields");
				String typename = fieldObj.getClass().getName();
				if(typename.contains("HashMap")){
					Map<String,DataField> fields = (HashMap)fieldObj;
					if(fields.containsKey(key))
						result = fields.get(key);
				}else if(typename.contains("LinkedTreeMap")){
					LinkedTreeMap<String,LinkedTreeMap> fields = (LinkedTreeMap)fieldObj;
					if(fields.containsKey(key)){
						LinkedTreeMap<String,String> fieldList = fields.get(key);
						result = new DataField(fieldList.get("text"),fieldList.get("value"),fieldList.get("type"));
					}
				}
				
				
			}catch(Exception ex){
				dbglog.Log("Failed to parse fields");
			}
		}
		return result;
	}

}
