/*
 * Builds location-service URLs from a solution id, a language code and optional query filters,
 * fetches them with UrlLoader and turns the JSON into Location objects for the listener set
 * through setOnLocationsReadyListener, which must be set before any asynchronous request or the
 * request is only logged. handleUrl first looks in two static caches shared by every instance and
 * keyed by the unencoded URL, one for single-location details and one for lists, and calls loadUrl
 * on a miss. loadUrl parses the response, stores eligible results in those caches under a shared
 * lock and answers the listener. List bodies go through a string-index parser first and fall back
 * to JsonUtil when any entry fails. getLocationsUsingQuery is a blocking path that uses neither
 * the caches nor the listener.
 */
package com.zendabex.data.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.zendabex.data.LocationQuery;
import com.zendabex.data.LocationsProvider;
import com.zendabex.data.OnLocationsReadyListener;
import com.zendabex.debug.dbglog;
import com.zendabex.models.DisplayRule;
import com.zendabex.models.Location;
import com.zendabex.models.LocationDisplayRule;
import com.zendabex.models.MPLocation;
import com.zendabex.models.MapExtend;
import com.zendabex.models.Point;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.ThreadUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;

import java.io.StringReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * MPLocationsAsyncLoader is responsible for providing the application with the
 * MPLocation objects needed (automatically invoked by the system).
 */
public class MPLocationsAsyncLoader implements LocationsProvider {

	/**
	 * Placeholders in braces are filled from a parameter map by URITemplate.generate; lr carries
	 * the language code, and the finished URL also serves as the cache key.
	 */
	private static String LOCATION_SERVICE_URL = "https://api.mapsindoors.com/{solutionId}/api/locations?lr={lang}";
	private static String LOCATION_SERVICE_FULL_URL = "https://api.mapsindoors.com/{solutionId}/api/locations/{venue}/{building}/{floor}?lr={lang}";
	private static String LOCATION_DETAILS_SERVICE_URL = "https://api.mapsindoors.com/{solutionId}/api/locations/details/{id}?lr={lang}";

	private OnLocationsReadyListener callback;
	private Context context;

	/**
	 * Details cache keyed by request URL; it is static, so every instance shares it, and the first
	 * constructor call creates it.
	 */
	private static HashMap<String, Location> locationCache;
	/**
	 * List cache with the same keying; handleUrl treats a stored null or empty list as a miss.
	 */
	private static HashMap<String, List<Location>> locationListCache;

	private JsonUtil jsonUtil = new JsonUtil();

	/**
	 * Creates the caches only when they do not exist yet, so a new loader keeps the entries stored
	 * by earlier ones.
	 */
	public MPLocationsAsyncLoader(Context context) {
		this.context = context;
		if (locationCache == null) {
			locationCache = new HashMap<String, Location>();
		}
		if (locationListCache == null) {
			locationListCache = new HashMap<String, List<Location>>();
		}
	}

	/**
	 * Fair lock taken around the cache writes in the loader callback.
	 */
	private static final Lock mutex = new ReentrantLock(true);

	@Override
	public void getLocationsAsync(String solutionId, Locale locale) {
		// A null extend means no bbox parameter, so the URL can be stored in the list cache.
		getLocationsWithinMapExtendAsync(null, solutionId, locale);
	}

	@Override
	public void getLocationsWithinMapExtendAsync(MapExtend mapExtend, String solutionId, Locale locale) {
		dbglog.Assert(solutionId != null, "solutionId should not be null");
		dbglog.Assert(locale != null, "locale should not be null");

		URITemplate t = new URITemplate(LOCATION_SERVICE_URL);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("solutionId", solutionId);
		// The language comes from the device configuration, not the locale argument, and anything
		// but Danish is sent as English: a device set to "de" gives lr=en.
		String langCode = context.getResources().getConfiguration().locale.getLanguage();
		if (!langCode.equals("da")) langCode = "en";
		param.put("lang", langCode);
		String url = t.generate(param);
		if (mapExtend != null) {
			// The bbox is appended after lr; loadUrl never stores URLs containing "bbox", so
			// extent queries always go to the network.
			url += "&bbox=" + mapExtend.toUrlValue();
		}
		handleUrl(url, false);
	};

	@Override
	public void getLocationsWithinMapExtendAsync(int floorIndex, float zoomLevel, MapExtend mapExtend, String solutionId, Locale locale) {

		LocationQuery locationQuery = new LocationQuery();
		locationQuery.solutionId = solutionId;
		locationQuery.floor = floorIndex;
		locationQuery.mapExtend = mapExtend;

		getLocationsUsingQueryAsync(locationQuery, locale);
	}

	@Override
	public void getLocationsUsingQueryAsync(LocationQuery locationQuery, Locale locale) {
		dbglog.Assert(locationQuery != null, "locationQuery should not be null");
		// A null query is only asserted; nothing is sent and the listener gets no answer.
		if (locationQuery != null) {
			dbglog.Assert(locale != null, "locale should not be null");
			dbglog.Assert(locationQuery.solutionId != null, "locationQuery.solutionId should contain a clientId but set to null");

			String url = generateUrl(locationQuery, locale);
			handleUrl(url, false);
		}
	}

	private void handleUrl(String url, boolean details) {

		dbglog.Assert(callback != null, "callback set to null. setOnLocationsReadyListener should be called with a listener first.");
		if (callback == null) {
			dbglog.Log("Warning: callback set to null. setOnLocationsReadyListener should be called with a listener first.");
		} else {
			// On a hit the listener is called synchronously within this call, and a cached details
			// location has its marker cleared before it is handed out again. Details requests read
			// only the details cache and list requests only the list cache, even for the same URL.
			if (locationCache.containsKey(url) && (details)) {
				Location l = locationCache.get(url);
				if (l != null) l.setMarker(null);
				callback.onLocationDetailsReady(l);
			} else if (locationListCache.containsKey(url) && !details) {
				List<Location> cachedLocations = locationListCache.get(url);
				if (cachedLocations != null && cachedLocations.size() > 0) {
					callback.onLocationsReady(cachedLocations);
				} else {
					loadUrl(url, details);
				}
			} else {
				loadUrl(url, details);
			}
		}
	}

	/**
	 * Returns null when the locale, query or query.solutionId is null; loadUrl then reports null to the
	 * listener. Integer.MIN_VALUE as floor, or a null building or venue, becomes "all". For
	 * example, floor 2 alone gives ".../locations/all/all/2?lr=<lang>&". The language here is
	 * taken from the locale argument as is.
	 */
	private String generateUrl(LocationQuery locationQuery, Locale locale) {

		dbglog.Assert(locale != null, "locale set to null");
		dbglog.Assert(locationQuery != null, "locationQuery set to null");
		String url = null;
		if (locale != null && locationQuery != null && locationQuery.solutionId != null) {
			URITemplate t = new URITemplate(LOCATION_SERVICE_FULL_URL);
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("solutionId", locationQuery.solutionId);
			param.put("lang", locale.getLanguage());
			if (locationQuery.floor > Integer.MIN_VALUE) {
				param.put("floor", Integer.toString(locationQuery.floor));
			} else {
				param.put("floor", "all");
			}
			if (locationQuery.building != null) {
				param.put("building", locationQuery.building);
			} else {
				param.put("building", "all");
			}
			if (locationQuery.venue != null) {
				param.put("venue", locationQuery.venue);
			} else {
				param.put("venue", "all");
			}
			url = t.generate(param);

			// The template ends with "?lr={lang}", so each further parameter is written as
			// "name=value&", leaving a trailing "&".
			url += "&";

			if (locationQuery.mapExtend != null) {
				url += "bbox=" + locationQuery.mapExtend.toUrlValue() + "&";
			}

			// Categories and types are joined by getStringList and sent without encoding; loadUrl
			// does not cache a URL containing "types".
			if (locationQuery.categories != null) {
				url += "categories=" + getStringList(locationQuery.categories) + "&";
			}

			if (locationQuery.types != null) {
				url += "types=" + getStringList(locationQuery.types) + "&";
			}

			if (locationQuery.max > 0) {
				url += "take=" + locationQuery.max + "&";
			}

			if (locationQuery.radius > 0) {
				url += "radius=" + locationQuery.radius + "&";
			}

			// Any order other than "relevance" gets a space and the sort order after it, as in
			// "orderBy=name <sortOrder>&"; loadUrl later turns the space into %20.
			if (locationQuery.orderBy != null) {
				url += "orderBy=" + locationQuery.orderBy;
				if (!locationQuery.orderBy.equals("relevance")) {
					url += " " + locationQuery.sortOrder;
				}
				url += "&";
			}

			if (locationQuery.getQuery() != null) {
				// The query text is URL-encoded before it is appended.
				url += "q=" + Uri.encode(locationQuery.getQuery()) + "&";
			}

			if (locationQuery.near != null) {
				url += "near=" + locationQuery.near.toString() + "&";
			}
		}
		return url;
	}

	/**
	 * Joins the non-null, non-empty entries with commas: ["a", "", null, "b"] gives "a,b", and an
	 * empty list gives "", which still writes "categories=&".
	 */
	private String getStringList(List<String> stringList) {
		String result = "";
		for (int i = 0; i < stringList.size(); i++) {
			String type = stringList.get(i);
			if (type != null && type.length() > 0) {
				if (result.length() > 0) {
					result += ",";
				}
				result += type;
			}
		}
		return result;
	}

	@Override
	public void setOnLocationsReadyListener(OnLocationsReadyListener listener) {
		dbglog.Assert(listener != null, "listener set to null");
		this.callback = listener;
	}

	private void loadUrl(final String locationsUrl, final boolean details) {
		dbglog.Assert(callback != null, "callback set to null. setOnLocationsReadyListener should be called with a listener first.");
		if (callback != null) {
			// A null URL is answered synchronously with null of the requested kind, without a
			// network request.
			if (locationsUrl == null) {
				if (details) {
					callback.onLocationDetailsReady(null);
				} else {
					callback.onLocationsReady(null);
				}
			} else {
				// A remaining brace means a template placeholder was not filled.
				dbglog.Assert((!locationsUrl.contains("{") && !locationsUrl.contains("}")), "locationsUrl should not contain { or } : " + locationsUrl);
				// Encode spaces for the request; the cache keeps the unencoded url
				String url = locationsUrl.replace(" ", "%20");

				// The answer goes to the listener set when the request was made, not to a later one.
				final OnLocationsReadyListener requester = callback;
				UrlLoader loader = new UrlLoader() {

					@Override
					public void onResult(String result, int status) {
						// Responses with status 300 or above, or with an empty body, report
						// null to the listener.
						if (status < 300 && result != null && result.length() > 0) {
							if (details) {
								// A details body is one JSON object and is parsed whole by
								// JsonUtil, without the fast parser.
								Location loc = parseSingleResult(result);

								// Insert result into cache
								mutex.lock();

								// A details result is cached only if it is not null, its URL has no
								// "bbox" or "types" and is not cached yet. The first stored result
								// for a URL is kept.
								if (loc != null) if (!locationCache.containsKey(locationsUrl)) if (!locationsUrl.contains("bbox")) if (!locationsUrl.contains("types")) locationCache.put(locationsUrl, loc);
								mutex.unlock();
								requester.onLocationDetailsReady(loc);
							} else {
								List<Location> locs = parseResult(result);

								// Insert result into cache
								if (!locationsUrl.contains("bbox")) if (!locationsUrl.contains("types")) {
									mutex.lock();
									// The first list stored for a URL wins. A null list from a
									// failed parse may be stored too; handleUrl treats such an
									// entry as a miss and fetches again.
									if (!locationListCache.containsKey(locationsUrl)) locationListCache.put(locationsUrl, locs);
									mutex.unlock();
								}
								requester.onLocationsReady(locs);
							}
						} else if (details) {
							requester.onLocationDetailsReady(null);
						} else {
							requester.onLocationsReady(null);
						}
					}
				};

				loader.readUrl(url);
			}

		}
	};

	/**
	 * Parses the JSON array returned from the ZendaBex API
	 * 
	 * @param content
	 *            this string should be a JSON array containing the data for
	 *            each location.
	 */
	private List<Location> parseResult(final String content) {

		// Returns null for a null or empty body.
		List<Location> result = null;

		if ((content != null) && (content.length() > 0)) {
			// Try the fast deserializer first
			try {
				// fromJson gives one entry per "}},"-separated chunk, with null for any chunk
				// deSerialize cannot read.
				result = this.fromJson(content);
			} catch (Exception e) {
				dbglog.Log("Fast Json parser failed to parse location data");
			}
			// Verify that every entry was parsed
			boolean validResult = true;
			if (result != null) {
				for (Location loc : result) {
					if (loc == null) {
						validResult = false;
						break;
					}
				}
			}

			// Fall back to the generic parser if any entry failed
			if (!validResult) {
				// The fallback re-reads the whole body as an ArrayList of MPLocation with JsonUtil
				// and discards every fast-parsed entry, so one unreadable entry means a full
				// second parse.
				Type vType = new TypeToken<ArrayList<MPLocation>>() {
				}.getType();
				result = (List<Location>) jsonUtil.deserialize(content, vType);
				if (result == null) {
					dbglog.Log("Failed to parse location data: " + content);
				}
			}
		}

		return result;
	}

	private Location parseSingleResult(final String content) {

		MPLocation result = null;

		if ((content != null) && (content.length() > 0)) {

			// Null for an empty body or when JsonUtil cannot read it; the failure is only logged.
			result = (MPLocation) jsonUtil.deserialize(content, MPLocation.class);
			if (result == null) {
				dbglog.Log("Failed to parse location data: " + content);
			}
		}

		return result;
	}

	@Override
	public void getLocationsDetailsAsync(String solutionId, String locationId) {
		dbglog.Assert(solutionId != null, "solutionId set to null");
		dbglog.Assert(locationId != null, "locationId set to null");

		URITemplate t = new URITemplate(LOCATION_DETAILS_SERVICE_URL);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("solutionId", solutionId);
		param.put("id", locationId);
		// Here the device language is sent as is, with no mapping to "en", so details are cached
		// separately for each device language.
		String langCode = context.getResources().getConfiguration().locale.getLanguage();
		param.put("lang", langCode);
		String url = t.generate(param);
		handleUrl(url, true);
	}

	@Override
	@Deprecated
	public void cancelRequest() {
	};

	@Override
	public List<Location> getLocationsUsingQuery(LocationQuery locationQuery, Locale locale) {
		dbglog.Assert(locationQuery != null, "locationQuery set to null");
		dbglog.Assert(locale != null, "locale set to null");
		List<Location> locations = new ArrayList<Location>();
		String url = generateUrl(locationQuery, locale);
		UrlLoader loader = new UrlLoader();
		String result = loader.readUrlSync(url);

		// A status of 300 or above returns the empty list; a parse failure can still return null.
		if (loader.getStatus() < 300) {
			locations = parseResult(result);
		}

		return locations;
	}

	// ---- Fast deserializer code

	private List<Location> fromJson(String content) {
		// Results are returned in a string array
		List<Location> result = null;
		try {
			// TextUtils.split takes a regular expression, so this splits on the literal "}},"
			// between features and removes it from each chunk. For "[{…}},{…}}]" it gives two
			// chunks, the first starting with "[" and the last ending with "}}]".
			String[] strList = TextUtils.split(content, "\\}\\},");

			result = new ArrayList<Location>(strList.length);

			// Iterate the Json Array inside the string
			for (String str : strList) {
				result.add(deSerialize(str));
			}

		} catch (Exception e) {
			// Something went wrong. The caller should then fallback to
			// other deserializer methods.
			dbglog.Log("JSON parser failed to parse data: " + content);
		}
		return result;
	}

	private Location deSerialize(final String featureStr) {

		// Parses the feature by string indexes, without validation
		MPLocation result = null;
		if (featureStr != null && featureStr.length() > 1 && !featureStr.equals("[]")) {
			try {
				// First the locationData ID
				int startIdx = featureStr.indexOf("id") + 5;
				// startIdx skips the five characters id":" after the first "id" in the chunk, so
				// "id":"abc" yields abc, read up to the next quote.
				int endIdx = featureStr.indexOf('"', startIdx);
				String Id = featureStr.substring(startIdx, endIdx);

				result = new MPLocation(Id);
				result.setType("Feature");
				result.setVisible(true);

				// Get the location coordinates in the GeoJSon array
				startIdx = featureStr.indexOf("coordinates") + 14;
				// The +14 skips coordinates":[ so the first number, up to the comma, is the
				// longitude and the second, up to "]", is the latitude: [12.5,55.7] gives lon 12.5
				// and lat 55.7.
				endIdx = featureStr.indexOf(",", startIdx);
				double lon = Double.parseDouble(featureStr.substring(startIdx, endIdx));

				double lat = Double.parseDouble(featureStr.substring(endIdx + 1, featureStr.indexOf("]", endIdx)));
				result.setLatLng(new LatLng(lat, lon));

				// properties
				int featureIdxStart = featureStr.indexOf("properties", endIdx) + 13;
				int featureIdxEnd = featureStr.length();
				// The +13 skips properties":{ so PropertyStr starts at the first key's opening
				// quote and runs to the end of the chunk.
				String PropertyStr = featureStr.substring(featureIdxStart, featureIdxEnd);

				int pIndexStart;
				int pIndexEnd = 0;
				int endChar = PropertyStr.length() - 3; // last valid character
														// read
				DisplayRule locationDisplayrule = null;
				while (pIndexEnd < endChar) {
					// Get property key
					pIndexStart = PropertyStr.indexOf("\"", pIndexEnd) + 1;
					if (pIndexStart <= 0) {
						return result; // we reached the end of the string
					}
					pIndexEnd = PropertyStr.indexOf("\"", pIndexStart);
					String key = PropertyStr.substring(pIndexStart, pIndexEnd);
					// Steps over the key's closing quote and the colon, so charAt(pIndexEnd) is
					// the value's first character; keys and values must have no whitespace between
					// them.
					pIndexEnd += 2;

					// A displayrule object is cut from its "{" to the first "}" after the label
					// value, so braces inside the label text do not end it early; the slice is
					// read leniently with Gson and applied after the loop.
					if (key.equalsIgnoreCase("displayrule")) {

						// Get the property value based on the value type
						if (PropertyStr.charAt(pIndexEnd) == 'n') {
							// Null value
							pIndexEnd += 3;
						} else {
							// JSON object - DisplayRule JSON Object

							pIndexStart = PropertyStr.indexOf("{", pIndexEnd);
							pIndexEnd = PropertyStr.indexOf("label\":\"", pIndexStart);
							if (pIndexEnd >= 0) pIndexEnd = PropertyStr.indexOf("\"", pIndexEnd + 9);
							else pIndexEnd = pIndexStart;
							pIndexEnd = PropertyStr.indexOf("}", pIndexEnd);

							Gson gson = new Gson();
							// Convert DisplayRule
							String jsonRule = PropertyStr.substring(pIndexStart, pIndexEnd + 1);

							JsonReader reader = new JsonReader(new StringReader(jsonRule));
							reader.setLenient(true);
							locationDisplayrule = gson.fromJson(reader, new TypeToken<DisplayRule>() {
							}.getType());
							pIndexEnd += 1;
						}

					} else {

						// Get the property value based on the value type
						switch (PropertyStr.charAt(pIndexEnd)) {
						case '"':
							// String value
							pIndexStart = PropertyStr.indexOf("\"", pIndexEnd) + 1;
							pIndexEnd = PropertyStr.indexOf("\"", pIndexStart);
							String value = PropertyStr.substring(pIndexStart, pIndexEnd);
							result.setProperty(key, value);
							// A "floor" string also sets the point from the coordinates and that
							// floor; a value that is not an integer throws, and the whole feature
							// becomes null.
							if (key.equalsIgnoreCase("floor")) {
								result.setPoint(new Point(lat, lon, Integer.parseInt(value)));
							}
							break;
						// pIndexStart still holds the key's start, so the scan resumes at the
						// key's closing quote and the next key search passes over the null.
						case 'n':
							// Null value; continue from the end of the key
							pIndexEnd = PropertyStr.indexOf("\"", pIndexStart);
							result.setProperty(key, null);
							break;
						// Only arrays of quoted strings are read: ["a","b"] gives the list a, b.
						case '[':
							// Array
							List<String> list = new ArrayList<String>();
							pIndexEnd += 1;
							while (PropertyStr.charAt(pIndexEnd) != ']') {
								pIndexStart = PropertyStr.indexOf("\"", pIndexEnd) + 1;
								pIndexEnd = PropertyStr.indexOf("\"", pIndexStart);
								list.add(PropertyStr.substring(pIndexStart, pIndexEnd));
								pIndexEnd += 1;
							}
							result.setProperty(key, list);
							break;
						case '{':
							// JSON object - MAP:
							HashMap<String, String> map = new HashMap<String, String>();
							// Categories contain additional data in maps. So
							// there are two lists for categories. One generic
							// property containing the above map the other
							// String array containing only the categories
							// available.
							List<String> categories = new ArrayList<String>();

							pIndexEnd += 1;
							// Reads flat pairs of quoted key and quoted value until "}": {"x":"X"}
							// gives the map x to X and, under categories, the category x.
							while (PropertyStr.charAt(pIndexEnd) != '}') {
								pIndexStart = PropertyStr.indexOf("\"", pIndexEnd) + 1;
								pIndexEnd = PropertyStr.indexOf("\"", pIndexStart);
								String hashKey = PropertyStr.substring(pIndexStart, pIndexEnd);

								pIndexStart = PropertyStr.indexOf("\"", pIndexEnd + 1) + 1;
								pIndexEnd = PropertyStr.indexOf("\"", pIndexStart);
								String hashValue = PropertyStr.substring(pIndexStart, pIndexEnd);
								map.put(hashKey, hashValue);
								pIndexEnd += 1;

								if (key.equalsIgnoreCase("categories")) {
									categories.add(hashKey);
								}
							}
							if (categories.size() > 0) {
								String[] categoryArray = new String[categories.size()];
								categories.toArray(categoryArray);
								result.setCategories(categoryArray);
							}
							result.setProperty(key, map);
							break;
						// A value that starts any other way, such as a number, true or false,
						// throws; the catch below then makes the feature null, so parseResult
						// falls back.
						default:
							throw new Exception("Unknown data found in JSON stream");
						}

						// Steps past the value's closing quote, bracket or brace.
						pIndexEnd += 1;
					}
				}

				// The display rule is applied once every property has been read, onto the
				// location's existing LocationDisplayRule or a new one.
				if (locationDisplayrule != null) {
					String label = locationDisplayrule.getLabel();
					// A label needs at least two characters to be shown; otherwise showLabel is
					// false and the rule name is left unchanged.
					boolean showLabel = label != null && label.length() > 1 ? true : false;

					LocationDisplayRule d = result.getDisplayRule();
					if (d == null) d = new LocationDisplayRule();

					String iconUrl = locationDisplayrule.getIconUrl();
					if (iconUrl != null && iconUrl.length() > 1) {
						d.setIconPath(iconUrl);
						new ThreadUtil().sleep(250);
					}

					if (showLabel) {
						d.setRuleName(label);
					}
					d.setShowLabel(showLabel);

					float zoomLevel = locationDisplayrule.getZoomFrom();
					// Zoom limits are taken only when above 0 and at most 24, so a zoomFrom of 0
					// leaves the rule's zoom-on level as it was.
					if (zoomLevel > 0 && zoomLevel <= 24) {
						d.setZoomLevelOn(zoomLevel);
					}

					zoomLevel = locationDisplayrule.getZoomTo();
					if (zoomLevel > 0 && zoomLevel <= 24) {
						d.setZoomLevelOff(zoomLevel);
					}
					result.setDisplayRule(d);
				}

			} catch (Exception e) {
				// Something went wrong. Return null. The caller should then
				// fallback to other deserializer methods.
				result = null;
			}
		}
		return result;
	}
}
