/*
 * Holds the colors, line widths and step icons used to draw a route. Six colors are kept in one
 * array indexed by the public constants: fill, stroke and walking lines, each in an active and an
 * inactive form. The constructor sets default colors and scales the step drawable into a selected
 * icon and a smaller unselected one; setters then replace individual values.
 */
package com.zendabex.routing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zendabex.debug.dbglog;
import com.zendabex.mapssdk.R;
import com.zendabex.util.Convert;

public class RouteDisplayStyle {
    public static final int POLYLINE_COLOR_ACTIVE = 0;
    public static final int POLYLINE_COLOR_INACTIVE = 1;
    public static final int POLYLINE_STROKE_ACTIVE = 2;
    public static final int POLYLINE_STROKE_INACTIVE = 3;
    public static final int POLYLINE_WALKING_ACTIVE = 4;
    public static final int POLYLINE_WALKING_INACTIVE = 5;

    /**
     * Must equal the number of color constants above, because it sizes colorList and bounds the
     * index checks.
     */
    private static final int NOF_COLOR_ELEMENTS = 6;

    private float lineSize = 10;
    private float lineStrokeSize = 14;

    private int[] colorList = new int[NOF_COLOR_ELEMENTS];

    private Bitmap stepIcon;
    private Bitmap stepIconUnselected;

    public RouteDisplayStyle() {
        colorList[POLYLINE_COLOR_ACTIVE] = Color.parseColor("#aa0044ee");
        colorList[POLYLINE_COLOR_INACTIVE] = Color.parseColor("#220044ee");
        colorList[POLYLINE_STROKE_ACTIVE] = Color.parseColor("#aaffffff");
        colorList[POLYLINE_STROKE_INACTIVE] = Color.parseColor("#22ffffff");
        colorList[POLYLINE_WALKING_ACTIVE] = Color.parseColor("#aa00aaee");
        colorList[POLYLINE_WALKING_INACTIVE] = Color.parseColor("#2200aaee");

        // The icon edge length comes from Convert.getPixels(16f), so the pixel size depends on the
        // context the helper returns.
        int size = Convert.getPixels(16f, Convert.getContext());

        stepIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(Convert.getContext().getResources(),
                R.drawable.step), size, size, true);

        // The unselected icon is scaled from the already scaled selected icon: with a size of 48
        // it is (int)(31.68) = 31 pixels. It is derived only here, so a later setStepIcon(true,
        // ...) leaves it unchanged.
        stepIconUnselected = Bitmap.createScaledBitmap(stepIcon,
                (int)(size*0.66f), (int)(size*0.66f), true);

    }

    public int getLineColor(int colorIndex) {
        // Whatever the assert does, an index outside 0 to 5 still fails on the array access that
        // follows.
        dbglog.Assert(colorIndex >= 0 && colorIndex < NOF_COLOR_ELEMENTS, "ColorIndex is out of range!");
        return colorList[colorIndex];
    }

    public void setLineColor(int colorIndex, int value) {
        dbglog.Assert(colorIndex >= 0 && colorIndex < NOF_COLOR_ELEMENTS, "ColorIndex is out of range!");
        colorList[colorIndex] = value;
    }

    public float getLineSize() {
        return lineSize;
    }

    public void setLineSize(float value) {
        lineSize = value;
    }

    public float getLineStrokeSize() {
        return lineStrokeSize;
    }

    public void setLineStrokeSize(float value) {
       lineStrokeSize = value;
    }

    public Bitmap getStepIcon(boolean selected) {
        return (selected) ? stepIcon : stepIconUnselected;
    }

    public void setStepIcon(boolean selected, Bitmap icon) {
        // A null icon is ignored, so both getters keep returning a bitmap.
        if(icon != null) {
            if(selected) {
                stepIcon = icon;
            } else {
                stepIconUnselected = icon;
            }
        }
    }
}
