package com.zendabex.data.loader;

import android.annotation.SuppressLint;
import android.os.Handler;

import com.google.gson.reflect.TypeToken;
import com.zendabex.data.OnPushMessageReadyListener;
import com.zendabex.data.PushMessageProvider;
import com.zendabex.debug.dbglog;
import com.zendabex.models.PushMessage;
import com.zendabex.models.PushMessageCollection;
import com.zendabex.util.Convert;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * MPPushMessageAsyncLoader is responsible for providing the application with
 * the MPPushMessage objects needed (automatically invoked by the system).
 */
public class MPPushMessageAsyncLoader implements PushMessageProvider {

	/**
	 * The language is fixed to English; the locale argument is not used.
	 */
	private static String SOLUTION_SERVICE_URL = "https://api.mapsindoors.com/{clientId}/api/messages?lr=en";

	private OnPushMessageReadyListener callback;

	private JsonUtil jsonUtil = new JsonUtil();


	@Override
	@SuppressLint("NewApi")
	public void getPushMessageAsync(String clientId, Locale locale) {

		URITemplate t = new URITemplate(SOLUTION_SERVICE_URL);
		HashMap<String, String> param = new HashMap<String, String>();

		param.put("clientId", clientId);
		String url = t.generate(param);
		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int status) {
				// Responses with status 300 or above are dropped without calling the listener.
				if (status < 300) {
					parseResult(result);
				}
			}
		};
		loader.readUrl(url);
	};

	@Override
	public void setOnPushMessageReadyListener(OnPushMessageReadyListener listener) {
		this.callback = listener;
	}

	/**
	 * Parses the JSON array returned from the ZendaBex API and delivers the
	 * push messages to the listener on the main thread.
	 * 
	 * @param data
	 *            this string should be a JSON array containing the data for
	 *            each push message.
	 */
	private void parseResult(final String data) {

		// Only bodies starting with "[" are delivered; anything else produces no callback.
		if ((data != null) && (data.length() >= 1) && data.startsWith("[")) {
			if (callback != null) {
				// The listener is captured here, so replacing it after posting does not change
				// which listener receives this result.
				final OnPushMessageReadyListener localCallback = callback;
				Handler handler = new Handler(Convert.getContext().getMainLooper());
				handler.post(new Runnable() {

					@Override
					public void run() {
						// Deserialization runs on the main thread inside the posted task.
						Type vType = new TypeToken<List<PushMessage>>() {
						}.getType();
						List<PushMessage> categoryList = (List<PushMessage>) jsonUtil.deserialize(data, vType);
						PushMessageCollection result = new PushMessageCollection(categoryList);
						localCallback.onPushMessageReady(result);						
					}
				});
			} else {
				dbglog.Log("MPcategoryAsyncLoader: getPushMessageAsync callback not set!");
			}
		}
	}
}
