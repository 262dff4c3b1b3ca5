/*
 * Holds a solution's settings: id, customer, name, languages and its POI types, each carrying a
 * display rule. getDisplayRule builds a lookup from type name to display rule on first use and
 * answers from it afterward, returning null for a null or unknown name.
 */
package com.zendabex.models;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Solution {

	private String id;
	private String customerId;
	private String name;
	private String defaultLanguage;
	private List<String> availableLanguages;
	private List<POIType> types;
    private HashMap<String,DisplayRule> displayrules;
    /**
     * Static and fair, so one lock is shared by all instances and guards the one-time building of
     * the lookup.
     */
    private static final Lock mutex = new ReentrantLock(true);
	
	public String getId(){
		return id;
	}
	
	public String getCustomerId(){
		return customerId;
	}
	
	public String getName(){
		return name;
	}

	
	public String getDefaultLanguage(){
		return defaultLanguage;
	}
	
	public List<String> getAvailableLanguages(){
		return availableLanguages;
	}
	public List<POIType> getTypes() {
		return types;
	}
	
	public DisplayRule getDisplayRule(String typeName){
		DisplayRule rule = null;
		if(typeName != null){

            mutex.lock();
			// Built once from types; when two types share a name, the later one wins. With no
			// types the lookup stays null and every call returns null.
			if(displayrules == null && types != null){
				displayrules = new HashMap<String,DisplayRule>();
				for(POIType type : types)
					displayrules.put(type.name, type.displayRule);
			}
            mutex.unlock();

			if(displayrules != null)
				if(displayrules.containsKey(typeName))
					rule = displayrules.get(typeName);
		}
		return rule;
	}
	
	
	
}
