package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.UserDrawableHelper;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;

/**
 * The field to write a comment, with the user's photo and a post button (layout
 * view_comment_field). As a FIELD it takes text and posts it through the callback; as a BUTTON
 * (the card details) it only reports taps, so the host can open the comments screen.
 */
public class CommentFieldView extends LinearLayout {

    /**
     * Size of the user's photo, in dp.
     */
    private static final int USER_PHOTO_SIZE = 40;

    public enum FieldType {
        FIELD, BUTTON
    }

    public interface CommentFieldViewCallback {
        void onClick(CommentFieldView view);

        /**
         * Returns true when the comment was taken, which clears the field.
         */
        boolean onPost(CommentFieldView view, String comment);
    }

    private ImageView mUserPhoto;
    private EditText mField;
    private View mPostButton;

    private FieldType mFieldType = FieldType.FIELD;
    private SoftKeyboardUtils mSoftKeyboardUtils;
    private CommentFieldViewCallback mCallback;

    public CommentFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.view_comment_field, this);

        mUserPhoto = (ImageView) findViewById(R.id.comment_field_user_photo);
        mField = (EditText) findViewById(R.id.comment_field_text);
        mPostButton = findViewById(R.id.comment_field_post);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onClick(CommentFieldView.this);
                }
            }
        };
        setOnClickListener(clickListener);
        mField.setOnClickListener(clickListener);

        mField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshPostButton();
            }
        });

        mPostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        refreshPostButton();
    }

    public void configCommentFieldView(FieldType fieldType, User user, String commentText, CommentFieldViewCallback callback) {
        configCommentFieldView(fieldType, user, commentText, null, callback);
    }

    /**
     * softKeyboardUtils may be null; the keyboard is then shown and hidden through the
     * InputMethodManager.
     */
    public void configCommentFieldView(FieldType fieldType, User user, String commentText, SoftKeyboardUtils softKeyboardUtils, CommentFieldViewCallback callback) {
        mFieldType = fieldType != null ? fieldType : FieldType.FIELD;
        mSoftKeyboardUtils = softKeyboardUtils;
        mCallback = callback;

        UserDrawableHelper.loadUserPhoto(getContext(), mUserPhoto, user, null, null, USER_PHOTO_SIZE);

        // As a button the field never takes focus, so a tap is a click and opens no keyboard.
        boolean editable = mFieldType == FieldType.FIELD;
        mField.setFocusable(editable);
        mField.setFocusableInTouchMode(editable);
        mField.setCursorVisible(editable);

        mField.setText(commentText);
        mField.setSelection(mField.length());
        refreshPostButton();
    }

    /**
     * The text as typed, kept as a draft by the host.
     */
    public String getCommentText() {
        return getCommentText(false);
    }

    public String getCommentText(boolean trimmed) {
        String text = mField.getText().toString();
        return trimmed ? text.trim() : text;
    }

    /**
     * Focus opens the keyboard on the field; losing it closes the keyboard. A BUTTON never takes
     * focus.
     */
    public void setFocus(boolean focus) {
        if (focus && mFieldType == FieldType.FIELD) {
            mField.requestFocus();
            showKeyboard();
        } else {
            mField.clearFocus();
            hideKeyboard();
        }
    }

    public void onBackPressed() {
        setFocus(false);
    }

    public void hideKeyboard() {
        if (mSoftKeyboardUtils != null) {
            mSoftKeyboardUtils.closeSoftKeyboard();
        } else {
            getInputMethodManager().hideSoftInputFromWindow(mField.getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        if (mSoftKeyboardUtils != null) {
            mSoftKeyboardUtils.openSoftKeyboard();
        } else {
            getInputMethodManager().showSoftInput(mField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * The host gets the text without surrounding blanks and refuses an invalid comment.
     */
    private void post() {
        String comment = getCommentText(true);
        if (mFieldType == FieldType.FIELD && mCallback != null) {
            if (mCallback.onPost(this, comment)) {
                mField.setText(null);
            }
        }
    }

    private void refreshPostButton() {
        mPostButton.setVisibility(mFieldType == FieldType.FIELD ? VISIBLE : GONE);
    }
}
