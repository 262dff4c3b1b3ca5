/*
 * Declares an asynchronous graph detail fetch that reports through a registered listener.
 */
package com.zendabex.data;

public interface GraphDetailProvider {
	
	void getGraphDetailsAsync(String graphId);
	void setOnGraphDetailReadyListener(OnGraphDetailsReadyListener callback);

}
