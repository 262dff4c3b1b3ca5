/*
 * Declares an asynchronous category lookup whose result goes to a registered listener.
 */
package com.zendabex.data;

import java.util.Locale;

public interface CategoryProvider {
    public void getCategoryAsync(String clientId, Locale language);
    public void setOnCategoryReadyListener(OnCategoryReadyListener callback);
}
