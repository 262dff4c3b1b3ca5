package br.com.lanlelio.smartcanvas.models.themes;

import android.graphics.Color;

import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's colours and fonts: three palettes of Material hues, the bar colours, the accent and
 * the fonts. Stored by ThemeManager as Gson JSON, so it holds only plain fields.
 * <p>
 * JSON (settings/themes.json): {"id", "date" (epoch ms), "toolbar", "tabbar", "menubar", "accent",
 * "colors": {"primary"|"secondary"|"background": {"N500": "#3F51B5", ...}},
 * "fonts": {"primary"|"secondary": "SANS_SERIF"|...}}. Colours are "#RRGGBB" or "#AARRGGBB";
 * anything left out keeps the plain default of {@link #Theme()}.
 */
public class Theme implements Serializable {

	private static final long serialVersionUID = 3349870316244536557L;

	private String mId;

	private long mDate;

	private long mLoadedTime;

	private CustomColor mToolbarColor;

	private CustomColor mTabbarColor;

	private CustomColor mMenubarColor;

	private CustomColor mAccentColor;

	/**
	 * [Palette ordinal][Hue ordinal].
	 */
	private CustomColor[][] mPalettes;

	/**
	 * [Font ordinal].
	 */
	private CustomTypeface.TTF[] mFonts;

	/**
	 * The plain default theme: white bars, gray accent and hues, sans-serif fonts.
	 */
	public Theme() {
		mId = "default";
		mLoadedTime = System.currentTimeMillis();
		mToolbarColor = CustomColor.WHITE;
		mTabbarColor = CustomColor.WHITE;
		mMenubarColor = CustomColor.WHITE;
		mAccentColor = CustomColor.GRAY;
		mPalettes = new CustomColor[Palette.values().length][Hue.values().length];
		for (CustomColor[] palette : mPalettes) {
			Arrays.fill(palette, CustomColor.GRAY);
		}
		mFonts = new CustomTypeface.TTF[Font.values().length];
		Arrays.fill(mFonts, CustomTypeface.TTF.SANS_SERIF);
	}

	public Theme(final JSONObject themeJson) throws JSONException {
		this();

		if (!themeJson.isNull("id")) {
			mId = themeJson.getString("id");
		}

		if (!themeJson.isNull("date")) {
			mDate = themeJson.getLong("date");
		}

		if (!themeJson.isNull("toolbar")) {
			mToolbarColor = parseColor(themeJson.getString("toolbar"));
		}

		if (!themeJson.isNull("tabbar")) {
			mTabbarColor = parseColor(themeJson.getString("tabbar"));
		}

		if (!themeJson.isNull("menubar")) {
			mMenubarColor = parseColor(themeJson.getString("menubar"));
		}

		if (!themeJson.isNull("accent")) {
			mAccentColor = parseColor(themeJson.getString("accent"));
		}

		if (!themeJson.isNull("colors")) {
			final JSONObject colorsJson = themeJson.getJSONObject("colors");
			for (Palette palette : Palette.values()) {
				final JSONObject paletteJson = colorsJson.optJSONObject(palette.name().toLowerCase(Locale.US));
				for (Hue hue : Hue.values()) {
					if (paletteJson != null && !paletteJson.isNull(hue.name())) {
						mPalettes[palette.ordinal()][hue.ordinal()] = parseColor(paletteJson.getString(hue.name()));
					}
				}
			}
		}

		if (!themeJson.isNull("fonts")) {
			final JSONObject fontsJson = themeJson.getJSONObject("fonts");
			for (Font font : Font.values()) {
				final String fontKey = font.name().toLowerCase(Locale.US);
				if (!fontsJson.isNull(fontKey)) {
					mFonts[font.ordinal()] = CustomTypeface.TTF.valueOf(fontsJson.getString(fontKey));
				}
			}
		}
	}

	private static CustomColor parseColor(final String color) {
		return new CustomColor(Color.parseColor(color));
	}

	/*** Getters ***/

	public String getId() {
		return mId;
	}

	/**
	 * The theme's own date; a newer one replaces the current theme.
	 */
	public Date getDate() {
		return new Date(mDate);
	}

	/**
	 * True while the theme was loaded less than THEME_CACHE_MAX_AGE_IN_MINUTES ago.
	 */
	public boolean isUpdated() {
		return System.currentTimeMillis() - mLoadedTime < ConstantsHelper.THEME_CACHE_MAX_AGE_IN_MINUTES * 60 * 1000L;
	}

	public CustomColor getToolbarColor() {
		return mToolbarColor;
	}

	public CustomColor getTabbarColor() {
		return mTabbarColor;
	}

	public CustomColor getMenubarColor() {
		return mMenubarColor;
	}

	public CustomColor getAccentColor() {
		return mAccentColor;
	}

	public CustomColor getColorFromHue(final Palette palette, final Hue hue) {
		return mPalettes[palette.ordinal()][hue.ordinal()];
	}

	public CustomColor getPrimaryColorFromHue(final Hue hue) {
		return getColorFromHue(Palette.PRIMARY, hue);
	}

	public CustomColor getSecondaryColorFromHue(final Hue hue) {
		return getColorFromHue(Palette.SECONDARY, hue);
	}

	public CustomColor getBackgroundColorFromHue(final Hue hue) {
		return getColorFromHue(Palette.BACKGROUND, hue);
	}

	public CustomTypeface getTypeface(final Font font) {
		return mFonts[font.ordinal()].getCustomTypeface();
	}

	/*** Enums (attribute values map by ordinal) ***/

	public enum Palette {
		PRIMARY, SECONDARY, BACKGROUND;

		public static Palette getPalette(final int value) {
			return values()[value];
		}
	}

	/**
	 * Material hues: N50 to N900, then the accents A100 to A700.
	 */
	public enum Hue {
		N50, N100, N200, N300, N400, N500, N600, N700, N800, N900, A100, A200, A400, A700;

		public static Hue getHue(final int value) {
			return values()[value];
		}
	}

	public enum Font {
		PRIMARY, SECONDARY;

		public static Font getFont(final int value) {
			return values()[value];
		}
	}

	/**
	 * How important a view's content is, most important first; it picks the contrast colour's
	 * opacity (see {@link CustomColor.Contrast#getContrastColor(ViewType)}).
	 */
	public enum ViewType {
		PRIMARY, SECONDARY, HINT;

		public static ViewType getViewType(final int value) {
			return values()[value];
		}

		/**
		 * One step more important (PRIMARY stays PRIMARY); used for checked/highlighted states.
		 */
		public ViewType getMostImportantViewType() {
			return values()[Math.max(ordinal() - 1, 0)];
		}

		/**
		 * One step less important (HINT stays HINT); used for hints and disabled states.
		 */
		public ViewType getLessImportantViewType() {
			return values()[Math.min(ordinal() + 1, values().length - 1)];
		}
	}
}
