package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The image buttons of the card creation screen (add, retry, crop, remove): a CardButtonView, an
 * image and a text read from the CardButtonView attributes.
 */
public class UploadImageButtonView extends CardButtonView {

    public UploadImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
