/*
 * Serializes and deserializes objects with Gson, choosing between two shared builders by target
 * type: MPLocation and ArrayList<MPLocation> use a builder that handles Map with
 * ObjectMapSerializer, and every other type uses a plain one. Failures are logged, not thrown.
 */
package com.zendabex.util;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.zendabex.debug.dbglog;
import com.zendabex.models.MPLocation;
import com.zendabex.models.ObjectMapSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class JsonUtil {
	/**
	 * Name of the ArrayList<MPLocation> type, compared case-insensitively with typeOfSrc's name to
	 * route lists of locations.
	 */
	String locationTypeName = new TypeToken<ArrayList<MPLocation>>() {
	}.getType().toString();

	private static GsonBuilder gsonb = null;
	private static GsonBuilder gsonbLocation = null;
	/**
	 * Running total of milliseconds spent in deserialize, summed across all instances.
	 */
	private static long delta_ms = 0;

	/* create a new Gson for each invocation */
	public <T> T deserialize(String data, Type typeOfSrc) {
		// Stays null when data or type is null or Gson fails.
		T obj = null;

		long time = System.currentTimeMillis();

		if (data != null && typeOfSrc != null) {
			try {
				// Both builders are created together on the first call of either method, so
				// checking gsonb alone covers gsonbLocation.
				if (gsonb == null) {
					gsonb = new GsonBuilder();

					gsonbLocation = new GsonBuilder();
					gsonbLocation.registerTypeAdapter(Map.class, new ObjectMapSerializer());
				}

				if (typeOfSrc == MPLocation.class
						|| typeOfSrc.toString().equalsIgnoreCase(locationTypeName)) {
					obj = gsonbLocation.create().fromJson(data, typeOfSrc);

				} else {
					obj = gsonb.create().fromJson(data, typeOfSrc);
				}
			} catch (Exception e) {
				dbglog.Log("Unable to deserialize string to type " + typeOfSrc.toString());
			}
		}

		delta_ms += (System.currentTimeMillis() - time);
		return obj;
	}

	public String toJson(Object src, Type typeOfSrc) {
		// Stays empty when src or type is null or Gson fails.
		String jsonString = "";

		if (src != null && typeOfSrc != null) {

			try {
				if (gsonb == null) {
					gsonb = new GsonBuilder();

					gsonbLocation = new GsonBuilder();
					gsonbLocation.registerTypeAdapter(Map.class, new ObjectMapSerializer());
				}

				if (typeOfSrc == MPLocation.class
						|| typeOfSrc.toString().equalsIgnoreCase(locationTypeName)) {
					jsonString = gsonbLocation.create().toJson(src, typeOfSrc);

				} else {
					jsonString = gsonb.create().toJson(src, typeOfSrc);
				}
			} catch (Exception e) {
				dbglog.Log("Unable to serialize object to type " + typeOfSrc.toString());
			}
		}

		return jsonString;
	}
}
