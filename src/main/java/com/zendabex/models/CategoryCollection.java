/*
 * Looks up category values by key in a wrapped list, matching keys case-insensitively and taking
 * the first match.
 */
package com.zendabex.models;

import java.util.List;

public class CategoryCollection {

	private List<Category> categories;
	public List<Category> getCategories() {
		return categories;
	}

	public CategoryCollection(List<Category> categories) {
		this.categories = categories;
	}
	
	public String getValue(String key) {
		String value = null;
		int index = getCategoryIndex(key); 

		if (index >= 0)
			value = categories.get(index).getValue();
		
		return value;
	}
	
	/**
	 * Returns -1 when the list is null or no key matches; getValue turns that into a null value.
	 */
	public int getCategoryIndex(String key) {
		int index = -1;
		if (categories != null) {
			for (int i = 0; i < categories.size(); i++) {
				if (categories.get(i).getKey().equalsIgnoreCase(key)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}
}
