/*
 * Shows a Comments collection in a RecyclerView through BaseRecyclerViewAdapter's main-item hooks,
 * passing the optional header, footer and limit to the base class. Every comment uses view type 0
 * and the single layout R.layout.view_comment, whose root is cast to CommentView. The current user
 * is read from UserManager once at construction and handed to each bound CommentView along with
 * the comment callback. updateComments replaces the list and calls update() to refresh.
 */
package br.com.lanlelio.smartcanvas.adapters.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.views.CommentView;

import butterknife.Bind;
import butterknife.ButterKnife;

public class CommentsListAdapter extends BaseRecyclerViewAdapter<Comment> {

    private Comments mComments;
    private CommentView.CommentActionCallback mCommentCallback;

    /**
     * Captured once in the constructor, so a later change of current user is not seen by this
     * adapter.
     */
    private final User mUser;

    // region Constructors

    public CommentsListAdapter(Context context,
                               int limit,
                               Comments comments,
                               CommentView.CommentActionCallback commentCallback) {
        this(context, null, null, limit, comments, commentCallback);
    }

    public CommentsListAdapter(Context context,
                               HeaderViewHolder headerHolder,
                               FooterViewHolder footerHolder,
                               int limit,
                               Comments comments,
                               CommentView.CommentActionCallback commentCallback) {
        super(context, headerHolder, footerHolder, limit);

        this.mCommentCallback = commentCallback;
        this.mUser = UserManager.getInstance().getCurrentUser();

        // Deleted comments are filtered out only here; updateComments stores its argument
        // unfiltered.
        this.mComments = (Comments)BaseCardModel.filterDeletedModels(comments);
    }

    // endregion

    //region Lifecycle

    public void updateComments(Comments comments) {
        mComments = comments;
        update();
    }

    //endregion

    //region BaseRecyclerViewAdapter implementation

    @Override
    public RecyclerView.ViewHolder onCreateMainViewHolder(ViewGroup parent, int viewType) {
        // The layout's root view must be a CommentView or this cast throws.
        CommentView view = (CommentView)LayoutInflater.from(getContext()).inflate(R.layout.view_comment, parent, false);
        CommentViewHolder commentViewHolder = new CommentViewHolder(view);
        return commentViewHolder;
    }

    @Override
    public void onBindMainViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof CommentViewHolder) {
            // Fetched with checkType true; a null result is tolerated because configItemHolder
            // ignores null models.
            Comment comment = getItem(position, true);
            ((CommentViewHolder)viewHolder).configItemHolder(((CommentViewHolder)viewHolder).getMainView(), comment, position);
        }
    }

    @Override
    public int getMainItemCount() {
        return mComments != null ? mComments.size() : 0;
    }

    @Override
    public Comment getMainItem(int position) {
        return mComments != null ? mComments.get(position) : null;
    }

    @Override
    public int getMainItemPosition(Comment comment) {
        return mComments != null ? mComments.indexOf(comment) : -1;
    }

    @Override
    public int getMainItemViewType(int position) {
        // With a single type, onCreateMainViewHolder never needs to look at viewType.
        return 0;
    }

    //endregion

    //region CommentViewHolder

    public class CommentViewHolder extends RecyclerView.ViewHolder
            implements
            BaseRecyclerViewAdapter.ItemViewHolderInterface<Comment>{

        @Bind(R.id.comment_view)
        protected CommentView mCommentView;

        public CommentViewHolder(View view){
            super(view);
            ButterKnife.bind(this, view);
        }

        @Override
        public void configItemHolder(View itemView, Comment model, int position) {
            if (model != null) {
                // For a non-null model, each bind resets the comment and user and reattaches the
                // callback, so a recycled holder does not keep the previous comment.
                mCommentView.setComment(model, true, true, true, mUser, true);
                mCommentView.setCommentCallback(mCommentCallback);
            }
        }

        @Override
        public View getMainView() {
            return this.itemView;
        }

        public Comment getComment() {
            // Returns the comment the CommentView currently holds.
            return mCommentView.getComment();
        }
    }

    //endregion
}
