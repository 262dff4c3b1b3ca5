/*
 * Converts density-independent pixels to whole pixels from a context's display metrics, using
 * either a context passed in or one stored once through init.
 */
package com.zendabex.util;

import android.content.Context;
import android.util.TypedValue;

import com.zendabex.debug.dbglog;

public class Convert {
    private static Context context;

    public static void init(Context appContext){
        dbglog.Assert(appContext != null, "context is null when calling init.");
        context = appContext;
    }
	
	public static int getPixels(float densityIndependentPixels, Context appContext){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,densityIndependentPixels, appContext.getResources().getDisplayMetrics());
	}

    /**
     * Uses the context stored by init, so init must run first; the result is truncated, e.g. 1.5
     * dp at density 1.5 gives 2.25 and returns 2.
     */
    public static int getPixels(float densityIndependentPixels){
        dbglog.Assert(context != null, "context is null. init should have been called at this point");
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,densityIndependentPixels, context.getResources().getDisplayMetrics());
    }

    public static Context getContext(){
        return context;
    }
}
