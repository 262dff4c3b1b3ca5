/*
 * Contract for loading a solution asynchronously, with results reported through the registered
 * listener.
 */
package com.zendabex.data;

import java.util.Locale;

public interface SolutionProvider {
	public void getSolutionAsync(String clientId, Locale language);
	public void setOnSolutionReadyListener(OnSolutionReadyListener solutionReadyListener);
}
