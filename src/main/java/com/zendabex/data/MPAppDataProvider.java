/*
 * Supplies app data for a site. JSON already held in the private "appData" preferences under
 * "appDataJSON" is used without a network call. Otherwise the data is downloaded from the service
 * URL with the site name appended. Either way the content is deserialized and passed to the
 * listener, which gets null when the content is empty or fails to parse.
 */
package com.zendabex.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.zendabex.debug.dbglog;
import com.zendabex.models.AppData;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.UrlLoader;

public class MPAppDataProvider implements AppDataProvider {
	
	private Context context;
	private OnAppDataReadyListener callback;

	private static String APP_SERVICE_URL = "https://manager.vendor.example/LocatorService/GetAppData/";
	private JsonUtil jsonUtil = new JsonUtil();

	public MPAppDataProvider(Context context){
		this.context=context;
	}

	@Override
	public void setOnAppDataReadyListener(OnAppDataReadyListener callback) {
		this.callback=callback;
	}

	@Override
	@SuppressLint("NewApi")
	public void getAppDataAsync(String siteName) {
		SharedPreferences sharedPref = context.getSharedPreferences("appData",Context.MODE_PRIVATE);
		if (sharedPref.contains("appDataJSON"))
			parseResult(sharedPref.getString("appDataJSON",null));
		else {
			String url = MPAppDataProvider.APP_SERVICE_URL + siteName;
			UrlLoader loader = new UrlLoader() {
				@Override
				public void onResult(String result, int code) {
					// Responses with codes of 300 or more are dropped, and the listener is not
					// called.
					if (code < 300)
						parseResult(result);
				}
			};

			loader.readUrl(url);
		}
	}


	private void parseResult(String content){

		AppData result = null;
		if(content != null && content.length() > 0){

			// Deserializing is skipped when no listener is set, since no one would get the result.
			if (callback != null){
				result = (AppData) jsonUtil.deserialize(content, AppData.class);
				if (result == null){
					dbglog.Log("Failed to parse app data: " + content);
				}
			}

		}

		if (callback != null)
			callback.onAppDataReady(result);
	}

}
