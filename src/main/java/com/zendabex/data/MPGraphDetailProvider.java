/*
 * Fetches the details for one graph. Each call starts its own thread, which fills the URL template
 * with the graph id and the map's client id as the solution id. The response is deserialized and
 * passed to the listener from inside the loader's result callback, so the listener may run off the
 * caller's thread. A failed parse or empty content sends null to the listener. Codes of 300 or
 * more send nothing.
 */
package com.zendabex.data;

import com.zendabex.debug.dbglog;
import com.zendabex.mapcontrol.MapControl;
import com.zendabex.models.GraphDetail;
import com.zendabex.util.JsonUtil;
import com.zendabex.util.uri.URITemplate;
import com.zendabex.util.uri.UrlLoader;

import java.util.HashMap;
import java.util.Map;

public class MPGraphDetailProvider implements GraphDetailProvider {

    private static String graphDetailsUrlTemplate = "https://api.vendor.example/{solutionId}/api/directions/details/{graphId}";
	
	private JsonUtil jsonUtil = new JsonUtil();
	private OnGraphDetailsReadyListener callback;	
	
	public MPGraphDetailProvider(){ }


	public void getGraphDetailsAsync(final String graphId){

		new Thread(new Runnable() {
			public void run() {

				URITemplate uriTemplate = new URITemplate(graphDetailsUrlTemplate);
				Map<String, String> parametersMap = new HashMap<String, String>();
				parametersMap.put("graphId", graphId);
				parametersMap.put("solutionId", MapControl.getClientId());
				String url = uriTemplate.generate(parametersMap);

				UrlLoader loader = new UrlLoader() {
					public void onResult(String result, int code){
						if (code < 300){
							parseResult(result);
						}
					}
				};
				loader.readUrl(url);
			}
		}).start();
	}

	private void parseResult(String content){
		GraphDetail result = null;
		if (content != null && content.length() > 0){
			if (callback != null){
				// Parsing happens only when a listener exists, so results are discarded if none is
				// set.
				result = (GraphDetail) jsonUtil.deserialize(content, GraphDetail.class);
				if (result == null){
					dbglog.Log("Failed to parse graph detail data: " + content);
				}
			}
		}
		if (callback != null)
			callback.onGraphDetailsReady(result);
	}


	public void setOnGraphDetailReadyListener(OnGraphDetailsReadyListener callback) {
		this.callback = callback;
	}

}
