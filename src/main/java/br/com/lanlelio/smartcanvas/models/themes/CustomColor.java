package br.com.lanlelio.smartcanvas.models.themes;

import android.graphics.Color;

import java.io.Serializable;

/**
 * A colour and its contrast: whether content drawn on it (text, icons) should be dark or light.
 */
public class CustomColor implements Serializable {

	private static final long serialVersionUID = -5019128457325016384L;

	public static final CustomColor WHITE = new CustomColor(Color.WHITE);

	public static final CustomColor GRAY = new CustomColor(0xFF9E9E9E);

	private final int mColor;

	private final Contrast mContrast;

	/**
	 * The contrast follows the colour's brightness (YIQ): 128 and above takes dark content, below
	 * takes light content.
	 */
	public CustomColor(final int color) {
		this(color, (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 >= 128
				? Contrast.DARK : Contrast.LIGHT);
	}

	public CustomColor(final int color, final Contrast contrast) {
		mColor = color;
		mContrast = contrast;
	}

	public int getColor() {
		return mColor;
	}

	public Contrast getContrast() {
		return mContrast;
	}

	/**
	 * "#AARRGGBB".
	 */
	public String getHexColor() {
		return String.format("#%08X", mColor);
	}

	/**
	 * The colour of content drawn on a colour: DARK is black, LIGHT is white, each more
	 * transparent for less important views (Material text opacities). UNKNOWN is taken as DARK.
	 */
	public enum Contrast {
		DARK(0xDE000000, 0x8A000000, 0x61000000),
		LIGHT(0xFFFFFFFF, 0xB3FFFFFF, 0x80FFFFFF),
		UNKNOWN(0xDE000000, 0x8A000000, 0x61000000);

		private final int[] mContrastColors;

		Contrast(final int... contrastColors) {
			mContrastColors = contrastColors;
		}

		/**
		 * By ordinal (attribute value).
		 */
		public static Contrast getContrast(final int value) {
			return values()[value];
		}

		public int getContrastColor(final Theme.ViewType viewType) {
			return mContrastColors[viewType.ordinal()];
		}
	}
}
