package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The card lists' RecyclerView. Callers use only the RecyclerView API, so it adds nothing yet.
 */
public class MovableRecyclerView extends RecyclerView {

    public MovableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
