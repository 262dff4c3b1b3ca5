/*
 * Pairs a content type name with an untyped content value.
 */
package com.zendabex.models;

public class LocationProperty {
	public String contentType;
	public Object content;
}
