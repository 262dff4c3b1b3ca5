package br.com.lanlelio.smartcanvas.utils;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.StateSet;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.lang.reflect.Method;

import org.apache.commons.lang3.RandomUtils;

/**
 * Utility class for colorizing drawables.
 */
public class DrawableUtils {

	/**
	 * Default {@link PorterDuff.Mode} for applying color filters.
	 */
	public static final PorterDuff.Mode DEFAULT_PORTER_DUFF_MODE = PorterDuff.Mode.MULTIPLY;

	/**
	 * Default drawable to be used as background. Must be set according to current Android Version.
	 */
	public static final Drawable DEFAULT_DRAWABLE;

	static {
		// This runs when the class loads, so AppHelper.getResources() must already work by then.
		// Below Lollipop the default is a shape resource; from Lollipop on it is plain white.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			DEFAULT_DRAWABLE = AppHelper.getResources().getDrawable(R.drawable.shape_default);
		else
			DEFAULT_DRAWABLE = new ColorDrawable(CustomColor.WHITE.getColor());
	}

	/**
	 * Default states for {@link ColorFilterStateListDrawable}.
	 */
	public static final int[][] DEFAULT_STATES = { { android.R.attr.state_enabled, android.R.attr.state_activated },
			{ android.R.attr.state_enabled, android.R.attr.state_selected }, { android.R.attr.state_enabled, android.R.attr.state_checked },
			{ android.R.attr.state_enabled, android.R.attr.state_focused }, { android.R.attr.state_enabled, android.R.attr.state_pressed },
			{ -android.R.attr.state_enabled }, StateSet.WILD_CARD };

	/**
	 * Reflected StateListDrawable methods that are hidden from the public API.
	 */
	private static Method sGetStateDrawableIndex, sGetStateDrawable, sGetStateCount, sGetStateSet;

	/**
	 * Initializes reflection fields.
	 */
	static {
		// getMethod finds public methods only. If any lookup fails, the stack trace is printed and
		// the field stays null. getDrawableFromState then catches the resulting exception and
		// falls back to DEFAULT_DRAWABLE.
		try {
			try {
				sGetStateDrawableIndex = ColorFilterStateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
			} catch (NoSuchMethodException e) {
				// renamed findStateDrawableIndex in SDK 29 (Q)
				sGetStateDrawableIndex = ColorFilterStateListDrawable.class.getMethod("findStateDrawableIndex", int[].class);
			}
			sGetStateDrawable = ColorFilterStateListDrawable.class.getMethod("getStateDrawable", int.class);
			sGetStateCount = ColorFilterStateListDrawable.class.getMethod("getStateCount");
			sGetStateSet = ColorFilterStateListDrawable.class.getMethod("getStateSet", int.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get an array spaced properly to build the colors for the
	 * {@link ColorFilterStateListDrawable} drawable.
	 *
	 * @param colorNormal
	 *            normal state.
	 * @param colorHighlighted
	 *            highlighted state.
	 * @param colorDisabled
	 *            disabled state.
	 * @return color array sized and spaced properly.
	 */
	public static int[] getColors(Integer colorNormal, Integer colorHighlighted, Integer colorDisabled) {

		// one color for each of the seven default states
		final int[] colors = new int[7];

		// Colors are matched by index to DEFAULT_STATES: 0 to 4 are highlighted, 5 is disabled and
		// 6 is the wildcard. Without a normal color all seven entries stay 0. Example:
		// getColors(A, null, C) gives {A, A, A, A, A, C, A}.
		if (colorNormal == null)
			return colors;

		// the five highlighted states
		colors[0] = colorHighlighted != null ? colorHighlighted : colorNormal;
		colors[1] = colorHighlighted != null ? colorHighlighted : colorNormal;
		colors[2] = colorHighlighted != null ? colorHighlighted : colorNormal;
		colors[3] = colorHighlighted != null ? colorHighlighted : colorNormal;
		colors[4] = colorHighlighted != null ? colorHighlighted : colorNormal;

		// disabled state, falling back to the normal color, then the normal state
		colors[5] = colorDisabled != null ? colorDisabled : colorNormal;
		// Index 6 pairs with StateSet.WILD_CARD, which matches any state, so it carries the normal
		// color.
		colors[6] = colorNormal;

		return colors;
	}

	/**
	 * Wraps up a into a {@link ColorFilter} object using {@link PorterDuff.Mode#MULTIPLY} mode.
	 *
	 * @param contrast
	 *            contrast state of the desired color (NORMAL or HIGHLIGHTED).
	 * @return a wrapped color filter with the desired color.
	 */
	public static ColorFilter getColorFilter(CustomColor.Contrast contrast, Theme.ViewType viewType) {
		// contrast must not be null.
		return getColorFilter(contrast.getContrastColor(viewType));
	}

	/**
	 * Wraps up a into a {@link ColorFilter} object using {@link PorterDuff.Mode#MULTIPLY} mode.
	 * @param color
	 *            color to be applied (NORMAL or HIGHLIGHTED).
	 * @return a wrapped color filter with the desired color.
	 */
	public static ColorFilter getColorFilter(int color) {
		return getColorFilter(color, DEFAULT_PORTER_DUFF_MODE);
	}

	/**
	 * Wraps up a into a {@link ColorFilter} object using {@link PorterDuff.Mode} as filter mode.
	 * 
	 * @param color
	 *            color to be applied (NORMAL or HIGHLIGHTED).
	 * @param mode
	 *            {@link ColorFilter} mode to be applied.
	 * @return a wrapped color filter with the desired color.
	 */
	public static ColorFilter getColorFilter(int color, PorterDuff.Mode mode) {
		return new PorterDuffColorFilter(color, mode);
	}

	/**
	 * Creates a {@link SpannableString} from the text with a {@link ForegroundColorSpan} for the entire text length.
	 *
	 * @param text
	 *            the text to be colorized.
	 * @param contrast
	 *            color contrast of {@link SpannableString}.
	 * @param viewType
	 *            color view type of {@link SpannableString}.
	 *
	 * @return a new {@link SpannableString} colorized with the full text length.
	 */
	public static SpannableString getColorizedText(CharSequence text, CustomColor.Contrast contrast, Theme.ViewType viewType) {

		SpannableString colorizedText = new SpannableString(text);

		// The span covers 0 to length, so empty text gets a zero-length span.
		colorizedText.setSpan(new ForegroundColorSpan(contrast.getContrastColor(viewType)), 0, colorizedText.length(), 0);

		return colorizedText;
	}

	/**
	 * Gets a new {@link Drawable} with a {@link ColorFilter} applied.
	 *
	 * @param originalDrawable
	 *            normal state {@link Drawable}.
	 * @param contrast
	 *            state of desired color filter color (NORMAL or HIGHLIGHTED).
	 * @param viewType
	 *            color view type of desired color filter color.
	 * @return same {@link Drawable} with {@link ColorFilter} applied to it.
	 */
	public static Drawable applyColorFilter(Drawable originalDrawable, CustomColor.Contrast contrast, Theme.ViewType viewType) {

		int color = contrast.getContrastColor(viewType);
		return applyColorFilter(originalDrawable, color);
	}

	/**
	 * Gets a new {@link Drawable} with a {@link ColorFilter} applied.
	 *
	 * @param originalDrawable
	 *            normal state {@link Drawable}.
	 * @param color
	 *            desired color filter color (NORMAL or HIGHLIGHTED).
	 * @return same {@link Drawable} with {@link ColorFilter} applied to it.
	 */
	public static Drawable applyColorFilter(Drawable originalDrawable, int color) {

		return applyColorFilter(originalDrawable, color, DEFAULT_PORTER_DUFF_MODE);
	}

	/**
	 * Gets a new {@link Drawable} with a {@link ColorFilter} applied.
	 * 
	 * @param originalDrawable
	 *            normal state {@link Drawable} or {@link StateListDrawable}.
	 * @param color
	 *            desired color filter color (NORMAL or HIGHLIGHTED).
	 * @param mode
	 *            {@link ColorFilter} mode to be applied.
	 * @return same {@link Drawable} with {@link ColorFilter} applied to it.
	 */
	public static Drawable applyColorFilter(Drawable originalDrawable, int color, PorterDuff.Mode mode) {

		// A null drawable is returned as null. The filter is set on the given instance itself and
		// no copy is made, so pass a copy from getDrawableFromState when the original is shared.
		if (originalDrawable != null) {
			int usedColor = color;
			originalDrawable.setColorFilter(usedColor, mode);
		}

		return originalDrawable;
	}

	/**
	 * Gets default {@link StateListDrawable}.
	 * 
	 * @param originalDrawable
	 *            normal state {@link Drawable}.
	 * @param contrast
	 *            contrast state of the desired color (NORMAL or HIGHLIGHTED).
	 * @param viewType
	 *            color view type of {@link StateListDrawable}
	 * 
	 * @return {@link ColorFilterStateListDrawable} generated for the specified parameters.
	 */
	public static Drawable getStateListDrawable(Drawable originalDrawable, CustomColor.Contrast contrast, Theme.ViewType viewType) {

		// Highlighted states take the color of the most important related view type, and the
		// disabled state takes the less important one.
		Integer colorHighlighted = contrast.getContrastColor(viewType.getMostImportantViewType());
		Integer colorDisabled = contrast.getContrastColor(viewType.getLessImportantViewType());
		Integer colorNormal = contrast.getContrastColor(viewType);
		int[] colors = getColors(colorNormal, colorHighlighted, colorDisabled);

		return getStateListDrawable(originalDrawable, contrast, DEFAULT_STATES, colors);
	}

	/**
	 * Gets default {@link StateListDrawable}.
	 *
	 * @param originalDrawable
	 *            normal state {@link Drawable}.
	 * @param contrast
	 *            contrast state of the desired color (NORMAL or HIGHLIGHTED).
	 * @param colorNormal
	 *            color to be used for normal state.
	 * @param colorHighlighted
	 *            color to be used for highlighted state.
	 * @param colorDisabled
	 *            color to be used for disabled state.
	 *
	 * @return {@link ColorFilterStateListDrawable} generated for the specified parameters.
	 */
	public static Drawable getStateListDrawable(Drawable originalDrawable, CustomColor.Contrast contrast, Integer colorNormal, Integer colorHighlighted, Integer colorDisabled) {

		int[] colors = getColors(colorNormal, colorHighlighted, colorDisabled);
		return getStateListDrawable(originalDrawable, contrast, DEFAULT_STATES, colors);
	}

	/**
	 * Gets default {@link StateListDrawable}.
	 *
	 * @param originalDrawable
	 *            normal state {@link Drawable}.
	 * @param contrast
	 *            contrast state of the desired color (NORMAL or HIGHLIGHTED).
	 * @param states
	 *            states to be set (see {@link DrawableUtils} for a default set of states).
	 * @param colors
	 *            colors separated by name and state (see {@link #getColors(Integer, Integer, Integer)} for a possible way to generate this array).
	 * @return {@link ColorFilterStateListDrawable} generated for the specified parameters.
	 */
	public static Drawable getStateListDrawable(Drawable originalDrawable, CustomColor.Contrast contrast, int[][] states, int[] colors) {

		// Always stateful, so children stay uncolored and the filter is chosen in onStateChange.
		ColorFilterStateListDrawable selectorDrawable = new ColorFilterStateListDrawable(contrast, originalDrawable, states, colors, true);
		return selectorDrawable;
	}

	/**
	 * Gets normal state drawable.
	 * 
	 * @param originalDrawable
	 *            {@link ColorFilterStateListDrawable} to retrieve drawable from.
	 * @return {@link Drawable} referent drawable of the requested state.
	 */
	public static Drawable getDrawableNormal(Drawable originalDrawable) {
		return getDrawableFromState(originalDrawable, StateSet.WILD_CARD);
	}

	/**
	 * Gets the drawable of a randomly picked highlighted state.
	 *
	 * @param originalDrawable
	 *            {@link ColorFilterStateListDrawable} to retrieve drawable from.
	 * @return {@link Drawable} referent drawable of the requested state.
	 */
	public static Drawable getDrawableHighlighted(Drawable originalDrawable) {
		// nextInt(0, 5) excludes 5, so it picks index 0 to 4, one of the five enabled highlighted
		// states. getColors gives all five the same color.
		return getDrawableFromState(originalDrawable, DEFAULT_STATES[RandomUtils.nextInt(0, 5)]);
	}

	/**
	 * Gets disabled state drawable.
	 *
	 * @param originalDrawable
	 *            {@link ColorFilterStateListDrawable} to retrieve drawable from.
	 * @return {@link Drawable} referent drawable of the requested state.
	 */
	public static Drawable getDrawableDisabled(Drawable originalDrawable) {
		// Index 5 is the not-enabled state.
		return getDrawableFromState(originalDrawable, DEFAULT_STATES[5]);
	}

	/**
	 * Gets a copy of the drawable for the given state, or of {@link #DEFAULT_DRAWABLE} if none is found.
	 * 
	 * @param originalDrawable
	 *            {@link Drawable} or {@link ColorFilterStateListDrawable} to retrieve drawable from.
	 * @param state
	 *            state whose drawable is requested.
	 * @return {@link Drawable} referent drawable of the requested state.
	 */
	public static Drawable getDrawableFromState(Drawable originalDrawable, int[] state) {

		// A StateListDrawable yields its child for the state, and any other drawable yields
		// itself. Null input, a failed lookup or a missing child all fall back to
		// DEFAULT_DRAWABLE.
		Drawable newDrawable = null;
		try {
			if (originalDrawable != null) {
				if (originalDrawable instanceof StateListDrawable) {
					// Finds the index of the child matching state, then fetches that child.
					int index = (Integer) sGetStateDrawableIndex.invoke(originalDrawable, new Object[] { state });

					newDrawable = (Drawable) sGetStateDrawable.invoke(originalDrawable, index);
				} else
					newDrawable = originalDrawable;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (newDrawable == null)
				newDrawable = DEFAULT_DRAWABLE;
		}

		// If the drawable comes from a state list, we will want a new copy of it,
		// otherwise we will set colors to all drawables sharing the same reference
		return newDrawable.getConstantState().newDrawable(AppHelper.getResources());
	}

	/**
	 * {@link StateListDrawable} that applies a color filter for each state, with a contrast value
	 * (see {@link CustomColor.Contrast}).
	 */
	public static class ColorFilterStateListDrawable extends StateListDrawable {

		/**
		 * If this object is stateful or not.
		 */
		private final boolean isStateful;

		/**
		 * States associated with this drawable.
		 */
		private final int[][] mStates;

		/**
		 * Colors associated with each state.
		 */
		private final int[] mColors;

		/**
		 * Contrast value of colors.
		 */
		private CustomColor.Contrast mContrast;

		/**
		 * Constructor of {@link ColorFilterStateListDrawable}.
		 *
		 * @param contrast
		 *            color contrast.
		 * @param drawable
		 *            original drawable.
		 * @param states
		 *            states to be added to this drawable.
		 * @param colors
		 *            colors for each state.
		 * @param isStateful
		 *            whether colors are applied on state change.
		 */
		public ColorFilterStateListDrawable(CustomColor.Contrast contrast, Drawable drawable, int[][] states, int[] colors, boolean isStateful) {

			// states and colors are parallel arrays. colors needs at least as many entries as
			// states, because entry i of one is read together with entry i of the other.
			super();

			this.isStateful = isStateful;

			mStates = states;
			mColors = colors;

			// states and colors must be on the same position
			for (int i = 0; i < mStates.length; i++) {
				if (drawable instanceof StateListDrawable) {
					// add only the child drawable of the parent (StateListDrawable) for each state
					Drawable drawableFrame = getDrawableFromState(drawable, states[i]);

					// When stateful, children are added unfiltered and the filter for the whole
					// drawable is picked in onStateChange. When not stateful, each state gets its
					// own filtered copy, fixed at build time.
					if (isStateful) {
						addState(states[i], drawableFrame);
					} else {
						// NOTE: in this case, the ColorFilter will be applied to the child (it doesn't work for StateListDrawables)
						addState(states[i], applyColorFilter(getDrawableFromState(drawableFrame, mStates[i]), mColors[i]));
					}
				} else {
					// add the same drawable for each state (no StateListDrawable)
					if (isStateful) {
						// The same instance is added for every state.
						addState(states[i], drawable);
					} else {
						// getDrawableFromState returns a fresh copy on each call, so filtering it
						// leaves the caller's drawable and the other states untouched.
						addState(states[i], applyColorFilter(getDrawableFromState(drawable, mStates[i]), mColors[i]));
					}
				}
			}

			// set contrast
			mContrast = contrast;
		}

		@Override
		protected boolean onStateChange(int[] state) {

			// The filter is cleared first so that a state with no match keeps no filter from the
			// previous state. The loop stops at the first match, so order counts: with
			// DEFAULT_STATES, the wildcard at the end applies only when no earlier entry matches.
			if (isStateful) {
				// apply the color filter of the first matching state
				super.clearColorFilter();
				if (mStates != null) {
					for (int i = 0; i < mStates.length; i++) {
						if (StateSet.stateSetMatches(mStates[i], state)) {
							super.setColorFilter(DrawableUtils.getColorFilter(mColors[i]));
							break;
						}
					}
				}
			}
			// The superclass picks the child drawable for the new state.
			return super.onStateChange(state);
		}

		@Override
		public boolean isStateful() {
			// Views push state changes only to drawables that report true, so this defers to the
			// superclass; the constructor flag only selects how colors are applied.
			return super.isStateful();
		}

		/**
		 * @return contrast value of colors.
		 */
		public CustomColor.Contrast getContrast() {
			return mContrast;
		}
	}
}
