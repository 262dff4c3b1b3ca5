package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.unbescape.html.HtmlEscape;
import org.unbescape.json.JsonEscape;
import org.unbescape.xml.XmlEscape;

public class TextUtils {

    /**
     * Keys are powers of 1000. floorEntry picks the largest key not above the value.
     */
    private static final NavigableMap<Long, String> SUFFIXES = new TreeMap<>();
    static {
        SUFFIXES.put(1000l, "k");
        SUFFIXES.put(1000000l, "M");
        SUFFIXES.put(1000000000l, "G");
        SUFFIXES.put(1000000000000l, "T");
        SUFFIXES.put(1000000000000000l, "P");
        SUFFIXES.put(1000000000000000000l, "E");
    }

    /**
     * Method {@code unescapeText} Unescape special character, include Html, xml e json
     *
     * @param text Text to unescape
     * @return String with text unescaped
     */
    public static String unescapeText(String text) {
        // Unescaped in order: JSON first, then XML, then HTML.
        return HtmlEscape.unescapeHtml(XmlEscape.unescapeXml(JsonEscape.unescapeJson(text)));
    }

    /**
     * Method {@code fromHtml} convert a html string to a Android Spanned to be used with
     * TextView, EditText, View, etc.
     *
     * @param htmlText String with Html to be converted
     * @return Spanned based in the html text
     */
    public static Spanned fromHtml(String htmlText) {
        return htmlText != null ? Html.fromHtml(htmlText) : null;
    }

    /**
     * Method {@code fromHtml} convert a html string to a Android Spanned to be used with
     * TextView, EditText, View, etc.
     *
     * @param htmlText String with Html to be converted
     * @param imageGetter custom ImageGetter that will be used to deal with the images,
     *                    if the html text contains images
     * @param tagHandler custom TagHandler that will be used to deal with any custom tag,
     *                   if the html text contains custom tags
     * @return Spanned based in the html text
     */
    public static Spanned fromHtml(String htmlText, Html.ImageGetter imageGetter,
                                      Html.TagHandler tagHandler) {
        return htmlText != null ? Html.fromHtml(htmlText, imageGetter,
                tagHandler) : null;
    }

    /**
     * Replace \n by a blank space.
     *
     * @param text String where replacement will occur.
     * @return Text updated.
     */
    public static String newLineToSpace(final String text) {
        return text.replace("\n", " ");
    }

    /**
     * Replace the \\n to br tag interpreted by HTML.
     *
     * @param text String where replacement will occur.
     * @return Text updated.
     */
    public static String newLineToBreak(final String text) {
        return text.replace("\n", "<br>");
    }

    /**
     * Remove all of the multiple blank spaces from a text.
     *
     * @param text Text to be trimmed and have all repeated spaces removed.
     * @return Text parssed.
     */
    public static String removeMultipleSpaces(final String text) {
        // \s+ also matches tabs and line breaks, so they collapse into a single space.
        return text.trim().replaceAll("\\s+", " ");
    }

    /**
     * Formats a number with a suffix (example 1k, 2.1k, 3M, 4G...)
     *
     * @param value Value to be formatted
     * @return String
     */
    public static String formatNumberWithSuffix(final long value) {
        String formattedValue;
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) {
            formattedValue = formatNumberWithSuffix(Long.MIN_VALUE + 1);
        } else if (value < 0) {
            formattedValue =  "-" + formatNumberWithSuffix(-value);
        } else if (value < 1000) {
            formattedValue = Long.toString(value); //deal with easy case
        } else {
            Map.Entry<Long, String> e = SUFFIXES.floorEntry(value);
            Long divideBy = e.getKey();
            String suffix = e.getValue();

            // For example, 2150 / (1000 / 10) = 21, which gives "2.1k". 15000 gives 150, so "15k".
            // 1000 gives 10, so "1k".
            long truncated = value / (divideBy / 10); //the number part of the output times 10
            // At most one decimal. It is shown only below 10 of a unit and only when it is
            // non-zero.
            boolean hasDecimal = truncated < 100 && truncated / 10d != truncated / 10;

            formattedValue = hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
        }

        return formattedValue;
    }

    /**
     * Generates a mnemonic string using a input string.
     *
     * @param text String input
     * @return Mnemonic string
     */
    public static String generateMnemonic(String text) {
        // Non-word characters and underscores become "-", then every run of one repeated character
        // shrinks to one, letters included. For example, "Hello  world!" becomes "Helo-world-".
        // Blank or null input returns null.
        return !StringUtils.isBlank(text) ? text.replaceAll("[\\W]|_", "-").replaceAll("(.)\\1+", "$1") : null;
    }

    /**
     * Add clickable hashtags to a CharSequence, for example hashtags wich comes in the comments
     * for a card.
     *
     * @param context Context
     * @param text Text
     * @param hashtagsInterface Interface, which contains the callback for the clikable hashtag
     * @return CharSequence with clickable hashtags
     */
    public static Spanned getTextWithClickableHashtags(Context context, Spanned text,
                                                       HashtagInterface hashtagsInterface) {
        ArrayList<int[]> hashtagSpans = getHashtagSpans(text);

        // Spans are set on a copy, so the given text is not changed.
        SpannableString commentsContent = new SpannableString(text);
        for (int i = 0; i < hashtagSpans.size(); i++) {
            int[] span = hashtagSpans.get(i);
            int hashTagStart = span[0];
            int hashTagEnd = span[1];
            HashtagSpan hashtagSpan = new HashtagSpan(context, hashtagsInterface);
            commentsContent.setSpan(hashtagSpan, hashTagStart, hashTagEnd, 0);
        }

        return commentsContent;
    }

    /**
     * Parse the hashtags inside a text. It can parse the pattern #[alpha][num][-]
     *
     * @param text Text with hashtags
     * @return List with clean hashtags
     */
    public static List<String> parseHashtags(String text) {
        List<String> hashtags = new ArrayList<>();

        if (text != null) {
            // \B stops a "#" preceded by a word character from matching, so "a#b" is skipped.
            // Group 1 leaves out the "#".
            Pattern pattern = Pattern.compile("\\B#([a-zA-Z-_0-9]+)");
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                hashtags.add(matcher.group(1));
            }
        }

        return hashtags;
    }

    /**
     * Method {@code getHashtagSpans} Gets the position of hashtag using Regex
     *
     * @param body a Spanned object parsed from a html to be clickable
     * @return List<int[]> Each array inside the list contains only two positions. The first the
     * is numberer starting from zero and the second position is the last character number that
     * the hashtag has.
     */
    public static ArrayList<int[]> getHashtagSpans(Spanned body) {
        ArrayList<int[]> spans = new ArrayList<int[]>();
        // pattern for search hashtag
        Pattern pattern = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
        Matcher matcher = pattern.matcher(body);
        // check all occurance
        while (matcher.find()) {
            int[] currentSpan = new int[2];
            currentSpan[0] = matcher.start();
            currentSpan[1] = matcher.end();
            spans.add(currentSpan);
        }
        return spans;
    }

    public static class HashtagSpan extends ClickableSpan {
        private final Context mContext;
        private final HashtagInterface mHashtagCallback;
        /**
         * Contains spaces, so it can never equal a hashtag term taken from a span.
         */
        private String mLastHashtagClicked = "### NULL ###";

        public HashtagSpan(Context context, HashtagInterface hashtagInterface) {
            mContext = context;
            mHashtagCallback = hashtagInterface;
        }

        @Override
        public void onClick(View widget) {
            TextView tv = (TextView) widget;
            Spanned s = (Spanned) tv.getText();
            int start = s.getSpanStart(this);
            int end = s.getSpanEnd(this);
            // Drops only the first character of the span. For "##tag" the term is "#tag".
            String searchTerm = s.subSequence(start + 1, end).toString();

            // Clicking the same span again with the same term does nothing. Each span remembers
            // only its own last term.
            if (searchTerm != null && !mLastHashtagClicked.equals(searchTerm)) {
                mLastHashtagClicked = searchTerm;
                if (mHashtagCallback != null) {
                    mHashtagCallback.onHashtagClicked(searchTerm);
                }
            }
        }
    }

    public interface HashtagInterface {
        /**
         * Method to be called when one hashtag is clicked.
         *
         * @param hashtag Hashtag name
         */
        void onHashtagClicked(String hashtag);
    }

    /**
     * Method {@code getStringArray} generates an ArrayList from array
     * @param values array of String
     * @return ArrayList
     */
    public static ArrayList<String> getStringArray(String... values) {
        ArrayList<String> array = new ArrayList<>();
        Collections.addAll(array, values);

        return array;
    }
}
