/*
 * A drawer NavigationView that sizes its own width once it is attached, and tints its background,
 * icons and item text from a stored CustomColor. The width is the screen's short side minus the
 * action bar size, capped at a maximum that depends on whether the device is a tablet. A color
 * comes in through setNavigationViewTheme and is kept in mColor. updateNavigationViewColor then
 * paints the background and builds a ColorStateList from three contrast colors, picked by the
 * default ViewType and its more and less important neighbours. onLayout repeats this painting on
 * every layout pass once a color is set.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor.Contrast;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.themes.Theme.ViewType;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

public class ResizableNavigationView extends NavigationView {

    /**
     * These limits go through WindowUtils.getDimension in getMaxWidth, whose result is documented
     * as a pixel width.
     */
    private static final int MAX_SMARTPHONE_WIDTH = 320;
    private static final int MAX_TABLET_WIDTH = 400;
    /**
     * Null until a theme is applied; the getters then fall back to WHITE, and onLayout skips
     * recoloring.
     */
    private CustomColor mColor;
    /**
     * Null means getDefaultViewType falls back to SECONDARY.
     */
    private ViewType mDefaultViewType;

    public ResizableNavigationView(Context context) {
        super(context);
        init();
    }

    public ResizableNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ResizableNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //TODO check if this is necessary and memory allocation better than using mColor for despite onLayout is called so often
        if (mColor != null)
            updateNavigationViewColor(true, true);
        // Recoloring runs before the superclass lays out the children, and it allocates two
        // ColorStateList objects on every pass.
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Method to define correctly the NavigationView width depending on the screen size and current orientation.
     */
    private void init() {
        // Posting defers the sizing until the view has been added to its parent and has layout
        // params; the cast below requires that parent to be a DrawerLayout.
        post(new Runnable() {
            @Override public void run() {
                WindowUtils windowUtils = WindowUtils.getInstance(getContext());
                final int actionBarSize = ResourceUtils.getInstance(getContext()).getActionBarSize();
                int width;
                DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) getLayoutParams();
                // Example: in portrait with a screen width of 1080 px, an action bar of 168 px and
                // a cap that converts to 960 px, the width is min(912, 960) = 912. Landscape
                // subtracts from the height instead, so the drawer keeps the same width in both
                // orientations. For any other orientation, params.width is left unchanged but is
                // still reapplied.
                switch (windowUtils.getOrientation()) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        width = windowUtils.getWidth() - actionBarSize;
                        params.width = calculateWidth(width, getMaxWidth(windowUtils));
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        width = windowUtils.getHeight() - actionBarSize;
                        params.width = calculateWidth(width, getMaxWidth(windowUtils));
                        break;
                    default:
                        break;
                }
                setLayoutParams(params);
            }
        });
    }

    /**
     * Compares the {@param defaultWidth} with {@param maxWidth} returning the minor value.
     */
    private int calculateWidth(int defaultWidth, int maxWidth) {
        // When the two values are equal, maxWidth is returned, which is the same number.
        return defaultWidth >= maxWidth ? maxWidth : defaultWidth;
    }

    /**
     * Determine the maximum allowed width of {@link ResizableNavigationView}, depending on whether the device is a tablet
     *
     * @param windowUtils WindowUtils
     * @return the max allowed width in PixelUnit
     */
    private int getMaxWidth(WindowUtils windowUtils) {
        return windowUtils.getDimension(1,
                (windowUtils.isTablet()) ? MAX_TABLET_WIDTH : MAX_SMARTPHONE_WIDTH);
    }

    /**
     * Show the fake card options in the drawer menu
     */
    public void showFakeDebugCards(boolean show) {
        // Disabling the group as well as hiding it keeps hidden debug items from being activated.
        Menu menu = getMenu();
        menu.setGroupVisible(R.id.debug_categories, show);
        menu.setGroupEnabled(R.id.debug_categories, show);
    }

    /**
     * Update the visibility of each menu navigation item.
     */
    public void updateMenuItemsVisibility(User user) {
        Menu menu = getMenu();
        if (menu != null) {
            // Only top-level items are visited. Each one is resolved to a Category, whose per-user
            // rule decides both visibility and enabled state.
            for (int index = 0; index < menu.size(); index++) {
                MenuItem item = menu.getItem(index);
                Category category = Category.findCategoryByMenuItem(item);
                boolean visible = category.isVisible(getContext(), user);
                item.setVisible(visible);
                item.setEnabled(visible);
            }
        }
    }

    /**
     * Get the selected item on the Screen.
     */
    public MenuItem getSelectedMenuItem() {
        Menu menu = getMenu();
        if (menu != null) {
            // Returns the first checked top-level item. It returns null when the menu is null or
            // nothing is checked.
            for (int index = 0; index < menu.size(); index++) {
                MenuItem menuItem = menu.getItem(index);
                if (menuItem.isChecked())
                    return menuItem;
            }
        }
        return null;
    }

    /**
     * Set the selected item on the Screen.
     */
    public void setSelectedMenuItem(MenuItem menuItem) {
        // menuItem must not be null; the call is not guarded.
        menuItem.setChecked(true);
    }

    /**
     * Get the HEADER view (the first one in the layout).
     */
    public View getHeaderView() {
        // Index 0 is the first header added to the drawer.
        return super.getHeaderView(0);
    }

    /**
     * Set the navigation view color from the theme's menubar color
     * @param theme Theme
     */
    public void setNavigationViewTheme(Theme theme, boolean shouldAnimate) {
        // A null theme falls back to GRAY, unlike the WHITE fallback used when no color was ever
        // set.
        setNavigationViewColor((theme != null) ? theme.getMenubarColor() : CustomColor.GRAY, shouldAnimate);
    }

    /**
     * Defines the {@link NavigationView} color
     */
    private void setNavigationViewColor(CustomColor color, boolean hasToRefresh) {
        // The color is stored even without a refresh, so the next onLayout pass applies it anyway.
        this.mColor = color;
        if (hasToRefresh)
            updateNavigationViewColor(true, true);
    }

    /**
     * Update the {@link NavigationView} background and item colors
     */
    //TODO review this method: maybe contrast should be getted on each activation of navigation menu
    public void updateNavigationViewColor(boolean shouldColorizeBackground, boolean shouldColorizeOtherViews) {
        // Any exception is printed and swallowed, so a failed recolor leaves the previous colors
        // in place.
        try {
            if (shouldColorizeBackground)
                setBackgroundColor(getColor());

            if(shouldColorizeOtherViews)
                colorizeNavigationView(getContrast());

            // This log line runs on every call, which includes every onLayout pass once a color is
            // set.
            Log.i(getClass().getSimpleName(), "UPDATING_TOOLBAR_COLOR: " + getCustomColor().getHexColor() + " -> " + getContrast().name());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomColor getCustomColor() {
        return (mColor != null) ? mColor : CustomColor.WHITE;
    }

    public int getColor() {
            return getCustomColor().getColor();
    }

    public Contrast getContrast() {
        return getCustomColor().getContrast();
    }

    /**
     * Changing the default type shifts all three tints, because the checked and hint types are
     * derived from it.
     */
    public void setNavigationViewDefaultViewType(ViewType viewType, boolean hasToRefresh) {
        this.mDefaultViewType = viewType;
        if (hasToRefresh)
            updateNavigationViewColor(true, true);
    }

    public ViewType getDefaultViewType() {
        return (mDefaultViewType != null) ? mDefaultViewType : ViewType.SECONDARY;
    }

    /**
     * Checked items use the type one step more important than the default, and hints use the one
     * less important.
     */
    public static ViewType getCheckedViewType(ResizableNavigationView navigationView) {
        return navigationView.getDefaultViewType().getMostImportantViewType();
    }

    public static ViewType getDefaultViewType(ResizableNavigationView navigationView) {
        return navigationView.getDefaultViewType();
    }

    public static ViewType getHintViewType(ResizableNavigationView navigationView) {
        return navigationView.getDefaultViewType().getLessImportantViewType();
    }

    public int getContrastColor(ViewType viewType) {
        return getContrast().getContrastColor(viewType);
    }

    /**
     * Colorize menu item icons and text
     *
     * @param contrast Contrast
     */
    private void colorizeNavigationView(Contrast contrast) {
        Integer colorOfChecked = contrast.getContrastColor(getCheckedViewType(this));
        Integer colorOfDefault = contrast.getContrastColor(getDefaultViewType(this));
        Integer colorOfHint = contrast.getContrastColor(ResizableNavigationView.getHintViewType(this));

        // The three colors must line up with DrawableUtils.DEFAULT_STATES, in the order default,
        // checked, hint. The same array drives both the icon tint and the text color.
        int[] drawableTint = DrawableUtils.getColors(colorOfDefault, colorOfChecked, colorOfHint);
        setItemIconTintList(new ColorStateList(DrawableUtils.DEFAULT_STATES, drawableTint));
        setItemTextColor(new ColorStateList(DrawableUtils.DEFAULT_STATES, drawableTint));
    }

    public NavigationMenuView getNavigationMenuView() {
        // Only direct children are searched, and the first NavigationMenuView found is returned.
        // The result is null if none has been added yet.
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child instanceof NavigationMenuView) {
                return (NavigationMenuView) child;
            }
        }
        return null;
    }
}
