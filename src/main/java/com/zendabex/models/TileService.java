/*
 * Identifies a tile service by id and an int type, with constants INDOOR = 1 and OUTDOOR = 0 for
 * its values.
 */
package com.zendabex.models;

public class TileService {
	
	private String id;
	private int type;
	
	public static int INDOOR = 1;
	public static int OUTDOOR = 0;
	
	public String getId() {
		return id;
	}
	
	public int getType() {
		return type;
	}
}
