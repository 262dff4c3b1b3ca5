package br.com.lanlelio.smartcanvas.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.adapters.lists.CommentsListAdapter;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.managers.CardsManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SpaceDividerItemDecorationUtils;
import br.com.lanlelio.smartcanvas.views.CommentView;

import butterknife.Bind;

/**
 * The comments of one card, oldest first. The host posts and deletes comments (CommentInterface)
 * and tells this list when a job has changed one.
 */
public class CardCommentsFragment extends BaseFragment implements CommentView.CommentActionCallback, CardsManager.CommentsCallback {

    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";
    public static final String EXTRA_SCROLL_TO_BOTTOM = "scroll_to_bottom";

    /**
     * Implemented by the host, which runs the comment jobs.
     */
    public interface CommentInterface {
        void createComment(Comment comment);

        void deleteComment(Comment comment);
    }

    @Bind(R.id.comments_list_container) protected RecyclerView mCommentsRecyclerView;

    protected CommentsListAdapter mCommentsListAdapter;
    protected CommentInterface mCommentInterface;

    protected SharedMemoryUtils.SharedMemoryEntry<Card> mCardSharedMemoryEntry;
    protected Comments mComments;
    protected HttpHelper.HttpCall mLastCall;

    /**
     * Cleared after the first list is shown, so later loads keep the position.
     */
    protected boolean mScrollToBottom;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCardSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<Card>) getArguments().getSerializable(EXTRA_CARD_CACHED_KEY);
        mScrollToBottom = getArguments().getBoolean(EXTRA_SCROLL_TO_BOTTOM, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = createView(R.layout.fragment_card_comments, inflater, container);

        mCommentsRecyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity(), LinearLayoutManager.VERTICAL, false));
        mCommentsRecyclerView.addItemDecoration(SpaceDividerItemDecorationUtils.getDefaultCommentsItemSeparator(getBaseActivity()));
        mCommentsListAdapter = new CommentsListAdapter(getBaseActivity(), ConstantsHelper.COMMENTS_LIST_LIMIT, mComments, this);
        mCommentsRecyclerView.setAdapter(mCommentsListAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadComments(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        mLastCall = getCardsManager().cancelCall(mLastCall, null);
    }

    @Override
    public void onFragmentShow() {
        updateAppBarBehavior(mCommentsRecyclerView);
    }

    @Override
    public void onFragmentHide() {
    }

    /**
     * true loads the comments again from the network, false only when none are held yet, null
     * shows the held ones again.
     */
    @Override
    public void onFragmentRefresh(final Boolean reload) {
        if (reload != null) {
            loadComments(reload);
        } else {
            updateList();
        }
    }

    public void setCommentInterface(final CommentInterface commentInterface) {
        mCommentInterface = commentInterface;
    }

    //region Loading
    public void loadComments(final boolean forceUpdate) {
        if (isAdded()) {
            final Card card = getCard();
            if (card == null) {
                showErrorState();
            } else if (forceUpdate || mComments == null) {
                hideBlankState();
                setLoadingState(true);
                mLastCall = getCardsManager().cancelCall(mLastCall, null);
                mLastCall = getCardsManager().retrieveCardComments(card, ConstantsHelper.COMMENTS_LIST_LIMIT, this, forceUpdate, null);
            } else {
                updateList();
            }
        }
    }

    /**
     * Kept even when detached, so a later start shows it without loading again.
     */
    @Override
    public void onCommentsLoaded(final Card card, final Comments comments) {
        mComments = comments;
        if (isAdded() && getView() != null) {
            setLoadingState(false);
            updateList();
            if (mScrollToBottom) {
                mScrollToBottom = false;
                moveListToBottom(false);
            }
        }
    }

    @Override
    public void onCancel(final HttpHelper.HttpCall call) {
        if (call == mLastCall && isAdded() && getView() != null) {
            setLoadingState(false);
            updateList();
        }
        Log.w(getClass().getSimpleName(), "Loading Comments Canceled...");
    }

    /**
     * Comments already shown stay; the snackbar says the update failed.
     */
    @Override
    public void onError(final HttpHelper.HttpCall call, final Exception exception) {
        if ((call == null || call == mLastCall) && isAdded() && getView() != null) {
            setLoadingState(false);
            updateList();
            showSnackbar(!hasBlankState() ? getString(R.string.comments_list_unavailable) : "");
        }
        Log.e(getClass().getSimpleName(), "Loading Comments Failed...", exception);
    }
    //endregion

    //region List
    /**
     * Shows the held comments again: the error state when none could be loaded, the empty state
     * when the card has none.
     */
    public void updateList() {
        if (mCommentsListAdapter != null) {
            mCommentsListAdapter.updateComments(mComments);
            updateAppBarBehavior(mCommentsRecyclerView);
        }
        if (isLoading()) {
            hideBlankState();
        } else if (mComments == null) {
            showErrorState();
        } else if (mComments.isEmpty()) {
            showEmptyState();
        } else {
            hideBlankState();
        }
    }

    /**
     * A comment already in the list (the card's list may be the same) is not added twice.
     */
    public void addCommentOnList(final Comment comment) {
        if (mComments != null && comment != null && !mComments.contains(comment)) {
            mComments.add(comment);
        }
        updateList();
        moveListToBottom(true);
    }

    public void removeCommentFromList(final Comment comment) {
        if (mComments != null && comment != null) {
            mComments.remove(comment);
        }
        updateList();
    }

    /**
     * Redraws the comment's row, for example when it got its server key and so can be deleted.
     */
    public void updateCommentOnList(final Comment comment) {
        // A finished job reports its own (persisted) copy: the comment shown, found by the local
        // key, takes the copy's server key.
        if (mComments != null && comment != null && comment.isLocal()) {
            for (final Comment shown : mComments) {
                if (comment.getLocalKey().equals(shown.getLocalKey())) {
                    shown.updateComment(comment);
                }
            }
        }
        if (mCommentsListAdapter != null) {
            final int position = mCommentsListAdapter.getItemPosition(comment);
            if (position >= 0) {
                mCommentsListAdapter.notifyItemChanged(position);
            } else {
                mCommentsListAdapter.update();
            }
        }
    }

    public void moveListToTop(final boolean smoothScroll) {
        if (mCommentsRecyclerView != null && mCommentsListAdapter != null && mCommentsListAdapter.getItemCount() > 0) {
            if (smoothScroll) {
                mCommentsRecyclerView.smoothScrollToPosition(0);
            } else {
                mCommentsRecyclerView.scrollToPosition(0);
            }
        }
    }

    public void moveListToBottom(final boolean smoothScroll) {
        if (mCommentsRecyclerView != null && mCommentsListAdapter != null && mCommentsListAdapter.getItemCount() > 0) {
            final int last = mCommentsListAdapter.getItemCount() - 1;
            if (smoothScroll) {
                mCommentsRecyclerView.smoothScrollToPosition(last);
            } else {
                mCommentsRecyclerView.scrollToPosition(last);
            }
        }
    }
    //endregion

    /**
     * The comment view has already asked the user to confirm.
     */
    @Override
    public void deleteComment(final CommentView commentView, final Comment comment) {
        if (mCommentInterface != null) {
            mCommentInterface.deleteComment(comment);
        }
    }

    /**
     * Null when the entry is missing or its card is no longer in shared memory.
     */
    private Card getCard() {
        return mCardSharedMemoryEntry != null && mCardSharedMemoryEntry.hasObjectInSharedMemory() ? mCardSharedMemoryEntry.getObjectFromSharedMemory() : null;
    }
}
