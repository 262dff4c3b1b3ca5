package br.com.lanlelio.smartcanvas.models.themes;

import android.graphics.Typeface;

/**
 * A font family. No font file is bundled, so each {@link TTF} maps to a family the platform has.
 */
public class CustomTypeface {

	private final String mFamilyName;

	private CustomTypeface(final String familyName) {
		mFamilyName = familyName;
	}

	/**
	 * The family in the given {@link Typeface} style (NORMAL, BOLD, ITALIC, BOLD_ITALIC).
	 */
	public Typeface getTypeface(final int style) {
		return Typeface.create(mFamilyName, style);
	}

	public enum TTF {
		SANS_SERIF("sans-serif"),
		SANS_SERIF_LIGHT("sans-serif-light"),
		SANS_SERIF_MEDIUM("sans-serif-medium"),
		SANS_SERIF_CONDENSED("sans-serif-condensed"),
		SERIF("serif"),
		MONOSPACE("monospace");

		private final CustomTypeface mCustomTypeface;

		TTF(final String familyName) {
			mCustomTypeface = new CustomTypeface(familyName);
		}

		/**
		 * By ordinal (attribute value).
		 */
		public static TTF getCustomTypeface(final int value) {
			return values()[value];
		}

		public CustomTypeface getCustomTypeface() {
			return mCustomTypeface;
		}
	}
}
