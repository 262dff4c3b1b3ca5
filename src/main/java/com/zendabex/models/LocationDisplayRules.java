/*
 * Ordered list of display rules that resolves a location type to a rule, falling back to the
 * shared DEFAULT_DISPLAY_RULE, and lists the type names visible at a zoom level.
 */
package com.zendabex.models;

import com.zendabex.mapssdk.R;

import java.util.ArrayList;
import java.util.List;

public class LocationDisplayRules extends ArrayList<LocationDisplayRule>{
	private static final long serialVersionUID = 1L;
	public static LocationDisplayRule DEFAULT_DISPLAY_RULE = new LocationDisplayRule("default", R.drawable.dot_black, 19f, true);
	public static LocationDisplayRule POS_DISPLAY_RULE = new LocationDisplayRule("my-location", R.drawable.ic_maps_indicator_current_position, 0f, false);

	public LocationDisplayRule firstOccur(String propertyType){
		LocationDisplayRule rule = null;
		for (int i=0;i<this.size();i++){
			// A rule with a null name matches any type, so it shadows the named rules after it: in
			// [unnamed, "cafe"], a lookup for "cafe" returns the unnamed rule.
			if (this.get(i).getRuleName() == null || this.get(i).getRuleName().equalsIgnoreCase(propertyType)){
				rule = this.get(i);
				break;
			}
		}
		return rule;
	}
	
	public LocationDisplayRule getRule(String propertyType){
		LocationDisplayRule rule = firstOccur(propertyType);
		
		if(rule == null){
			rule = DEFAULT_DISPLAY_RULE;
		}
		
		return rule;
	}
	
	public List<String> getTypesAtZoomLevel(float z) {
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < this.size(); i++) {
			// Unnamed rules are skipped; names come out in list order, duplicates kept.
			if(this.get(i).getRuleName() != null && (this.get(i).show(z))) {
				types.add(this.get(i).getRuleName());
			}
		}
		return types;
	}
}
