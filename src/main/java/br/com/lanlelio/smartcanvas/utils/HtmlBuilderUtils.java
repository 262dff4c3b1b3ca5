/*
 * Collects an HTML fragment in one StringBuilder through chained calls that open tags, append text
 * and close tags, then passes the text to TextUtils.fromHtml to get a Spanned. Nothing checks that
 * tags are balanced, so callers must pair each open or openColor with a close.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.text.Spanned;

public class HtmlBuilderUtils {

    /**
     * Placeholder inside the COLOR tag text, replaced by the hex value in openColor.
     */
    public static final String COLOR = "[color]";

    private StringBuilder mData;

    public enum Type {
        BOLD("strong"),
        ITALIC("em"),
        COLOR("font color=\"#" + HtmlBuilderUtils.COLOR + "\""),
        SMALL("small");

        public final String mStringType;

        Type(String stringType) {
            this.mStringType = stringType;
        }

        @Override
        public String toString() {
            return mStringType;
        }
    }

    public HtmlBuilderUtils() {
        mData = new StringBuilder();
    }

    public HtmlBuilderUtils openColor(String colorHex) {
        // For example, openColor("ff0000") writes <font color="#ff0000">, because the '#' is
        // already in the template.
        mData.append("<").append(Type.COLOR.toString().replace(COLOR, colorHex)).append(">");
        return this;
    }

    public HtmlBuilderUtils append(String string) {
        mData.append(string);
        return this;
    }

    public HtmlBuilderUtils open(Type type) {
        mData.append("<").append(type).append(">");
        return this;
    }

    public HtmlBuilderUtils close(Type type) {
        // The COLOR tag text carries its attribute, so writing "</" + type would be invalid HTML.
        if (type == Type.COLOR) {
            mData.append("</font>");
        }
        else {
            mData.append("</").append(type).append(">");
        }
        return this;
    }

    public Spanned build() {
        // mData is not cleared, so later appends add to the same text.
        return TextUtils.fromHtml(mData.toString());
    }
}
