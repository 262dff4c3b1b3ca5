/*
 * Callbacks for each stage of app data loading: the solution, category, venue and push message
 * stages carry their data, while app and location readiness carry none.
 */
package com.zendabex.data;

import com.zendabex.models.CategoryCollection;
import com.zendabex.models.PushMessageCollection;
import com.zendabex.models.Solution;
import com.zendabex.models.VenueCollection;

public interface OnDataReadyListener {
	public void onAppDataReady();
	public void onSolutionDataReady(Solution data);
	public void onCategoryDataReady(CategoryCollection data);
	public void onVenueDataReady(VenueCollection data);
	public void onLocationDataReady();
	public void onPushMessageDataReady(PushMessageCollection data);
}
