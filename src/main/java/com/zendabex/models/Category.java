/*
 * Pairs a category key with its display value and compares values loosely: case is ignored and
 * spaces count as hyphens, so "Meeting Room" equals "meeting-room".
 */
package com.zendabex.models;

public class Category {

	private String key;
	private String value;
	
	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
	
	public Category(String key, String name) {
		this.key = key;
		this.value = name;
	}
	
	/**
	 * Compares against the other category's value, not its key.
	 */
	public boolean isEqualTo(Category category) {
		return isEqualTo(category.getValue());
	}
	
	public boolean isEqualTo(String name) {
		if (name == null || value == null)
			return false;
		
		name = name.toLowerCase().replace(" ", "-");
		return name.equalsIgnoreCase(value.toLowerCase().replace(" ", "-"));
	}
}
