/*
 * Renders a text label into a new ARGB bitmap, with the given icon, or else a small square, drawn
 * to the left of the text, and sizes the bitmap from the label length and the icon size.
 */
package com.zendabex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapLabel {
    public static Bitmap drawLabel(String labelContent, Bitmap icon) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        Bitmap bmp = null;

        // An empty label yields null; labelContent must not be null, since length() is called on
        // it.
        if (labelContent.length() > 0) {
            int width = 50 * labelContent.length();
            int height = 30;

            if (icon != null) {
                width += icon.getWidth();
                height = Math.max(icon.getHeight(), 30);
            }

            bmp = Bitmap.createBitmap(width, height, conf);
            Canvas canvas = new Canvas(bmp);
            Paint p = new Paint();
            p.setAlpha(255);
            p.setTextSize(30);
            p.setFakeBoldText(true);

            if (icon == null) {
                canvas.drawRect(0, 10, 10, 20, p);
            } else {
                canvas.drawBitmap(icon, 0, 0, p);
            }

            float f = icon == null ? 22 : (10 + icon.getWidth());
            // Example: "Hi" with a 40x60 icon gives a 140x60 bitmap, text at x 50 and baseline
            // (60+30)*0.45 = 40.5.
            float y = (height + p.getTextSize()) * 0.45f;

            canvas.drawText(labelContent, f, y, p);
        }

        return bmp;
    }

}
