/*
 * A compound button: a RelativeLayout that inflates a layout holding a ripple Button, an
 * ImageButton icon and a TextView label, and fills the icon and label from the android:src and
 * android:text attributes. Clicks are routed to the inner ripple Button: setOnClickListener hands
 * the listener to it, and performClick delegates to it. Activation state is copied down to the
 * icon and label.
 */
package br.com.lanlelio.smartcanvas.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.utils.ThemedLayoutInflateUtils;

public class CardButtonView extends RelativeLayout {

	private Button mRipple;
	private ImageButton mImageButton;
	private TextView mTextView;
	private ThemedLayoutInflateUtils mThemedLayoutInflateUtils;
	// Listener set by the base constructor before the inner Button exists; no initializer, so it
	// is kept.
	private OnClickListener mPendingClickListener;

	public CardButtonView(Context context) {
		super(context);
		initView(null, 0);
	}

	public CardButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(attrs, 0);
	}

	public CardButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CardButtonView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(attrs, defStyleAttr);
	}

	/**
	 * The themed inflater comes from the current activity if one exists, otherwise a new instance
	 * is used.
	 */
	private void initView(AttributeSet attrs, int defStyleAttr) {
		mThemedLayoutInflateUtils = AppHelper.getCurrentActivity() != null ?
				AppHelper.getCurrentActivity().getThemedLayoutInflater() : new ThemedLayoutInflateUtils();
		inflate(getContext(), R.layout.view_card_button, this);

		mRipple = (Button) findViewById(R.id.ripple);
		// Replaying the parked listener right after mRipple is found lets a listener set during
		// super construction reach the inner Button.
		if (mPendingClickListener != null) {
			setOnClickListener(mPendingClickListener);
			mPendingClickListener = null;
		}

		mImageButton = (ImageButton) findViewById(R.id.view_card_button_image);
		mTextView = (TextView) findViewById(R.id.view_card_button_text);

		final TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.CardButtonView, defStyleAttr, 0);

		Drawable drawable = a.getDrawable(R.styleable.CardButtonView_android_src);
		// The icon is configured only when a src was supplied, while the label is always
		// configured, with an empty string when text is absent.
		if (drawable != null) {
			mImageButton.setImageDrawable(drawable);
			mThemedLayoutInflateUtils.configView(getContext(), this, mImageButton,
					attrs);
		}
		String text = a.getString(R.styleable.CardButtonView_android_text);
		mTextView.setText(text == null ? "" : text);
		mThemedLayoutInflateUtils.configView(getContext(), this, mTextView,
				attrs);

		setClickable(true);
		setFocusable(false);
		// Children cannot take focus, so focus and clicks go to the card as a single control.
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

		// The TypedArray is recycled only after its last read, since it must not be used
		// afterwards.
		a.recycle();

		invalidate();
	}

	public CharSequence getText() {
		return mTextView.getText();
	}

	public void setText(CharSequence text) {
		mTextView.setText(text == null ? "" : text);
		invalidate();
	}

	public void setTextVisibility(boolean visible) {
		mTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
		invalidate();
	}

	public boolean isTextVisible() {
		return mTextView.getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean isActivated() {
		return super.isActivated();
	}

	@Override
	public void setActivated(boolean activated) {
		super.setActivated(activated);
		// Copying activation to the children lets their state-dependent drawables follow the card.
		mImageButton.setActivated(activated);
		mTextView.setActivated(activated);
		invalidate();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		if (mRipple == null) {
			mPendingClickListener = l;
			return;
		}
		mRipple.setOnClickListener(l);
		// Returning false from the touch listener lets the Button still handle the touch and fire
		// the click; the listener only moves the ripple hotspot to the touch point on API 21 and
		// above.
		mRipple.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Sets hotspot for the ripple effect
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mRipple.getBackground().setHotspot(event.getX(),
							event.getY());
				}

				return false;
			}
		});
	}

	@Override
	public boolean performClick() {
		// Without a listener on the inner Button this returns false rather than running the
		// container's own click.
		return mRipple.hasOnClickListeners() ? mRipple.performClick() : false;
	}

}
