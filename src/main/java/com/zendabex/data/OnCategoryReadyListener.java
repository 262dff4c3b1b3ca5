/*
 * Callback that receives the category collection produced by a category loader.
 */
package com.zendabex.data;

import com.zendabex.models.CategoryCollection;

public interface OnCategoryReadyListener {
	public void onCategoryReady(CategoryCollection data);
}
