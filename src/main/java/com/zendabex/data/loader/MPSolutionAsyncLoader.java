/*
 * Fetches solution details as JSON for a client id, deserializes them into a Solution with
 * JsonUtil and passes the result to the listener set through setOnSolutionReadyListener. Only a
 * status below 300 with a body of at least three characters reaches the listener; other responses,
 * and a missing listener, produce no callback.
 */
package com.zendabex.data.loader;

import android.annotation.SuppressLint;

import com.google.gson.reflect.TypeToken;
import com.zendabex.data.OnSolutionReadyListener;
import com.zendabex.data.SolutionProvider;
import com.zendabex.debug.dbglog;
import com.zendabex.models.Solution;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

/**
 * MPsolutionAsyncLoader is responsible for providing the application with the
 * MPsolution objects needed (automatically invoked by the system).
 */
public class MPSolutionAsyncLoader implements SolutionProvider {

	private static String SOLUTION_SERVICE_URL = "https://api.mapsindoors.com/api/solutions/details/{clientId}";

	private OnSolutionReadyListener callback;

	private Thread solutionGetProcess;

	private JsonUtil jsonUtil = new JsonUtil();


	@Override
	@SuppressLint("NewApi")
	public void getSolutionAsync(String clientId, Locale locale) {

		final URITemplate t = new URITemplate(SOLUTION_SERVICE_URL);
		final HashMap<String, String> param = new HashMap<String, String>();

		param.put("clientId", clientId);
		String url = t.generate(param);
		UrlLoader loader = new UrlLoader() {

			@Override
			public void onResult(String result, int status) {
				if (status < 300) {
					parseResult(result);
				}
			}
		};
		loader.readUrl(url);
	}

	private void parseResult(final String data) {
		Solution solution = null;
		// Bodies shorter than three characters are ignored, while a parse failure still reports
		// null to the listener.
		if ((data != null) && (data.length() >= 3)) {
				Type vType = new TypeToken<Solution>() {
				}.getType();
				solution = (Solution) jsonUtil.deserialize(data, vType);		
				if (callback != null){
					// getDisplayRule("") is called once on the parsed solution before it is handed
					// over; its result is not kept.
					if(solution!= null)
						solution.getDisplayRule("");
					callback.onSolutionReady(solution);
				}
				else {
					dbglog.Log("MPSolutionAsyncLoader: getSolutionAsync callback not set!");
				}
			}
		}	

	@Override
	public void setOnSolutionReadyListener(OnSolutionReadyListener listener) {
		this.callback = listener;
	}

}
