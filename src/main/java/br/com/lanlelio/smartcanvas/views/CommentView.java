package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;

import com.bumptech.glide.Glide;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays one Comment (root of view_comment): the author's photo and name, the date and the body.
 * The author of a saved comment also gets a delete button, which asks for confirmation and then
 * hands the comment to the CommentActionCallback.
 */
public class CommentView extends LinearLayout {

    private ImageView mAuthorPhoto;
    private TextView mAuthorName;
    private TextView mDate;
    private TextView mBody;
    private View mDeleteAction;

    private Comment mComment;
    private User mSessionUser;
    private boolean mShowAuthorPhoto;
    private boolean mShowAuthorName;
    private boolean mShowDate;

    private CommentActionCallback mCommentCallback;

    /**
     * Actions on a comment, run only after the user confirms them.
     */
    public interface CommentActionCallback {
        void deleteComment(CommentView commentView, Comment comment);
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        mAuthorPhoto = (ImageView) findViewById(R.id.comment_author_photo);
        mAuthorName = (TextView) findViewById(R.id.comment_author_name);
        mDate = (TextView) findViewById(R.id.comment_date);
        mBody = (TextView) findViewById(R.id.comment_body);
        mDeleteAction = findViewById(R.id.comment_delete);

        mDeleteAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCommentCallback != null && mComment != null) {
                    // The comment is read when the dialog is answered; the dialog is dismissed on
                    // every answer and on cancel.
                    DialogUtils.with(getContext()).getYesOrNoAlertDialog(R.string.delete_comment_dialog_title, getResources().getString(R.string.delete_comment_dialog_message), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (which == DialogInterface.BUTTON_POSITIVE && mCommentCallback != null) {
                                mCommentCallback.deleteComment(CommentView.this, mComment);
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });
    }

    public Comment getComment() {
        return mComment;
    }

    /**
     * Without a session user no delete button is shown.
     */
    public void setComment(Comment comment, boolean showAuthorPhoto, boolean showAuthorName, boolean showDate) {
        setComment(comment, showAuthorPhoto, showAuthorName, showDate, null, true);
    }

    /**
     * With refresh false the comment is only kept. A null comment hides the view.
     */
    public void setComment(Comment comment, boolean showAuthorPhoto, boolean showAuthorName, boolean showDate, User sessionUser, boolean refresh) {
        mComment = comment;
        mShowAuthorPhoto = showAuthorPhoto;
        mShowAuthorName = showAuthorName;
        mShowDate = showDate;
        mSessionUser = sessionUser;
        if (refresh) {
            refreshContent();
        }
    }

    public void setCommentCallback(CommentActionCallback commentCallback) {
        mCommentCallback = commentCallback;
    }

    private void refreshContent() {
        if (mComment == null) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        mAuthorPhoto.setVisibility(mShowAuthorPhoto ? VISIBLE : GONE);
        if (mShowAuthorPhoto) {
            Glide
                    .with(getContext())
                    .load(mComment.getAuthorAvatarUrl())
                    .placeholder(R.drawable.ic_placeholder_author)
                    .dontAnimate()
                    .into(mAuthorPhoto);
        }

        String authorName = mComment.getAuthorName();
        mAuthorName.setText(authorName);
        mAuthorName.setVisibility(mShowAuthorName && !StringUtils.isBlank(authorName) ? VISIBLE : GONE);

        String date = mComment.getFormattedCommentDate();
        mDate.setText(date);
        mDate.setVisibility(mShowDate && !StringUtils.isBlank(date) ? VISIBLE : GONE);

        mBody.setText(mComment.getBody());

        // Only a comment the server already holds can be deleted, and only by its author.
        boolean deletable = mSessionUser != null && mComment.isPersisted() && mComment.isOwner(mSessionUser);
        mDeleteAction.setVisibility(deletable ? VISIBLE : GONE);
    }
}
