/*
 * Toolbar that tints its icons, texts, spinner and search field from a CustomColor, and hosts an
 * optional spinner and search box looked up by id among its inflated children. The searchable and
 * showSpinner flags come from XML attributes; configView, configSpinner and configSearchView then
 * reset them and call refreshView, which applies visibility and registers this instance as the
 * listener for the spinner, the search field's text and keys, and the clear button. Those events
 * update mQuery or mSpinnerPosition and are forwarded to the callbacks stored in fields.
 * onFinishInflate must run before any config or query call, since those dereference the looked-up
 * child views. Once a color is set, every layout pass reapplies background and tint.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.UserDrawableHelper;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;

public class ToolbarView extends Toolbar implements SoftKeyboardUtils.SoftKeyboardChanged, AdapterView.OnItemSelectedListener, TextWatcher, View.OnKeyListener, View.OnClickListener {

    private boolean mIsSearchable;
    private String mQuery;

    private Spinner mSpinner;
    private boolean mHasSpinner;
    private int mSpinnerPosition;
    private AdapterView.OnItemSelectedListener mSpinnerCallback;

    private ViewGroup mSearchContainer;
    private EditText mSearchField;
    private SearchFieldViewCallback mSearchCallback;
    /**
     * True only while setQuery calls setText, so onTextChanged can tell programmatic changes from
     * typing.
     */
    private boolean mSettingQuery;

    private ImageView mSearchClearButton;

    private CustomColor mColor;
    private Theme.ViewType mDefaultViewType;

    private SoftKeyboardUtils mSoftKeyboard;
    /**
     * Changed only through the SoftKeyboardUtils callbacks registered in configSearchView; false
     * until the first show event.
     */
    private boolean mKeyboardIsShowing;

    private ToolbarTitleViewCallback mToolbarCallback;

    public ToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ToolbarView(Context context) {
        super(context);
        init(null);
    }

    /**
     * These three helpers map the toolbar's default view type to the highlighted, normal and hint
     * types that doColorizing turns into colors.
     */
    public static Theme.ViewType getCheckedViewType(ToolbarView toolbar) {
        return toolbar.getDefaultViewType().getMostImportantViewType();
    }

    public static Theme.ViewType getDefaultViewType(ToolbarView toolbar) {
        return toolbar.getDefaultViewType();
    }

    public static Theme.ViewType getHintViewType(ToolbarView toolbar) {
        return toolbar.getDefaultViewType().getLessImportantViewType();
    }

    /**
     * Without attrs, as in the code-only constructor, both flags keep their default of false.
     */
    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ToolbarView);
            mIsSearchable = a.getBoolean(R.styleable.ToolbarView_searchable, false);
            mHasSpinner = a.getBoolean(R.styleable.ToolbarView_showSpinner, false);
            a.recycle();
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // refreshView dereferences all four of these views, so the inflated layout must contain
        // every one of these ids.
        mSpinner = (Spinner) findViewById(R.id.spinner);
        mSearchContainer = (ViewGroup) findViewById(R.id.search_container);
        mSearchField = (EditText) findViewById(R.id.search_field);
        mSearchClearButton = (ImageView) findViewById(R.id.search_clear);
        refreshView();
    }

    @Override
    protected void onLayout(final boolean changed, int l, int t, int r, int b) {
        // Running on each layout pass repeats setBackgroundColor and the full recursive tint,
        // which also reaches children added since the last explicit update, such as menu items.
        if (mColor != null)
            updateToolbarColor(true, true);

        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        try {

            // Reads Toolbar's private title view by reflection (forceAccess true) to set color,
            // 22px left padding and 18sp size; if the read fails or yields null, the catch falls
            // back to only setting the text color.
            TextView titleTextView = (TextView) FieldUtils.readField(this, "mTitleTextView", true);
            titleTextView.setTextColor(getContrastColor(getDefaultViewType().getMostImportantViewType()));
            titleTextView.setPadding(22,0,0,0);
            titleTextView.setTextSize(18);
        } catch (Exception e) {
            setTitleTextColor(getContrastColor(getDefaultViewType().getMostImportantViewType()));
        }
    }

    @Override
    public void setSubtitle(int resId) {
        setSubtitle(getContext().getText(resId));
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        super.setSubtitle(subtitle);
        try {
            TextView titleTextView = (TextView) FieldUtils.readField(this, "mSubtitleTextView", true);
            // The subtitle takes the default view type's color here, while the title takes the
            // most important one.
            titleTextView.setTextColor(getContrastColor(getDefaultViewType()));
            titleTextView.setPadding(22,0,0,0);
            titleTextView.setTextSize(14);
        } catch (Exception e) {
            setSubtitleTextColor(getContrastColor(getDefaultViewType()));
        }
    }

    /**
     * Recolors children, applies the visibility flags, then rewires listeners; the watcher is
     * removed before it is added so repeated calls don't stack duplicate text watchers.
     */
    private void refreshView() {
        if (mColor != null)
            colorizeToolbar(getContrast());

        mSpinner.setVisibility(mHasSpinner ? View.VISIBLE : View.GONE);
        mSearchContainer.setVisibility(mIsSearchable ? View.VISIBLE: View.GONE);

        mSpinner.setOnItemSelectedListener(ToolbarView.this);
        mSearchField.removeTextChangedListener(ToolbarView.this);
        mSearchField.addTextChangedListener(ToolbarView.this);
        mSearchField.setOnKeyListener(ToolbarView.this);
        mSearchField.setFocusable(true);
        mSearchClearButton.setOnClickListener(this);
    }

    /**
     * Turns off spinner and search, then forwards clicks and long clicks to the callback; the long
     * click is consumed only when a callback is present.
     */
    public void configView(ToolbarTitleViewCallback callback) {
        setHasSpinner(false);
        setIsSearchable(false);
        mToolbarCallback = callback;
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                if (mToolbarCallback != null)
                    mToolbarCallback.onToolbarClicked(ToolbarView.this);

            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {

                if (mToolbarCallback != null)
                    mToolbarCallback.onToolbarLongClicked(ToolbarView.this);

                return mToolbarCallback != null;
            }
        });
        refreshView();
    }

    public void configSpinner(BaseAdapter spinnerAdapter, int spinnerPosition, AdapterView.OnItemSelectedListener spinnerCallback) {
        // A null adapter hides the spinner, and setSpinnerPosition then does nothing because the
        // adapter is null.
        setHasSpinner(spinnerAdapter != null);
        mSpinner.setAdapter(spinnerAdapter);
        mSpinnerCallback = spinnerCallback;
        // The boolean goes straight to Spinner.setSelection as its second argument;
        // mSpinnerPosition is not updated here but only in onItemSelected.
        setSpinnerPosition(spinnerPosition, false);
        refreshView();

    }

    /**
     * softKeyboardUtils must be non-null; each call registers this instance with it again.
     */
    public void configSearchView(String query, SoftKeyboardUtils softKeyboardUtils, SearchFieldViewCallback searchCallback) {
        setIsSearchable(true);
        mSoftKeyboard = softKeyboardUtils;
        mSoftKeyboard.addSoftKeyboardCallback(this);
        mSearchCallback = searchCallback;
        // false, so loading the initial query does not report a search.
        setQuery(query, false);
        refreshView();
    }

    public Spinner getSpinnerView() {
        return mSpinner;
    }

    public void setHasSpinner(boolean hasSpinner) {
        mHasSpinner = hasSpinner;
    }

    public int getSpinnerPosition() {
        return mSpinnerPosition;
    }

    public void setSpinnerPosition(int position, boolean callListener) {
        SpinnerAdapter spinnerAdapter = mSpinner.getAdapter();
        // Positions outside 0..count-1, or a missing adapter, are ignored without error; e.g.
        // position 3 on a 3-item adapter changes nothing.
        if (spinnerAdapter != null && position >= 0 && position < spinnerAdapter.getCount())
            mSpinner.setSelection(position, callListener);
    }

    public void setIsSearchable(boolean isSearchable) {
        mIsSearchable = isSearchable;
    }

    public boolean isSearchable() {
        return mIsSearchable;
    }

    public EditText getSearchView() {
        return mSearchField;
    }

    public String getQuery() {
        return mQuery;
    }

    /**
     * setText runs onTextChanged synchronously; the mSettingQuery guard lets it update the clear
     * button without calling onSearch, so the callback fires at most once here and only when
     * callSearchListener is true.
     */
    public void setQuery(String query, boolean callSearchListener) {
        mQuery = query;
        mSettingQuery = true;
        mSearchField.setText(mQuery);
        mSettingQuery = false;
        if (callSearchListener && mSearchCallback != null)
            mSearchCallback.onSearch(mSearchField, mQuery);

        // Enabled only for a query with non-whitespace text; null, "" or "  " disable the clear
        // button.
        mSearchClearButton.setEnabled(!StringUtils.isBlank(mQuery));
    }

    public void setToolbarTheme(Theme theme, boolean refresh) {
        // A null theme maps to GRAY, while an unset color reads as WHITE in getCustomColor.
        setToolbarColor(theme == null ? CustomColor.GRAY : theme.getToolbarColor(), refresh);
    }

    public void setToolbarColor(CustomColor customColor, boolean refresh) {
        mColor = customColor;
        if (refresh)
            updateToolbarColor(true, true);
    }

    public void setToolbarDefaultViewType(final Theme.ViewType defaultViewType, boolean refresh) {
        mDefaultViewType = defaultViewType;
        if (refresh)
            updateToolbarColor(true, true);
    }

    /**
     * The two flags choose which steps run; any exception is printed and swallowed, possibly
     * leaving the background changed but the children untinted.
     */
    public void updateToolbarColor(boolean changeBkg, boolean recolorize) {
        try {
            if (changeBkg)
                setBackgroundColor(getColor());

            if (recolorize)
                colorizeToolbar(getContrast());

            Log.i(getClass().getSimpleName(), "UPDATING_TOOLBAR_COLOR: " + getCustomColor().getHexColor() + " -> " + getContrast().name());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomColor getCustomColor() {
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

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        // getSpinnerPosition reports the last position delivered to this listener, 0 before any
        // selection event.
        mSpinnerPosition = position;
        if (mSpinnerCallback != null) {
            mSpinnerCallback.onItemSelected(parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        if (mSpinnerCallback != null) {
            mSpinnerCallback.onNothingSelected(parent);
        }
    }

    /**
     * Focus changes always happen; the keyboard calls do nothing unless configSearchView supplied
     * a SoftKeyboardUtils.
     */
    public void setSearchFocus(boolean hasFocus) {
        if (hasFocus) {
            mSearchField.requestFocus();
            mSearchField.requestFocusFromTouch();
            showKeyboard();
        } else {
            mSearchField.clearFocus();
            hideKeyboard();
        }
    }

    public void showKeyboard() {
        if (mSoftKeyboard != null) {
            mSoftKeyboard.openSoftKeyboard();
        }
    }

    public void hideKeyboard() {
        if (mSoftKeyboard != null) {
            mSoftKeyboard.closeSoftKeyboard();
        }
    }

    public boolean keyboardIsShowing() {
        return mKeyboardIsShowing;
    }

    @Override
    public void onSoftKeyboardHide() {
        mKeyboardIsShowing = false;
    }

    @Override
    public void onSoftKeyboardShow() {
        mKeyboardIsShowing = true;
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Fires for typing and for setText alike; outside setQuery every character change reports
        // a search, e.g. typing "ab" calls onSearch with "a" then "ab".
        mQuery = s.toString();
        if (mSearchCallback != null && !mSettingQuery)
            mSearchCallback.onSearch(mSearchField, mQuery);

        // INVISIBLE rather than GONE keeps the button's space, so the field does not shift when
        // the query becomes blank.
        mSearchClearButton.setVisibility(!StringUtils.isBlank(mQuery) ? View.VISIBLE : View.INVISIBLE);
        mSearchClearButton.setEnabled(!StringUtils.isBlank(mQuery));
    }

    @Override
    public void afterTextChanged(final Editable s) {

    }

    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        Log.d(getClass().getSimpleName(), String.format("onKey: %d (%s)", keyCode, event.toString()));

        // Acting only on key-up makes one Enter press search once; focus and keyboard are released
        // only when a search callback exists.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            mQuery = mSearchField.getText().toString();
            if (mSearchCallback != null) {
                mSearchCallback.onSearch(mSearchField, mQuery);
                setSearchFocus(false);
            }

        }
        // Returning false lets the EditText still process every key, Enter included.
        return false;
    }

    @Override
    public void onClick(final View v) {
        // Empties the field and reports the cleared query to the search callback.
        if (v == mSearchClearButton)
            setQuery(null, true);
    }

    /**
     * Recolors each direct child recursively, then the title and subtitle with the most important
     * type, then the search field and clear button through ThemedLayoutInflateUtils.
     */
    private void colorizeToolbar(CustomColor.Contrast contrast) {

        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            doColorizing(child, contrast);
        }
        setTitleTextColor(contrast.getContrastColor(getDefaultViewType().getMostImportantViewType()));
        setSubtitleTextColor(contrast.getContrastColor(getDefaultViewType().getMostImportantViewType()));


        ThemedLayoutInflateUtils.setTextColor(mSearchField, getDefaultViewType(), getContrast(), false);
        ThemedLayoutInflateUtils.setImageColor(mSearchClearButton, getDefaultViewType(), getContrast(), true);
    }

    private void doColorizing(View v, CustomColor.Contrast contrast) {
        /*
         *  Aqui é onde você muda a cor da imagem do icone no toolbar!
         */
        Integer itemColorHighlighted = contrast.getContrastColor(getCheckedViewType(this));

        Integer itemColorNormal = contrast.getContrastColor(getDefaultViewType(this));

        Integer itemColorHint = contrast.getContrastColor(getHintViewType(this));

        ColorFilter theColorFilter = DrawableUtils.getColorFilter(itemColorNormal);
        // ImageButton is also an ImageView, so a button's drawable gets filtered again in the next
        // branch; only that branch skips the toolbar logo.
        if (v instanceof ImageButton) {
            try {
                ((ImageButton) v).getDrawable().setColorFilter(theColorFilter);
            } catch (Exception ignored) {
            }
        }
        if (v instanceof ImageView) {
            try {
                if (((ImageView) v).getDrawable() != getLogo()) {
                    ((ImageView) v).getDrawable().setColorFilter(theColorFilter);
                }
            } catch (Exception ignored) {
            }
        }
        if (v instanceof TextView) {
            ((TextView) v).setTextColor(v.isEnabled() ? itemColorHighlighted : itemColorHint);
        }

        if (v instanceof Spinner) {
            ((Spinner) v).getBackground().setColorFilter(theColorFilter);
        }

        // An ActionMenuView is a ViewGroup too, so its children are reached both by this recursion
        // and by the menu-specific pass below; failures on single children are ignored so the rest
        // still get tinted.
        if (v instanceof ViewGroup) {
            for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) {
                try {
                    View child = ((ViewGroup) v).getChildAt(j);
                    doColorizing(child, contrast);
                } catch (Exception ignored) {
                }
            }
        }
        if (v instanceof ActionMenuView) {
            for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
                final View child = ((ActionMenuView) v).getChildAt(j);
                if (child instanceof ActionMenuItemView) {
                    try {
                        Drawable[] drawables = ((ActionMenuItemView) child).getCompoundDrawables();
                        for (int k = 0; k < drawables.length; k++) {
                            if (drawables[k] != null) {
                                Drawable flashable = drawables[k];
                                // Only compound drawables of type UserDrawableHelper are filtered;
                                // other menu icons keep their own colors.
                                if (flashable instanceof UserDrawableHelper) {
                                    flashable.setColorFilter(DrawableUtils.getColorFilter(itemColorNormal));
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }

    }


    /**
     * Called from setQuery when asked, on every typed change outside setQuery, and on Enter
     * key-up.
     */
    public interface SearchFieldViewCallback {
        void onSearch(EditText view, String query);
    }

    /**
     * Fired by the click and long-click listeners that configView installs on the toolbar.
     */
    public interface ToolbarTitleViewCallback {
        void onToolbarClicked(ToolbarView toolbar);
        void onToolbarLongClicked(ToolbarView toolbar);
    }
}
