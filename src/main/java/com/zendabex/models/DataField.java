package com.zendabex.models;

/**
 * One entry of a location's "fields" property: a label text, its value and the value's type.
 */
public class DataField {
	private String text;
	private String value;
	private String type;

	public DataField(String text, String value, String type) {
		this.text = text;
		this.value = value;
		this.type = type;
	}
}
