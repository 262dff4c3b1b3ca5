/*
 * Forwards category requests and the result listener to a single loader. Results reach the
 * listener only through that loader, so the listener should be set before the request is made.
 */
package com.zendabex.data;

import com.zendabex.data.loader.MPCategoryAsyncLoader;

import java.util.Locale;

public class MPCategoryProvider implements CategoryProvider
{
    private OnCategoryReadyListener categoryReadyListener;
    private MPCategoryAsyncLoader loader = new MPCategoryAsyncLoader();

    public MPCategoryProvider() { }

    public void getCategoryAsync(String clientId, Locale language)
    {
        loader.getCategoryAsync(clientId, language);
    }

    public void setOnCategoryReadyListener(OnCategoryReadyListener callback)
    {
        this.categoryReadyListener = callback;
        loader.setOnCategoryReadyListener(categoryReadyListener);
    }
}
