/*
 * Holds one shared instance built around the application context and loads the default display's
 * metrics and real size into it. Each getInstance call refreshes those values before returning.
 * The derived answers (orientation, diagonal size in inches, the 6.5 inch tablet/smartphone split,
 * grid column counts and navigation bar height) therefore reflect the display at that moment. The
 * no-argument getInstance needs an instance created earlier by initInstance or
 * getInstance(Context).
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import br.com.lanlelio.smartcanvas.models.menus.Category;

public class WindowUtils {

    private final Context mContext;
    private static WindowUtils sInstance;
    private Display mDisplay;
    private DisplayMetrics mDisplayMetrics;
    private Point mSize;

    private WindowUtils(Context context) {
        mContext = context.getApplicationContext();
        // -1, -1 marks the real size as unread; it stays that way on API 16 and lower, where
        // updateDisplay does not call getRealSize.
        mSize = new Point(-1, -1);
    }

    /**
     * Replaces any existing instance unconditionally, unlike getInstance(Context), which creates
     * one only when none exists yet.
     */
    public static void initInstance(Context context) {
        sInstance = new WindowUtils(context);
    }

    /**
     * Create an instance of this class to be used on the whole application.
     *
     * @param context Application context.
     * @return {@link br.com.lanlelio.smartcanvas.utils.WindowUtils} instance
     */
    public static WindowUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WindowUtils(context);
        }
        return sInstance.updateDisplay();
    }

    public static WindowUtils getInstance() {
        return sInstance.updateDisplay();
    }

    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    /**
     * Builds a new metrics object and reloads the default display on every call, so width, height
     * and density follow rotation. It returns this so the getInstance methods can chain it.
     */
    public WindowUtils updateDisplay() {
        mDisplayMetrics = new DisplayMetrics();
        mDisplay = ((WindowManager) mContext.getSystemService(Context
                .WINDOW_SERVICE)).getDefaultDisplay();
        mDisplay.getMetrics(mDisplayMetrics);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            mDisplay.getRealSize(mSize);
        }

        return this;
    }

    public Display getDisplay() {
        return mDisplay;
    }

    public DisplayMetrics getDisplayMetrics() {
        return mDisplayMetrics;
    }

    /**
     * Compares the metrics' width and height: equal gives square, narrower gives portrait and
     * wider gives landscape.
     */
    public int getOrientation() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();

        if (screenWidth == screenHeight)
            return Configuration.ORIENTATION_SQUARE;

        if (screenWidth < screenHeight)
            return Configuration.ORIENTATION_PORTRAIT;

        if (screenWidth > screenHeight)
            return Configuration.ORIENTATION_LANDSCAPE;

        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * About and logout screens always get one column. Other categories defer to their screen type,
     * and a null category reaches the null screen type case, which is also one column.
     */
    public int getNumColumns(Category category) {
        return (category == Category.APP_ABOUT || category == Category.APP_LOGOUT)
                ? 1
                : getNumColumns(category != null ? category.getScreenType() : null);
    }

    /**
     * Card lists get 1 column on a phone and 2 on a tablet in portrait, and 2 and 3 in landscape.
     * Swipe and calendar screens get 1, while a square display or any other screen type yields -1.
     */
    public int getNumColumns(Category.ScreenType screenType) {
        int numColumns;
        if (screenType == null) {
            numColumns = 1;
        } else {
            switch (screenType) {
                case CARDS_SWIPE:
                case CALENDAR_EVENTS:
                    numColumns = 1;
                    break;
                case SEPARATED_CARDS_LIST:
                case PINNED_CARDS_LIST:
                case CARDS_LIST:
                case CARD_OPENED:
                    switch (getOrientation()) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            numColumns = isSmartphone() ? 1 : 2;
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            numColumns = isSmartphone() ? 2 : 3;
                            break;
                        case Configuration.ORIENTATION_SQUARE:
                        case Configuration.ORIENTATION_UNDEFINED:
                        default:
                            numColumns = -1;
                            break;
                    }
                    break;
                default:
                    numColumns = -1;
                    break;
            }
        }
        return numColumns;
    }

    public Point getRealSize() {
        return mSize;
    }

    public int getRealWidth() {
        return mSize.x;
    }

    public int getRealHeight() {
        return mSize.y;
    }

    public int getWidth() {
        return mDisplayMetrics.widthPixels;
    }

    public int getHeight() {
        return mDisplayMetrics.heightPixels;
    }

    public int getDensity() {
        return mDisplayMetrics.densityDpi;
    }

    public double getScreenSizeInInches() {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        int screenDensity = getDensity();

        // Pixels divided by dpi give the inches per side, and the diagonal follows by Pythagoras.
        // For example, 1080 x 1920 at 480 dpi gives 2.25 and 4 inches, a diagonal of about 4.59,
        // so the device counts as a smartphone.
        double wInches = screenWidth / (double) screenDensity;
        double hInches = screenHeight / (double) screenDensity;
        double screenInches = Math.sqrt(Math.pow(wInches, 2) + Math.pow(hInches, 2));

        return screenInches;
    }

    public int getDimension(int typedValue, int value) {
        // The cast truncates the float toward zero; with COMPLEX_UNIT_PX the value comes back
        // unchanged.
        return (int) TypedValue.applyDimension(typedValue, value, mDisplayMetrics);
    }

    /**
     * 6.5 inches is the split between the two classes, and isSmartphone is its exact complement.
     */
    public boolean isTablet() {
        return getScreenSizeInInches() >= 6.5;
    }


    public boolean isSmartphone() {
        return getScreenSizeInInches() < 6.5;
    }

    /**
     * A method to find height of the navigation bar
     */
    public int getNavBarHeight() {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(mContext).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        // Only devices with neither a permanent menu key nor a back key are measured; every other
        // device gets 0.
        if (!hasMenuKey && !hasBackKey) {

            Resources resources = getResources();
            int orientation = getOrientation();

            //Get height of navigation bar
            int resourceId;
            // Picks a framework dimension by name. Tablets outside portrait use the landscape bar
            // height, while phones outside portrait use the bar width.
            if (isTablet()) {
                resourceId = resources.getIdentifier(orientation
                        == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" :
                        "navigation_bar_height_landscape", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(orientation
                        == Configuration.ORIENTATION_PORTRAIT ?
                        "navigation_bar_height" :
                        "navigation_bar_width", "dimen", "android");
            }

            // getIdentifier returns 0 when the name is not found, which leaves the result at 0.
            if (resourceId > 0) {
                return getDimension(TypedValue.COMPLEX_UNIT_PX, getResources()
                        .getDimensionPixelSize(resourceId));
            }
        }
        return result;
    }
}
