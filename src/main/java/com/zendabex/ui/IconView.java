package com.zendabex.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shows one IconType glyph in the given colour and size (sp). An empty type shows nothing.
 */
public class IconView extends TextView {

	public IconView(Context context, String iconType, int color, int size) {
		super(context);
		setTextColor(color);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		setType(iconType);
	}

	public void setType(String iconType) {
		setText(iconType);
	}
}
