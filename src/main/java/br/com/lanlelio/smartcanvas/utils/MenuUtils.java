package br.com.lanlelio.smartcanvas.utils;

import android.view.MenuItem;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * Helper to get menu item info
 */
public class MenuUtils {

    /**
     * Reads the private mShowAsAction field by reflection. Returns 0 when the field cannot be
     * read.
     */
    public static int getMenuActionMode(MenuItem menuItem) {
        int mActionEnum = 0;
        try {
            mActionEnum = (Integer) FieldUtils.readField(menuItem, "mShowAsAction", true);
        } catch (IllegalAccessException | IllegalArgumentException iae) {
            // field not readable, fall back to 0
        }
        return mActionEnum;
    }
}
