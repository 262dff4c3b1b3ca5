/*
 * Requests a solution through a new loader on each call and passes it the stored listener, so a
 * listener set after a request starts only reaches later requests.
 */
package com.zendabex.data;

import com.zendabex.data.loader.MPSolutionAsyncLoader;

import java.util.Locale;

public class MPSolutionProvider implements SolutionProvider {
	private OnSolutionReadyListener solutionReadyListener;
	
	
	@Override
	public void getSolutionAsync(String clientId, Locale language) {
		MPSolutionAsyncLoader loader = new MPSolutionAsyncLoader();
		loader.setOnSolutionReadyListener(solutionReadyListener);
		loader.getSolutionAsync(clientId, language);
	}

	@Override
	public void setOnSolutionReadyListener(OnSolutionReadyListener listener) {
		this.solutionReadyListener = listener;
	}
}
