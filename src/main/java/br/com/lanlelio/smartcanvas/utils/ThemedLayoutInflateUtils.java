/*
 * A LayoutInflater factory that builds each view during inflation and then restyles it from custom
 * XML attributes against the current Theme. onCreateView first calls getView, which tries
 * ViewPagerHack or DrawerLayoutHack substitutes, then the activity, then the AppCompat delegate,
 * then a list of class-name prefixes. It then calls configView, which reads the view's attributes
 * into the one shared ViewThemeConfigs and applies colors, backgrounds, contrast-derived colors,
 * typefaces and opacity in a fixed order before clearing the config. Because mAttrs is reused for
 * every view, load, apply and clear must finish for one view before the next begins. Static
 * helpers build color state lists and state-list drawables through DrawableUtils, and getContrast
 * walks up the hierarchy to find a contrast stored on a background.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.LayoutInflaterFactory;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.CustomTypeface;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;
import br.com.lanlelio.smartcanvas.views.TabbarView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;
import br.com.lanlelio.smartcanvas.views.hacks.DrawerLayoutHack;
import br.com.lanlelio.smartcanvas.views.hacks.ViewPagerHack;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import static br.com.lanlelio.smartcanvas.utils.DrawableUtils.DEFAULT_STATES;
import static br.com.lanlelio.smartcanvas.utils.DrawableUtils.applyColorFilter;
import static br.com.lanlelio.smartcanvas.utils.DrawableUtils.getColorFilter;
import static br.com.lanlelio.smartcanvas.utils.DrawableUtils.getColors;
import static br.com.lanlelio.smartcanvas.utils.DrawableUtils.getStateListDrawable;

/**
 * Utility Class which has useful method to set theme colors and backgrounds
 */
@SuppressWarnings("unused")
public class ThemedLayoutInflateUtils implements LayoutInflaterFactory {
    /**
     * Prefixes tried in order by LayoutInflater.createView, which joins prefix and name, so the
     * empty prefix lets fully qualified XML tags resolve as written, and the first prefix whose
     * class loads wins. For example, "TextView" fails under "" and "android.app." and then loads
     * as "android.widget.TextView".
     */
    private static final String[] sClassPrefixList = {
            "",
            "android.app.",
            "android.view.",
            "android.widget.",
            "android.webkit.",
            AppHelper.getPackageName() + ".views.",
            AppHelper.getBasePackageName() + ".views.",
            AppHelper.getPackageName() + ".views.hacks.",
            AppHelper.getBasePackageName() + ".views.hacks."
    };

    /**
     * May be null when built through the no-argument constructor; then getView skips the hack,
     * activity and AppCompat steps, and configView skips the toast and snackbar test hooks.
     */
    private final BaseActivity mActivity;
    /**
     * One instance shared by every view this factory configures; configView(Context, View, View,
     * AttributeSet) loads it, applies it and clears it for each view in turn.
     */
    private final ViewThemeConfigs mAttrs;

    /**
     * Resolved once in the constructor and only assigned there, so every view inflated by one
     * factory uses the same theme, and it is never null once construction ends.
     */
    private Theme mTheme;


    // <editor-fold desc="Public Methods">



    // <editor-fold desc="ThemedLayout Methods">

    // <editor-fold desc="Constructors">
    public ThemedLayoutInflateUtils() {
        // With no activity the theme comes from ThemeManager, and views are built only through the
        // prefix loop in getView.
        this(null);
    }

    public ThemedLayoutInflateUtils(BaseActivity baseActivity) {
        mActivity = baseActivity;
        mAttrs = new ViewThemeConfigs();

        // The activity's own theme takes precedence over the global one; if both give null, a
        // fresh default Theme is used so later calls on mTheme need no null checks.
        mTheme = mActivity != null ? mActivity.getCurrentTheme() : ThemeManager.getInstance().getCurrentTheme();
        if (mTheme == null) {
            mTheme = new Theme();
        }
        Log.i(getClass().getSimpleName(), "USING_THEME: " + mTheme.getId());
    }
    // </editor-fold>

    // <editor-fold desc="Implements LayoutInflaterFactory">
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attributeSet) {

        // Creation and styling are separate steps; if getView returns null, configView does
        // nothing and the null return leaves creation to the inflater's default path.
        View view = this.getView(context, parent, name, attributeSet);
        view = configView(context, parent, view, attributeSet);

        return view;
    }
    // </editor-fold>

    // <editor-fold desc="Internal Methods">
    public View getView(Context context, View parent, Class<? extends View> viewClass, AttributeSet attributeSet) {
        // Only the simple name is passed on, so a class outside the prefix list cannot be found by
        // the prefix loop through this overload; for example, ProgressBar becomes "ProgressBar"
        // and loads as "android.widget.ProgressBar".
        return getView(context, parent, viewClass.getSimpleName(), attributeSet);
    }

    public View getView(Context context, View parent, String name, AttributeSet attributeSet) {
        View view = null;

        if (mActivity != null) {
            // Matched by substring, so both short and fully qualified tags containing "ViewPager"
            // get the substitute; both checks run, so a name containing both words ends up as
            // DrawerLayoutHack.
            if (name.contains("ViewPager")) {
                view = new ViewPagerHack(mActivity, attributeSet);
            }
            if (name.contains("DrawerLayout")) {
                view = new DrawerLayoutHack(mActivity, attributeSet);
            }

            // <editor-fold desc="AppCompat Layout Inflation">
            if (view == null) {
                // Only reached when no substitute was chosen; a null result here falls through to
                // the AppCompat delegate.
                view = mActivity.onCreateView(parent, name, context, attributeSet);
            }
            if (view == null) {
                // The AppCompat delegate maps framework tags to their AppCompat widgets; tags it
                // does not handle give null and move on to the prefix loop.
                view = mActivity.getDelegate().createView(parent, name, context, attributeSet);
            }
            // </editor-fold>

            // <editor-fold desc="Custom Layout Inflation">
            if (view == null) {
                // Each prefix is tried until one yields a view.
                LayoutInflater inflater = LayoutInflater.from(context);
                for (String prefix : sClassPrefixList) {
                    if (view == null) {
                        try {
                            view = inflater.createView(name, prefix, attributeSet);
                            if (view != null) {
                                break;
                            }
                        } catch (Exception ignored) {
                            if (view != null) {
                                break;
                            }
                        } catch (Throwable e) {
                            if (view == null) {
                                throw e;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            // </editor-fold>

        } else {
            // Without an activity, the prefix loop is the only way a view is built; if every
            // prefix fails, null is returned.
            LayoutInflater inflater = LayoutInflater.from(context);
            for (String prefix : sClassPrefixList) {
                if (view == null) {
                    try {
                        view = inflater.createView(name, prefix, attributeSet);
                        if (view != null) {
                            break;
                        }
                    } catch (Exception ignored) {
                        if (view != null) {
                            break;
                        }
                    } catch (Throwable e) {
                        if (view == null) {
                            throw e;
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        return view;
    }

    /**
     * loadThemedAttrs as shown always returns true, so apply and clear run for every non-null
     * view, and the clear resets the shared config before the next view is inflated.
     */
    public View configView(Context context, View parent, View view, AttributeSet attributeSet) {
        if (view != null) {
            boolean loaded = mAttrs.loadThemedAttrs(context, view.getClass(), attributeSet);
            if (loaded) {
                view = configView(context, parent, view, mAttrs);
                mAttrs.clearThemedAttrs();
            }
        }

        return view;
    }

    /**
     * Steps run in this order: test hooks, foreground color, background color, bar roles, contrast
     * colors, separator background, typefaces and link color, opacity, custom theme hooks, then
     * invalidate. Later steps can overwrite earlier ones; for example, a bar role replaces an
     * explicit background.
     */
    public View configView(Context context, View parent, View view, ViewThemeConfigs handlerTheme) {
        if ((view != null) && (handlerTheme != null)) {
            // The test strings only produce diagnostics of the form "ClassName (id) -> message";
            // they change nothing about the view.
            if (handlerTheme.hasTestLog()) {
                Log.i(getClass().getSimpleName(), String.format("%s (%d) -> %s", view.getClass().getSimpleName(), view.getId(), handlerTheme.getTestLog()));
            }

            if (handlerTheme.hasTestToast() && (mActivity != null)) {
                mActivity.showToast(String.format("%s (%d) -> %s", view.getClass().getSimpleName(), view.getId(), handlerTheme.getTestToast()));
            }
            if (handlerTheme.hasTestSnackbar() && (mActivity != null)) {
                mActivity.showSnackbar(String.format("%s (%d) -> %s", view.getClass().getSimpleName(), view.getId(), handlerTheme.getTestSnackbar()));
            }

            // A fixed color wins over a themed one when both attributes are present.
            if (handlerTheme.hasFixedColor()) {
                CustomColor color = handlerTheme.getFixedColor();
                CustomColor colorHighlighted = handlerTheme.getFixedColorHighlighted();
                setColor(view, color, colorHighlighted);
            } else if (handlerTheme.hasThemedColor()) {
                Theme.Palette palette = handlerTheme.getThemedColorPalette();
                Theme.Hue hue = handlerTheme.getThemedColorHue();
                Theme.Hue hueHighlighted = handlerTheme.getThemedColorHighlightedHue();

                // The hue is looked up in the chosen palette of the current theme; for example,
                // palette from themedColorPalette plus hue from themedColorHue gives the normal
                // color, and an optional highlighted hue from the same palette gives the pressed
                // color.
                CustomColor color = mTheme.getColorFromHue(palette, hue);
                CustomColor colorHighlighted = null;
                if (hueHighlighted != null) {
                    colorHighlighted = mTheme.getColorFromHue(palette, hueHighlighted);
                }
                setColor(view, color, colorHighlighted);
            }

            // Same fixed-before-themed rule as the foreground color, but applied through
            // setBackgroundColor, which wraps the existing background.
            if (handlerTheme.hasFixedBackgroundColor()) {
                CustomColor backgroundColor = handlerTheme.getFixedBackgroundColor();
                CustomColor colorHighlighted = handlerTheme.getFixedBackgroundColorHighlighted();
                setBackgroundColor(view, backgroundColor, colorHighlighted);
            } else if (handlerTheme.hasThemedBackgroundColor()) {
                Theme.Palette palette = handlerTheme.getThemedBackgroundColorPalette();
                Theme.Hue hue = handlerTheme.getThemedBackgroundColorHue();
                Theme.Hue hueHighlighted = handlerTheme.getThemedBackgroundColorHighlightedHue();

                CustomColor color = mTheme.getColorFromHue(palette, hue);
                CustomColor colorHighlighted = null;
                if (hueHighlighted != null) {
                    colorHighlighted = mTheme.getColorFromHue(palette, hueHighlighted);
                }
                setBackgroundColor(view, color, colorHighlighted);
            }

            // Bar roles run after the explicit background steps, so a view marked as a bar always
            // ends with the theme's bar color as its background.
            if (handlerTheme.isToolbar()) {
                setBackgroundColor(view, mTheme.getToolbarColor(), null);
            }

            if (handlerTheme.isTabbar()) {
                setBackgroundColor(view, mTheme.getTabbarColor(), null);
            }

            if (handlerTheme.isMenubar()) {
                setBackgroundColor(view, mTheme.getMenubarColor(), null);
            }

            // The fixed contrast is combined with the view type to pick the color. For TextView
            // and SearchView a null contrast falls back to the contrast of the toolbar color;
            // ImageView and other views receive the contrast as read.
            if (handlerTheme.hasFixedContrast()) {
                CustomColor.Contrast contrast = handlerTheme.getFixedContrast();
                Theme.ViewType type = handlerTheme.getViewType();
                boolean multiState = handlerTheme.isMultiState();

                // SearchView is tested after TextView, and ImageView after SearchView, so a view
                // matching an earlier check never reaches a later branch.
                if (view instanceof TextView) {
                    setTextColor(((TextView) view), type, (contrast != null) ? contrast : mTheme.getToolbarColor().getContrast(), multiState);
                } else if (view instanceof SearchView) {
                    // getChildren includes nested TextViews such as the query field, so each one
                    // gets the contrast color.
                    List<TextView> textViews = getChildren(view, TextView.class);
                    for (TextView textView : textViews) {
                        setTextColor(textView, type, (contrast != null) ? contrast : mTheme.getToolbarColor().getContrast(), multiState);
                    }

                    // The magnifier icon inside the AppCompat SearchView is tinted separately
                    // because it is an ImageView, not a TextView.
                    ImageView imgView = ((ImageView) view.findViewById(R.id.search_mag_icon));
                    setImageColor(imgView, type, (contrast != null) ? contrast : mTheme.getToolbarColor().getContrast(), multiState);
                } else if (view instanceof ImageView) {
                    setImageColor((ImageView) view, type, contrast, multiState);
                } else {
                    setColor(view, type, contrast, multiState);
                }

            } else if (handlerTheme.hasThemedContrast()) {
                // The parent background hue attribute, when read as non-null, decides the contrast
                // directly; otherwise getContrast searches the view and its ancestors for a stored
                // contrast.
                Theme.Palette palette = handlerTheme.getThemedParentPalette();
                Theme.Hue parentBackgroundHue = handlerTheme.getThemedParentBackgroundHue();
                Theme.ViewType viewType = handlerTheme.getViewType();
                boolean multiState = handlerTheme.isMultiState();

                CustomColor.Contrast parentContrast;
                if (parentBackgroundHue != null) {
                    parentContrast = mTheme.getColorFromHue(palette, parentBackgroundHue).getContrast();
                } else {
                    // A view just created by the factory usually has no parent yet, so the walk in
                    // getContrast goes on from the parent passed in by the inflater.
                    parentContrast = getContrast(parent, view);
                }

                if (view instanceof TextView) {
                    setTextColor(((TextView) view), viewType, (parentContrast != null) ? parentContrast : mTheme.getToolbarColor().getContrast(), multiState);
                } else if (view instanceof SearchView) {
                    List<TextView> textViews = getChildren(view, TextView.class);
                    for (TextView textView : textViews) {
                        setTextColor(textView, viewType, (parentContrast != null) ? parentContrast : mTheme.getToolbarColor().getContrast(), multiState);
                    }

                    ImageView imgView = ((ImageView) view.findViewById(R.id.search_mag_icon));
                    setImageColor(imgView, viewType, (parentContrast != null) ? parentContrast : mTheme.getToolbarColor().getContrast(), multiState);
                } else if (view instanceof ImageView) {
                    setImageColor((ImageView) view, viewType, parentContrast, multiState);
                } else {
                    setColor(view, viewType, parentContrast, multiState);
                }
            }

            // Separators get their background color from the parent contrast only below API 21.
            if (handlerTheme.isSeparator() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
                Theme.Palette palette = handlerTheme.getThemedParentPalette();
                Theme.Hue parentBackgroundHue = handlerTheme.getThemedParentBackgroundHue();
                Theme.ViewType viewType = handlerTheme.getViewType();

                CustomColor.Contrast parentContrast;
                if (parentBackgroundHue != null) {
                    parentContrast = mTheme.getColorFromHue(palette, parentBackgroundHue).getContrast();
                } else {
                    parentContrast = getContrast(parent, view);
                }

                // Same contrast lookup as the themed contrast branch, but the result is used as a
                // plain background color for the view type.
                view.setBackgroundColor(parentContrast.getContrastColor(viewType));
            }

            // Every TextView in the subtree, the view itself included, gets a typeface. Without
            // typeface attributes the theme's PRIMARY font is used, so every themed TextView ends
            // with a theme font.
            if (view instanceof TextView || view instanceof SearchView) {
                List<TextView> textViews = getChildren(view, TextView.class);
                for (TextView textView : textViews) {
                    if (handlerTheme.hasFixedTypeface()) {
                        CustomTypeface.TTF customTTF = handlerTheme.getFixedTypeface();
                        setTypeface(textView, customTTF.getCustomTypeface());
                    } else if (handlerTheme.hasThemedTypeface()) {
                        Theme.Font font = handlerTheme.getThemedFont();
                        setTypeface(textView, mTheme.getTypeface(font));
                    } else {
                        Theme.Font font = Theme.Font.PRIMARY;
                        setTypeface(textView, mTheme.getTypeface(font));
                    }
                    // Link color comes from the theme's secondary palette at hue A200, whatever
                    // the other attributes are.
                    textView.setLinkTextColor(mTheme.getSecondaryColorFromHue(Theme.Hue.A200).getColor());
                }
            }

            // Applied last among attribute-driven steps, so it scales whatever colors were set
            // above.
            if (handlerTheme.hasFixedOpacity()) {
                setOpacity(view, handlerTheme.getFixedOpacity());
            }

            // Custom views receive the whole theme so they can style their own internal parts,
            // which the attribute steps above do not reach.
            if (view instanceof ResizableNavigationView) {
                ((ResizableNavigationView) view).setNavigationViewTheme(mTheme, false);
            }

            if (view instanceof ToolbarView) {
                ((ToolbarView) view).setToolbarTheme(mTheme, false);
            }

            if (view instanceof TabbarView) {
                ((TabbarView) view).setTabbarTheme(mTheme, false);
            }

            // postInvalidate schedules a redraw so the new drawables and colors are drawn.
            view.postInvalidate();
        }

        return view;
    }

    /**
     * Depth-first collection that puts the view itself before its descendants; for a ViewGroup
     * holding one TextView inside a nested layout, the result is just that TextView.
     */
    private <T extends View> List<T> getChildren(View view, Class<T> clazz) {
        List<T> children = new ArrayList<>();
        // isAssignableFrom makes sure the unchecked cast below matches T, including subclasses
        // such as EditText when T is TextView.
        if (clazz.isAssignableFrom(view.getClass())) {
            children.add(((T) view));
        }

        if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                children.addAll(getChildren(((ViewGroup) view).getChildAt(c), clazz));
            }
        }

        return children;
    }
    // </editor-fold>

    // </editor-fold>



    // <editor-fold desc="ThemedViews Methods">

    // <editor-fold desc="CustomColor Methods">
    public static void setColor(View view, CustomColor color, CustomColor colorHighlighted) {
        // Builds normal, highlighted and disabled colors and hands them to getColors in the order
        // matching DEFAULT_STATES. Any exception, such as a null color, is printed and ignored so
        // one bad attribute does not stop inflation.
        try {
            int normal = color.getColor();
            // Without a highlighted color the pressed state reuses the normal color, so touching
            // the view shows no color change.
            int highlighted = (colorHighlighted != null) ? colorHighlighted.getColor() : normal;
            // Disabled is the normal color at alpha 128; for example, 0xFF2196F3 becomes
            // 0x802196F3.
            int disabled = ColorUtils.setAlphaComponent(normal, 128);
            int[] colors = getColors(normal, highlighted, disabled);

            // TextView gets the same state list for text and hint.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(new ColorStateList(DEFAULT_STATES, colors));
                ((TextView) view).setHintTextColor(new ColorStateList(DEFAULT_STATES, colors));
            } else if (view instanceof ProgressBar) {
                // ProgressBar gets a new material progress drawable instead of a tinted copy of
                // its old one.
                Drawable drawable;
                if (((ProgressBar) view).isIndeterminate()) {
                    // Equal minimum width and height select the circular indeterminate drawable;
                    // for example, 48 by 48 is circular, while 48 by 4 is horizontal.
                    if (ViewCompat.getMinimumWidth(view) == ViewCompat.getMinimumHeight(view)) {
                        drawable = new IndeterminateProgressDrawable(view.getContext());
                    } else {
                        drawable = new IndeterminateHorizontalProgressDrawable(view.getContext());
                    }

                    ((ProgressBar) view).setIndeterminateDrawable(drawable);
                } else {
                    drawable = new HorizontalProgressDrawable(view.getContext());
                    ((ProgressBar) view).setProgressDrawable(drawable);
                }

                // SRC_IN replaces the drawable's color with the normal color while keeping its
                // shape; the highlighted and disabled colors are not used for progress bars.
                drawable.setColorFilter(getColorFilter(color.getColor(), PorterDuff.Mode.SRC_IN));
            } else if (view instanceof ImageView) {
                ((ImageView) view).setColorFilter(getColorFilter(color.getColor(), PorterDuff.Mode.SRC_ATOP));
            } else {
                // Other views keep their current background inside a state-list drawable that also
                // records the color's contrast, which getContrast can later read from child views.
                view.setBackgroundDrawable(getStateListDrawable(view.getBackground(), color.getContrast(), DEFAULT_STATES, colors));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only normal and optional highlighted colors are passed, and the disabled color is left null.
     * As with setColor, failures are printed and ignored.
     */
    public static void setBackgroundColor(View view, CustomColor backgroundColor, CustomColor backgroundColorHighlighted) {
        try {
            int normal = backgroundColor.getColor();
            Integer highlighted = (backgroundColorHighlighted != null) ? backgroundColorHighlighted.getColor() : null;
            Integer disabled = null;

            Drawable drawable = getStateListDrawable(view.getBackground(), backgroundColor.getContrast(), normal, highlighted, disabled);
            view.setBackgroundDrawable(drawable);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions are printed and ignored so inflation goes on.
     */
    public static void setOpacity(View view, float opacity) {
        try {
            view.setAlpha(opacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the current style, such as bold or italic, by asking the custom typeface for that
     * style; a TextView without a typeface is treated as NORMAL.
     */
    public static void setTypeface(TextView textView, CustomTypeface customTypeface) {
        try {
            textView.setTypeface(customTypeface.getTypeface((textView.getTypeface() != null) ? textView.getTypeface().getStyle() : Typeface.NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // </editor-fold>

    // <editor-fold desc="ThemedColor Methods">
    public static void setColor(View view, Theme.ViewType viewType, CustomColor.Contrast parentContrast, boolean multiState) {
        // Without multiState all three colors come from the same view type, so the state list
        // looks the same in every state; with it, highlighted and disabled use the more and less
        // important view types.
        try {
            int normal = parentContrast.getContrastColor(viewType);
            int highlighted = parentContrast.getContrastColor(multiState ? viewType.getMostImportantViewType() : viewType);
            int disabled = parentContrast.getContrastColor(multiState ? viewType.getLessImportantViewType() : viewType);
            int[] colors = getColors(normal, highlighted, disabled);

            view.setBackgroundDrawable(getStateListDrawable(view.getBackground(), parentContrast, DEFAULT_STATES, colors));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With multiState the image drawable, or the background when no image is set, is wrapped in a
     * state list; without it a single color filter for the view type is applied to the image.
     */
    public static void setImageColor(ImageView view, Theme.ViewType viewType, CustomColor.Contrast parentContrast, boolean multiState) {
        try {
            if (multiState) {
                int normal = parentContrast.getContrastColor(viewType);
                int highlighted = parentContrast.getContrastColor(multiState ? viewType.getMostImportantViewType() : viewType);
                int disabled = parentContrast.getContrastColor(multiState ? viewType.getLessImportantViewType() : viewType);
                int[] colors = getColors(normal, highlighted, disabled);

                if (view.getDrawable() != null) {
                    view.setImageDrawable(getStateListDrawable(view.getDrawable(), parentContrast, DEFAULT_STATES, colors));
                } else {
                    view.setBackgroundDrawable(getStateListDrawable(view.getBackground(), parentContrast, DEFAULT_STATES, colors));
                }
            } else {
                view.setColorFilter(getColorFilter(parentContrast, viewType));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The hint always uses the less important view type, even when multiState is false.
     */
    public static void setTextColor(TextView textView, Theme.ViewType viewType, CustomColor.Contrast parentContrast, boolean multiState) {
        try {
            int normal = parentContrast.getContrastColor(viewType);
            int highlighted = parentContrast.getContrastColor(multiState ? viewType.getMostImportantViewType() : viewType);
            int disabled = parentContrast.getContrastColor(multiState ? viewType.getLessImportantViewType() : viewType);
            int[] colors = getColors(normal, highlighted, disabled);

            textView.setHintTextColor(parentContrast.getContrastColor(viewType.getLessImportantViewType()));
            textView.setTextColor(new ColorStateList(DEFAULT_STATES, colors));

            // getCompoundDrawables returns left, top, right and bottom, with null for missing
            // positions, which are left as they are.
            Drawable[] drawables = textView.getCompoundDrawables();
            for (int d = 0; d < drawables.length; d++) {
                Drawable drawable = drawables[d];
                if (drawable != null) {
                    if (multiState) {
                        drawables[d] = getStateListDrawable(drawable, parentContrast, DEFAULT_STATES, colors);
                    } else {
                        // Without multiState a new drawable is created from the constant state and
                        // then color-filtered for the view type.
                        drawables[d] = applyColorFilter(drawable.getConstantState().newDrawable(AppHelper.getResources()), parentContrast, viewType);
                    }
                }
            }

            if ((drawables != null) && (drawables.length > 0)) {
                // Reapplies all four positions with their intrinsic bounds, so the replaced
                // drawables show at their natural size.
                textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // </editor-fold>

    // </editor-fold>



    public static CustomColor.Contrast getContrast(View parent, View view) {
        // Returns the contrast stored on the first ColorFilterStateListDrawable background found
        // on the view, then on each attached ancestor, then on the parent passed in and its
        // ancestors. Recursive calls pass a null parent, so the fallback is tried only once. With
        // nothing found, UNKNOWN is returned; for example, an unattached view with a plain
        // background inside such a parent returns the parent's contrast after one step.
        Drawable backgroundDrawable = (view != null) ? view.getBackground() : null;
        if ((backgroundDrawable != null) && (backgroundDrawable instanceof DrawableUtils.ColorFilterStateListDrawable)) {
            return ((DrawableUtils.ColorFilterStateListDrawable) backgroundDrawable).getContrast();
        } else if ((view != null) && (view.getParent() != null)) {
            return getContrast(null, (View) view.getParent());
        } else if (parent != null) {
            return getContrast(null, parent);
        }
        return CustomColor.Contrast.UNKNOWN;
    }

    // </editor-fold>



    // <editor-fold desc="Nested Classes">
    public class ViewThemeConfigs {
        // <editor-fold desc="Private Properties">
        private boolean mHasFixedColor;
        /**
         * Each has flag reflects whether its triggering attribute was present on the current view,
         * and only then are the matching value fields filled.
         */
        private boolean mHasThemedColor;
        private boolean mHasFixedBackgroundColor;
        private boolean mHasThemedBackgroundColor;
        private boolean mHasFixedContrast;
        private boolean mHasThemedContrast;
        private boolean mHasFixedTypeface;
        private boolean mHasThemedTypeface;
        private boolean mHasFixedOpacity;

        /**
         * Fixed values are literal colors from XML; themed values are palette and hue pairs
         * resolved against mTheme in configView.
         */
        private CustomColor mFixedColor;
        private CustomColor mFixedColorHighlighted;
        private Theme.Palette mThemedColorPalette;
        private Theme.Hue mThemedColorHue;
        private Theme.Hue mThemedColorHighlightedHue;

        private CustomColor mFixedBackgroundColor;
        private CustomColor mFixedBackgroundColorHighlighted;
        private Theme.Palette mThemedBackgroundColorPalette;
        private Theme.Hue mThemedBackgroundColorHue;
        private Theme.Hue mThemedBackgroundColorHighlightedHue;

        /**
         * Bar roles select the theme's toolbar, tabbar or menubar color; separator selects the
         * pre-API-21 contrast background.
         */
        private boolean mIsToolbar;
        private boolean mIsTabbar;
        private boolean mIsMenubar;
        private boolean mIsSeparator;

        /**
         * View type and multiState are shared by the fixed and themed contrast paths, and each
         * path reads them when its attribute is present.
         */
        private Theme.ViewType mViewType;
        private boolean mIsMultiState;
        private CustomColor.Contrast mFixedContrast;
        private Theme.Palette mThemedParentPalette;
        private Theme.Hue mThemedParentBackgroundHue;

        private CustomTypeface.TTF mFixedTypeface;
        private Theme.Font mThemedFont;
        private float mFixedOpacity;

        /**
         * True only between loadThemedAttrs and clearThemedAttrs.
         */
        private boolean mAttrsIsLoaded;
        private AttributeSet mAttributeSet;

        /**
         * Optional diagnostic strings; null when the attribute is absent.
         */
        private String mTestLog;
        private String mTestToast;
        private String mTestSnackbar;
        // </editor-fold>


        // <editor-fold desc="Public Methods">
        public boolean loadThemedAttrs(Context context, Class viewClass, AttributeSet attributeSet) {
            // Reads the app's View styleable from the view's attribute set; the has flags come
            // from attribute presence, and values are parsed only when their flag is set. A themed
            // color is triggered by its hue attribute, so a palette attribute alone applies
            // nothing. The default indices passed to getInt apply only when the triggering
            // attribute is present and the companion attribute is missing.
            int[] commonAttrs = R.styleable.View;

            mAttributeSet = attributeSet;
            TypedArray arrayAttrs = context.obtainStyledAttributes(mAttributeSet, commonAttrs);
            mTestLog = arrayAttrs.getString(R.styleable.View_testLog);
            mTestToast = arrayAttrs.getString(R.styleable.View_testToast);
            mTestSnackbar = arrayAttrs.getString(R.styleable.View_testSnackbar);

            mHasFixedColor = arrayAttrs.hasValue(R.styleable.View_fixedColor);
            mHasThemedColor = arrayAttrs.hasValue(R.styleable.View_themedColorHue);
            mHasFixedBackgroundColor = arrayAttrs.hasValue(R.styleable.View_fixedBackgroundColor);
            mHasThemedBackgroundColor = arrayAttrs.hasValue(R.styleable.View_themedBackgroundColorHue);

            mIsToolbar = arrayAttrs.getBoolean(R.styleable.View_isToolbar, false);
            mIsTabbar = arrayAttrs.getBoolean(R.styleable.View_isTabbar, false);
            mIsMenubar = arrayAttrs.getBoolean(R.styleable.View_isMenubar, false);
            mIsSeparator = arrayAttrs.getBoolean(R.styleable.View_isSeparator, false);

            // Themed contrast is triggered by the parent background hue attribute, so a parent
            // palette alone does nothing.
            mHasFixedContrast = arrayAttrs.hasValue(R.styleable.View_fixedContrast);
            mHasThemedContrast = arrayAttrs.hasValue(R.styleable.View_themedParentBackgroundHue);

            mHasFixedTypeface = arrayAttrs.hasValue(R.styleable.View_fixedTypeface);
            mHasThemedTypeface = arrayAttrs.hasValue(R.styleable.View_themedFont);
            mHasFixedOpacity = arrayAttrs.hasValue(R.styleable.View_fixedOpacity);

            if (mHasFixedColor) {
                mFixedColor = new CustomColor(arrayAttrs.getColor(R.styleable.View_fixedColor, 0));
                mFixedColorHighlighted = (arrayAttrs.hasValue(R.styleable.View_fixedColorHighlighted) ? new CustomColor(arrayAttrs.getColor(R.styleable.View_fixedColorHighlighted, 0)) : null);
            }
            if (mHasThemedColor) {
                mThemedColorPalette = Theme.Palette.getPalette(arrayAttrs.getInt(R.styleable.View_themedColorPalette, 0));
                mThemedColorHue = Theme.Hue.getHue(arrayAttrs.getInt(R.styleable.View_themedColorHue, 5));
                mThemedColorHighlightedHue = arrayAttrs.hasValue(R.styleable.View_themedColorHighlightedHue) ? Theme.Hue.getHue(arrayAttrs.getInt(R.styleable.View_themedColorHighlightedHue, 10)) : null;
            }
            if (mHasFixedBackgroundColor) {
                mFixedBackgroundColor = new CustomColor(arrayAttrs.getColor(R.styleable.View_fixedBackgroundColor, 0));
                mFixedBackgroundColorHighlighted = (arrayAttrs.hasValue(R.styleable.View_fixedBackgroundColorHighlighted) ? new CustomColor(arrayAttrs.getColor(R.styleable.View_fixedBackgroundColorHighlighted, 0)) : null);
            }
            if (mHasThemedBackgroundColor) {
                mThemedBackgroundColorPalette = Theme.Palette.getPalette(arrayAttrs.getInt(R.styleable.View_themedBackgroundColorPalette, 2));
                mThemedBackgroundColorHue = Theme.Hue.getHue(arrayAttrs.getInt(R.styleable.View_themedBackgroundColorHue, 5));
                mThemedBackgroundColorHighlightedHue = arrayAttrs.hasValue(R.styleable.View_themedBackgroundColorHighlightedHue) ? Theme.Hue.getHue(arrayAttrs.getInt(R.styleable.View_themedBackgroundColorHighlightedHue, 10)) : null;
            }
            // If both contrast attributes are present, both blocks read the same viewType and
            // multiState attributes, so the second read gives the same values.
            if (mHasFixedContrast) {
                mFixedContrast = CustomColor.Contrast.getContrast(arrayAttrs.getInt(R.styleable.View_fixedContrast, 0));
                mViewType = Theme.ViewType.getViewType(arrayAttrs.getInt(R.styleable.View_viewType, 0));
                mIsMultiState = arrayAttrs.getBoolean(R.styleable.View_isMultiState, false);
            }
            if (mHasThemedContrast) {
                mThemedParentPalette = Theme.Palette.getPalette(arrayAttrs.getInt(R.styleable.View_themedParentPalette, 2));
                mThemedParentBackgroundHue = Theme.Hue.getHue(arrayAttrs.getInt(R.styleable.View_themedParentBackgroundHue, 0));
                mViewType = Theme.ViewType.getViewType(arrayAttrs.getInt(R.styleable.View_viewType, 0));
                mIsMultiState = arrayAttrs.getBoolean(R.styleable.View_isMultiState, false);
            }
            if (mHasFixedTypeface) {
                mFixedTypeface = CustomTypeface.TTF.getCustomTypeface(arrayAttrs.getInt(R.styleable.View_fixedTypeface, 0));
            }
            if (mHasThemedTypeface) {
                mThemedFont = Theme.Font.getFont(arrayAttrs.getInt(R.styleable.View_themedFont, 0));
            }
            if (mHasFixedOpacity) {
                // Opacity defaults to fully opaque when the value cannot be read.
                mFixedOpacity = arrayAttrs.getFloat(R.styleable.View_fixedOpacity, 1f);
            }

            // The TypedArray must be recycled once all reads are done and must not be used after
            // this.
            arrayAttrs.recycle();
            mAttrsIsLoaded = true;
            // Always true, which configView relies on to clear the config after applying it.
            return mAttrsIsLoaded;
        }

        /**
         * Resets the per-view values to their defaults so the next inflated view does not inherit
         * this one's settings, and returns false to match mAttrsIsLoaded.
         */
        public boolean clearThemedAttrs() {
            mAttributeSet = null;
            mTestLog = null;
            mTestToast = null;
            mTestSnackbar = null;

            mHasFixedColor = false;
            mHasThemedColor = false;
            mHasFixedBackgroundColor = false;
            mHasThemedBackgroundColor = false;

            mIsToolbar = false;
            mIsTabbar = false;
            mIsMenubar = false;

            mHasFixedContrast = false;
            mHasThemedContrast = false;
            mHasFixedTypeface = false;
            mHasThemedTypeface = false;
            mHasFixedOpacity = false;

            mFixedColor = null;
            mFixedColorHighlighted = null;
            mThemedColorPalette = null;
            mThemedColorHue = null;
            mThemedColorHighlightedHue = null;

            mFixedBackgroundColor = null;
            mFixedBackgroundColorHighlighted = null;
            mThemedBackgroundColorPalette = null;
            mThemedBackgroundColorHue = null;
            mThemedBackgroundColorHighlightedHue = null;

            mViewType = null;
            mIsMultiState = false;
            mFixedContrast = null;
            mThemedParentPalette = null;
            mThemedParentBackgroundHue = null;

            mFixedTypeface = null;
            mThemedFont = null;
            // Zero is only a cleared value; it is read only when hasFixedOpacity is true, which
            // was set together with a value read in loadThemedAttrs.
            mFixedOpacity = 0f;

            mAttrsIsLoaded = false;
            return mAttrsIsLoaded;
        }

        public AttributeSet getAttributeSet() {
            return mAttributeSet;
        }

        public boolean hasTestLog() {
            return mTestLog != null;
        }

        public String getTestLog() {
            return mTestLog;
        }

        public boolean hasTestToast() {
            return mTestToast != null;
        }

        public String getTestToast() {
            return mTestToast;
        }

        public boolean hasTestSnackbar() {
            return mTestSnackbar != null;
        }

        public String getTestSnackbar() {
            return mTestSnackbar;
        }

        /**
         * Lets a caller tell whether values from a load are still in place or already cleared.
         */
        public boolean isAttrsIsLoaded() {
            return mAttrsIsLoaded;
        }

        public boolean hasFixedColor() {
            return mHasFixedColor;
        }

        public CustomColor getFixedColor() {
            return mFixedColor;
        }

        public CustomColor getFixedColorHighlighted() {
            return mFixedColorHighlighted;
        }

        public boolean hasThemedColor() {
            return mHasThemedColor;
        }

        public Theme.Palette getThemedColorPalette() {
            return mThemedColorPalette;
        }

        public Theme.Hue getThemedColorHue() {
            return mThemedColorHue;
        }

        public Theme.Hue getThemedColorHighlightedHue() {
            return mThemedColorHighlightedHue;
        }

        public boolean hasFixedBackgroundColor() {
            return mHasFixedBackgroundColor;
        }

        public CustomColor getFixedBackgroundColor() {
            return mFixedBackgroundColor;
        }

        public CustomColor getFixedBackgroundColorHighlighted() {
            return mFixedBackgroundColorHighlighted;
        }

        public boolean hasThemedBackgroundColor() {
            return mHasThemedBackgroundColor;
        }

        public Theme.Palette getThemedBackgroundColorPalette() {
            return mThemedBackgroundColorPalette;
        }

        public Theme.Hue getThemedBackgroundColorHue() {
            return mThemedBackgroundColorHue;
        }

        public Theme.Hue getThemedBackgroundColorHighlightedHue() {
            return mThemedBackgroundColorHighlightedHue;
        }

        public boolean isToolbar() {
            return mIsToolbar;
        }

        public boolean isTabbar() {
            return mIsTabbar;
        }

        public boolean isMenubar() {
            return mIsMenubar;
        }

        public boolean isSeparator() {
            return mIsSeparator;
        }

        /**
         * Null unless a fixed or themed contrast attribute was present on the current view.
         */
        public Theme.ViewType getViewType() {
            return mViewType;
        }

        public boolean isMultiState() {
            return mIsMultiState;
        }

        public boolean hasFixedContrast() {
            return mHasFixedContrast;
        }

        public CustomColor.Contrast getFixedContrast() {
            return mFixedContrast;
        }

        public boolean hasThemedContrast() {
            return mHasThemedContrast;
        }

        public Theme.Palette getThemedParentPalette() {
            return mThemedParentPalette;
        }

        public Theme.Hue getThemedParentBackgroundHue() {
            return mThemedParentBackgroundHue;
        }

        public boolean hasFixedTypeface() {
            return mHasFixedTypeface;
        }

        public CustomTypeface.TTF getFixedTypeface() {
            return mFixedTypeface;
        }

        public boolean hasThemedTypeface() {
            return mHasThemedTypeface;
        }

        public Theme.Font getThemedFont() {
            return mThemedFont;
        }

        public boolean hasFixedOpacity() {
            return mHasFixedOpacity;
        }

        /**
         * Meaningful only when hasFixedOpacity returns true; setAlpha expects values from 0 to 1.
         */
        public float getFixedOpacity() {
            return mFixedOpacity;
        }
        // </editor-fold>
    }
    // </editor-fold>
}
