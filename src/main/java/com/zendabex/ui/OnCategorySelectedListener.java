package com.zendabex.ui;

/**
 * Listener type a MapControlDelegate host registers for category picks.
 */
public interface OnCategorySelectedListener {
}
