package com.zendabex.models;

/**
 * A site, known by name; its app data is loaded by that name.
 */
public class Site {
	private String name;

	public Site(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
