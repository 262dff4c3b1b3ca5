/*
 * Holds a key and secret pair, readable through getters only.
 */
package com.zendabex.models;

public class Token {
	private String secret;
	private String key;
	
	public String getSecret() {
		return secret;
	}
	public String getKey() {
		return key;
	}

}
