/*
 * Checks that the spans TextUtils puts on hashtags pass the listener the term without its hash,
 * even with a hyphen, that a repeated tap on one span is recorded once, and that parseHashtags
 * ignores a hash inside a word.
 */
package br.com.lanlelio.smartcanvas.utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search by hashtag: a tap on a hashtag in a card's text hands the bare term on. */
@RunWith(RobolectricTestRunner.class)
public class TextUtilsTest {

    @Test
    public void tappedHashtagGivesItsTermOnceAndParsingSkipsWordHashes() {
        final List<String> searched = new ArrayList<>();
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        Spanned text = TextUtils.getTextWithClickableHashtags(view.getContext(),
                new SpannableString("Join #io-2017 and #android now"),
                new TextUtils.HashtagInterface() {
                    @Override
                    public void onHashtagClicked(String hashtag) {
                        searched.add(hashtag);
                    }
                });
        view.setText(text);
        TextUtils.HashtagSpan[] spans = ((Spanned) view.getText()).getSpans(0, text.length(),
                TextUtils.HashtagSpan.class);
        assertEquals(2, spans.length);
        // Tapping #android twice must still leave one entry, as the expected list below shows.
        spans[1].onClick(view);
        spans[1].onClick(view);
        spans[0].onClick(view);
        assertEquals(Arrays.asList("android", "io-2017"), searched);

        // In "a#b #tag, #b2" the hash inside "a#b" starts no tag and the comma ends "tag", so two
        // terms come back in text order.
        assertEquals(Arrays.asList("tag", "b2"), TextUtils.parseHashtags("a#b #tag, #b2"));
    }
}
