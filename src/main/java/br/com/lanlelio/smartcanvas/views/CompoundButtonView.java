package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A button made of an image and a text, such as the card details' "show more comments": a
 * CardButtonView whose text is set from code.
 */
public class CompoundButtonView extends CardButtonView {

    public CompoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
