/*
 * Names the property type keys as string constants. URL and BOOKING_INFO hold "website" and
 * "booking", so compare against the values, not the constant names.
 */
package com.zendabex.models;

public class LocationPropertyType {
	public static final String DESCRIPTION = "description";
	public static final String IMAGE = "image";
	public static final String PHONE = "phone";
	public static final String EMAIL = "email";
	public static final String CONTACT = "contact";
	public static final String OPENING_HOURS = "openingHours";
	public static final String URL = "website";
	public static final String DISTANCE = "distance";
	public static final String EVENT_START = "eventStart";
	public static final String EVENT_END = "eventEnd";
	public static final String BOOKING_INFO = "booking";
	public static final String VIDEO = "video";
}
