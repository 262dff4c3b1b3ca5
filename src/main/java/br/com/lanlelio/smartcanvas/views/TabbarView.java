/*
 * Tints a TabLayout from a stored CustomColor: the color itself becomes the background, and
 * contrast colors picked by a Theme.ViewType go to the tab text and the selected-tab indicator.
 * The setters store the color or view type and apply them at once only when refresh is true,
 * through updateTabbarColor. After inflation, only the text and indicator colors are applied, and
 * only if a color was already set. An unset color reads as WHITE and an unset view type as
 * SECONDARY.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.Log;

import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;

public class TabbarView extends TabLayout {

    private CustomColor mColor;
    private Theme.ViewType mDefaultViewType;

    public TabbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabbarView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshView();
    }

    private void refreshView() {
        // Only text and indicator are recolored here, not the background; with no color stored,
        // inflation leaves the TabLayout's own styling untouched.
        if (mColor != null)
            colorizeTabbar(getContrast(), getDefaultViewType());
    }

    public void setTabbarTheme(Theme theme, boolean refresh) {
        // A null theme maps to GRAY, unlike the WHITE fallback getCustomColor uses when no color
        // was ever stored.
        setTabbarColor(theme != null ? theme.getToolbarColor() : CustomColor.GRAY, refresh);
    }

    public void setTabbarColor(CustomColor customColor, boolean refresh) {
        mColor = customColor;
        // With refresh false the color is only stored and shows up at the next updateTabbarColor
        // or onFinishInflate.
        if (refresh)
            updateTabbarColor();
    }

    public void setTabbarDefaultViewType(Theme.ViewType defaultViewType, boolean refresh) {
        mDefaultViewType = defaultViewType;
        if (refresh)
            updateTabbarColor();
    }

    public void updateTabbarColor() {
        // Any exception from coloring or logging is printed and swallowed, so the tab bar can be
        // left with only part of the new colors.
        try {
            setBackgroundColor(getColor());
            colorizeTabbar(getContrast(), getDefaultViewType());
            Log.i(getClass().getSimpleName(), "UPDATING_TABBAR_COLOR: " + getCustomColor().getHexColor() + " -> " + getContrast().name());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomColor getCustomColor() {
        // Every color getter goes through here, so none of them returns null even before a color
        // is set.
        return mColor != null ? mColor : CustomColor.WHITE;
    }

    public int getColor() {
        return getCustomColor().getColor();
    }

    public CustomColor.Contrast getContrast() {
        return getCustomColor().getContrast();
    }

    public Theme.ViewType getDefaultViewType() {
        return mDefaultViewType != null ? mDefaultViewType : Theme.ViewType.SECONDARY;
    }

    public int getContrastColor(Theme.ViewType viewType) {
        return getContrast().getContrastColor(viewType);
    }


    private void colorizeTabbar(final CustomColor.Contrast contrast, final Theme.ViewType defaultViewType) {
        // ColorStateList pairs DEFAULT_STATES with the colors by index, so the three contrast
        // colors (default type, its most important type, its less important type) must stay in the
        // order DrawableUtils.getColors expects.
        ColorStateList colorStates = new ColorStateList(DrawableUtils.DEFAULT_STATES, DrawableUtils.getColors(
                contrast.getContrastColor(defaultViewType),
                contrast.getContrastColor(defaultViewType.getMostImportantViewType()),
                contrast.getContrastColor(defaultViewType.getLessImportantViewType())));

        setTabTextColors(colorStates);
        // Both callers pass getDefaultViewType() as defaultViewType, so the indicator matches the
        // color of the first entry in the text color list.
        setSelectedTabIndicatorColor(contrast.getContrastColor(getDefaultViewType()));
    }
}
