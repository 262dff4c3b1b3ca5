/*
 * Callback receiving a distance-matrix response, or null when the request failed.
 */
package com.zendabex.routing;

public interface OnDirectionMatrixResultListener {
    public void onOnDirectionMatrixResult(DistanceMatrixResponse result);
}
