package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;

/**
 * The empty and error state of a screen (root of view_blank_state): a drawable, a message and an
 * optional action button, such as "retry". The screen that shows it decides what the action does.
 */
public class BlankStateView extends LinearLayout {

    private ImageView mImage;
    private TextView mMessage;
    private Button mAction;

    public BlankStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Until setBlankState is called, the view shows what the layout declares.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImage = (ImageView) findViewById(R.id.blank_state_image);
        mMessage = (TextView) findViewById(R.id.blank_state_message);
        mAction = (Button) findViewById(R.id.blank_state_action);
    }

    /**
     * A state without an action: the button is hidden.
     */
    public void setBlankState(int drawableRes, int messageRes) {
        mImage.setImageResource(drawableRes);
        mMessage.setText(messageRes);
        mAction.setVisibility(View.GONE);
    }

    public void setBlankState(int drawableRes, int messageRes, int actionLabelRes) {
        mImage.setImageResource(drawableRes);
        mMessage.setText(messageRes);
        mAction.setText(actionLabelRes);
        mAction.setVisibility(View.VISIBLE);
    }

    /**
     * The listener runs when the action button is tapped; it is kept across setBlankState calls.
     */
    public void setOnActionClickListener(OnClickListener listener) {
        mAction.setOnClickListener(listener);
    }
}
