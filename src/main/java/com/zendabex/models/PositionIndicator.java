/*
 * A location used as the user's position marker, with a translucent circle around it whose radius
 * follows the probability value. The marker and circle exist only after addToMap; before that,
 * setPosition, setProbability, show and hide change only the stored values. Moving the position
 * writes new coordinates into the existing geometry point and moves the marker and circle with it,
 * either at once or through GeoAnimator.
 */
package com.zendabex.models;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zendabex.util.GeoAnimator;

public class PositionIndicator extends MPLocation {

	private Circle probabilityCircle;
	/**
	 * Used as the circle radius in meters, never below 0.
	 */
	private double probability;
	private static double MAX_PROBABILITY_RADIUS = 10.0;
	public double getProbability() {
		return probability;
	}
	public void setProbability(double probability) {
		// Negative input is clamped to 0.
		this.probability = (probability < 0) ? 0 : probability;
		if(probabilityCircle != null)
			probabilityCircle.setRadius(this.probability);
	}
	
	public void setPosition(Point position){
		Point point = (Point)getGeometry();
		// Gives the new coordinates to the existing point object instead of storing position
		// itself; the "floor" property is left unchanged.
		point.setCoordinates(position.getCoordinates());
		if(getMarker() != null)
			getMarker().setPosition(position.getGLatLng());
		if(probabilityCircle != null)
			probabilityCircle.setCenter(position.getGLatLng());
	}
	
	public void animatePosition(Point position){
		Point point = (Point)getGeometry();
		point.setCoordinates(position.getCoordinates());
		// The marker moves through GeoAnimator with the argument 500, while the circle's centre is
		// set at once.
		if(getMarker() != null)			
			GeoAnimator.doAnimation(getMarker(),position.getGLatLng(), 500);
		if(probabilityCircle != null)
			probabilityCircle.setCenter(position.getGLatLng());
	}
	
	public void addToMap(GoogleMap map, LocationDisplayRules displayRules){
		// Each call adds a new marker and replaces the reference to any earlier one.
		setMarker( map.addMarker(new MarkerOptions().position(this.getGLatLng())) );
		// The rule is looked up by this location's type; with no rule the marker keeps the default
		// icon and no circle is drawn.
		LocationDisplayRule rule = displayRules.getRule(getType());
		if(rule != null){
			//Customize position marker
			if(rule.getIconResourceId() > Integer.MIN_VALUE){
				getMarker().setIcon(BitmapDescriptorFactory.fromResource(rule.getIconResourceId()));
			}else{
				Bitmap icon = rule.getIcon();
                if(icon != null) {
                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(icon));
                    // Only square icons are centred on the position; others keep the marker's
                    // default anchor.
                    if(icon.getHeight() == icon.getWidth()) getMarker().setAnchor(0.5f, 0.5f);
                }
			}
            getMarker().setVisible(true);

			//Create Circle
			if(probabilityCircle == null){
				// Built once and kept by later addToMap calls; alpha 70 of 255 makes a faint white
				// disc, and zIndex 99 draws it above overlays with a lower zIndex.
				CircleOptions prCircleOptions = new CircleOptions().center(this.getGLatLng())
					.radius(probability).fillColor(Color.argb(70, 255, 255, 255)).zIndex(99f).strokeWidth(0);
				probabilityCircle = map.addCircle(prCircleOptions);
			}
		}
	}
	
	@Override
	public Point getPoint() {
		return (Point)getGeometry();
	}

	@Override
	public void hide(){
		super.hide();
		if(probabilityCircle != null)
			probabilityCircle.setVisible(false);
	}
	
	@Override
	public void show(){
		super.show();
		if(probabilityCircle != null)
			probabilityCircle.setVisible(true);
	}
}
