/*
 * Loads a client's categories from a web service. It fills the URL template with the client id and
 * a language code, fetches the URL with a UrlLoader, and on a status below 300 parses the JSON
 * array into a CategoryCollection for the listener. Without a listener the result is logged and
 * dropped, and failed responses or bodies not starting with "[" produce no callback.
 */
package com.zendabex.data.loader;

import android.annotation.SuppressLint;

import com.google.gson.reflect.TypeToken;
import com.zendabex.data.CategoryProvider;
import com.zendabex.data.OnCategoryReadyListener;
import com.zendabex.debug.dbglog;
import com.zendabex.models.Category;
import com.zendabex.models.CategoryCollection;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MPCategoryAsyncLoader implements CategoryProvider {
	/**
	 * The {clientId} and {lr} placeholders are filled from the param map in getCategoryAsync.
	 */
	private static String SOLUTION_SERVICE_URL = "http://api.indoormaps.example/{clientId}/api/categories?lr={lr}";
	private OnCategoryReadyListener callback;
	private JsonUtil jsonUtil = new JsonUtil();

	public MPCategoryAsyncLoader() {
	}
	
	@Override
	@SuppressLint("NewApi")
	public void getCategoryAsync(String clientId, Locale language) {
		URITemplate t = new URITemplate(SOLUTION_SERVICE_URL);
		
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("clientId", clientId);
		// A null locale falls back to English, and only the language part is sent, for example
		// "de" for a German locale.
		param.put("lr", language != null ? language.getLanguage() : "en");
		
		String url = t.generate(param);
		
		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int httpStatus) {
				// Any status below 300 counts as success, 1xx included; higher statuses are
				// ignored without any callback.
				if(httpStatus < 300) {
					MPCategoryAsyncLoader.this.parseResult(result);
				}
			}
		};
		loader.readUrl(url);
	}
	
	private void parseResult(String data) {
		if(data != null && data.length() >= 1 && data.startsWith("[")) {
			if(callback != null) {
				// TypeToken keeps the generic element type, so the JSON array becomes Category
				// objects rather than generic maps.
				Type vType = new TypeToken<List<Category>>(){}.getType();
				List<Category> categoryList = (List<Category>) this.jsonUtil.deserialize(data, vType);
				
				CategoryCollection result = new CategoryCollection(categoryList);
				this.callback.onCategoryReady(result);
			} else {
				dbglog.Log("MPcategoryAsyncLoader: getCategoryAsync callback not set!");
			}
		}
	}


	@Override
	public void setOnCategoryReadyListener(OnCategoryReadyListener listener) {
		this.callback = listener;
		
	}

}
