// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services): the stand-in's calls finish at once, so the result is already here.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Hands the result to the callback straight away.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
