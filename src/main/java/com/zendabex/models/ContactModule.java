package com.zendabex.models;

import java.util.HashMap;

/**
 * A location's contact details by kind, e.g. "phone" or "email". A concrete map type lets Gson read
 * it from a class token without a TypeToken.
 */
public class ContactModule extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
