/*
 * Callback that receives a loaded solution, as MPSolutionProvider's loaders use it.
 */
package com.zendabex.data;

import com.zendabex.models.Solution;

public interface OnSolutionReadyListener {
	public void onSolutionReady(Solution data);
}
