/*
 * Shows one card's comment thread: the activity hosts a CardCommentsFragment list and a
 * CommentFieldView, sends new and deleted comments to JobsManager, and applies job results to the
 * list through an event-bus listener. The card arrives as a SharedMemoryEntry in the intent. Other
 * intent extras carry the create and view-last flags and the draft text; onStop writes the draft
 * back and onStart reads it, so it survives a stop/start cycle. onStart and refresh both rebuild
 * the field and then the list. The list fragment is tagged with the activity's simple class name,
 * which is how getCurrentFragment finds it again.
 */
package br.com.lanlelio.smartcanvas.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.CardCommentsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.helpers.TrackerHelper;
import br.com.lanlelio.smartcanvas.managers.JobsManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CommentJob;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.utils.SoftKeyboardUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CommentFieldView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;

import butterknife.Bind;

import java.util.HashMap;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Besides hosting the screen, the activity supplies the fragment's blank states, receives its
 * create/delete requests through CommentInterface, and reacts to the soft keyboard.
 */
public class CardCommentsActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback, CardCommentsFragment.CommentInterface, SoftKeyboardUtils.SoftKeyboardChanged {

    /**
     * Used to get the Card from SharedMemory.
     */
    public static final String EXTRA_CARD_CACHED_KEY = "card_cached_key";

    /**
     * Used to set the current typed Comment.
     */
    public static final String EXTRA_COMMENT_TEXT = "comment_text";

    /**
     * Used to switch on/off the Comment Create mode.
     */
    public static final String EXTRA_CREATE_MODE = "comment_create_mode";

    /**
     * Used to switch on/off the View Last Mode.
     */
    public static final String EXTRA_VIEW_LAST = "comment_view_last_mode";

    /**
     * Set by CardCommentsActivity$$ViewBinder; setupCreateCommentsField, confirmExit and onStop
     * all dereference it.
     */
    @Bind(R.id.comment_field_view)
    protected CommentFieldView mCommentFieldView;

    /**
     * The <a>SoftKeyboardUtils</a>.
     */
    private SoftKeyboardUtils mSoftKeyboardUtils;

    /**
     * The current comment field text.
     */
    private String mCommentText;

    /***
     * The real instance of the current Card.
     */
    private SharedMemoryUtils.SharedMemoryEntry<Card> mCardSharedMemoryEntry;

    /**
     * Job Event Bus Listener.
     */
    protected CommentsEventBusListener mCommentsEventBusListener = new CommentsEventBusListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_comments);

        // Listening starts here and stops in onDestroy, so job results keep reaching the list
        // while the activity is stopped but still alive.
        mCommentsEventBusListener.startListen();
        // Unchecked cast of the serialized entry; it is null when the extra is absent, a case
        // hasCard handles.
        mCardSharedMemoryEntry = (SharedMemoryUtils.SharedMemoryEntry<Card>) getIntent().getSerializableExtra(EXTRA_CARD_CACHED_KEY);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The draft comes from the intent rather than the view, so the text that onStop saved is
        // handed back to the field by setupCreateCommentsField.
        mCommentText = getIntent().getStringExtra(EXTRA_COMMENT_TEXT);
        setupCommentsScreen();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Writes the typed text into the activity's own intent so the next onStart restores it.
        mCommentText = mCommentFieldView.getCommentText();
        getIntent().putExtra(EXTRA_COMMENT_TEXT, mCommentText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommentsEventBusListener.stopListen();
        // Detaches the keyboard callback that setupCreateCommentsField registered on
        // mSoftKeyboardUtils.
        mSoftKeyboardUtils.removeSoftKeyboardCallback(this);
    }

    @Override
    protected void configToolbar(ActionBar actionBar, final ToolbarView toolbar) {
        toolbar.setPadding(0, 0, 8, 0);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_action_back);
        toolbar.setTitle(R.string.comments_screen_name);

        // A tap scrolls the list to the top; a long press also forces the fragment to reload. Both
        // handlers catch every Exception, including the one thrown when no comments fragment is
        // attached yet, so a toolbar gesture never crashes the screen.
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
                try {
                    getCommentsFragment().moveListToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
                try {
                    CardCommentsFragment commentsFragment = getCommentsFragment();
                    commentsFragment.moveListToTop(true);
                    commentsFragment.onFragmentRefresh(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        // Re-running setup reconfigures the field with the current mCommentText and puts the list
        // fragment back into the container.
        expandToolbar(true);
        setupCommentsScreen();
    }

    @Override
    public BaseFragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Uses the same tag that setupCommentsList passes to replace; returns null until that
        // transaction has been executed.
        Fragment currentFragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
        return (BaseFragment) currentFragment;
    }

    @Override
    public void onFragmentInflated(BaseFragment fragment) {
        super.onFragmentInflated(fragment);
        // The activity places a single fragment in its container, so it is marked visible as soon
        // as it inflates.
        fragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
    }

    /**
     * The back pressed confirmation.
     */
    @Override
    public void onBackPressed() {
        // Going through confirmExit means a non-blank draft is never dropped without asking; the
        // slide-out animation runs only once leaving is confirmed.
        confirmExit(new Runnable() {
            @Override public void run() {
                CardCommentsActivity.super.onBackPressed();
                CardCommentsActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation takes the same confirmation path; the field handles its own back
            // action before the activity navigates up to its parent.
            case android.R.id.home: {
                confirmExit(new Runnable() {
                    @Override public void run() {
                        mCommentFieldView.onBackPressed();

                        navigateUpToParent();
                        CardCommentsActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                });
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean hideKeyboardWhenTouchOutside() {
        // Touching outside the field hides the keyboard only in creation mode, and only when the
        // base class also allows it.
        return super.hideKeyboardWhenTouchOutside() && isCreationMode();
    }

    public boolean isCreationMode() {
        // Both modes default to false when their extra is missing.
        return getIntent().getBooleanExtra(EXTRA_CREATE_MODE, false);
    }

    public boolean isViewLastMode() {
        return getIntent().getBooleanExtra(EXTRA_VIEW_LAST, false);
    }

    /**
     * With a non-blank draft, shows a yes/no dialog and runs the action only for the positive
     * button; the negative button or a cancel just dismisses it and keeps the user on this screen.
     * With an empty draft the action runs at once.
     */
    private void confirmExit(final Runnable runnable) {
        if (isCommentFieldFilled()) {
            DialogUtils.with(this).getYesOrNoAlertDialog(R.string.discard_comment_dialog_title, getString(R.string.discard_comment_dialog_message),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if(which == DialogInterface.BUTTON_POSITIVE) {
                                runnable.run();
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }
            ).show();
        } else {
            runnable.run();
        }
    }

    private boolean isCommentFieldFilled() {
        // Whitespace-only text counts as blank, so a draft of just spaces exits without a prompt.
        return !StringUtils.isBlank(mCommentFieldView.getCommentText(true));
    }

    /**
     * Setups the screen.
     */
    private void setupCommentsScreen() {
        // The field is configured before the list because the comment callbacks reach the list
        // through getCommentsFragment.
        setupCreateCommentsField();
        setupCommentsList();
    }

    /**
     * Creates the Comments List.
     */
    private void setupCommentsList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // firstNonNull keeps the fragment already registered under the tag; otherwise the newly
        // built one is used. That new fragment carries the card entry and a scroll_to_bottom flag,
        // which is true in create or view-last mode.
        BaseFragment commentsFragment = ObjectUtils.firstNonNull(new BaseFragment[]{getCommentsFragment(), new CardCommentsFragment()
                .addArgument("card_cached_key", mCardSharedMemoryEntry)
                .addArgument("scroll_to_bottom", isCreationMode() || isViewLastMode())});
        if(commentsFragment != null) {
            // Replacing under the class-name tag is what lets getCurrentFragment and
            // getCommentsFragment find this fragment later.
            fragmentTransaction.replace(R.id.fragment_comments_container, commentsFragment, getClass().getSimpleName());
        }
        ((CardCommentsFragment) commentsFragment).setCommentInterface(this);
        // commit only schedules the transaction, so a newly added fragment is not returned by
        // findFragmentByTag until the main thread has run it.
        fragmentTransaction.commit();
    }

    /**
     * @return the Comment list fragment.
     */
    private CardCommentsFragment getCommentsFragment() {
        return ((CardCommentsFragment) getCurrentFragment());
    }

    /**
     * Creates the Comments Fields.
     */
    private void setupCreateCommentsField() {
        // Each setup pass (onStart and refresh) creates a new SoftKeyboardUtils and registers this
        // activity for its show and hide events.
        mSoftKeyboardUtils = new SoftKeyboardUtils(this);
        mSoftKeyboardUtils.addSoftKeyboardCallback(this);
        // The field starts with mCommentText, which is the draft restored in onStart.
        mCommentFieldView.configCommentFieldView(CommentFieldView.FieldType.FIELD, getCurrentUser(), mCommentText, mSoftKeyboardUtils, new CommentFieldView.CommentFieldViewCallback() {
            @Override
            public void onClick(final CommentFieldView commentView) {
            }

            @Override
            public boolean onPost(final CommentFieldView commentView, String comment) {
                Log.d(CardCommentsActivity.class.getSimpleName(), "onPost: " + comment);
                mCommentText = comment;
                getCommentsFragment().moveListToBottom(false);
                try {
                    // getCard can be null if shared memory no longer holds the card; the Comment's
                    // own isValid check then decides whether anything is posted.
                    Comment commentCard = new Comment(getCard(), mCommentText, getCurrentUser());
                    if(commentCard.isValid()) {
                        createComment(commentCard);
                        return true;
                    } else {
                        showSnackbar(R.string.comments_invalid_comment);
                        return false;
                    }
                } catch (Exception e) {
                    // Any failure while building or posting shows a snackbar whose retry action
                    // calls onPost again with the stored mCommentText; the method still returns
                    // true in this case.
                    e.printStackTrace();

                    View.OnClickListener retry = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onPost(commentView, mCommentText);
                        }
                    };
                    showSnackbar(R.string.comments_post_error, R.string.general_retry, retry);
                }

                return true;
            }
        });

        // The field takes focus only in creation mode.
        mCommentFieldView.setFocus(isCreationMode());
    }

    /**
     * Checks if has Card in the Shared Memory.
     *
     * @return if exists a Card.
     */
    private boolean hasCard(){
        // Both the entry and its object in shared memory must be present for a card to exist.
        return mCardSharedMemoryEntry != null && mCardSharedMemoryEntry.hasObjectInSharedMemory();
    }

    /**
     * Gets the real Card instance.
     *
     * @return the Card.
     */
    private Card getCard() {
        // Returns null whenever hasCard is false.
        return hasCard() ? mCardSharedMemoryEntry.getObjectFromSharedMemory() : null;
    }

    @Override
    public void createComment(Comment comment) {
        // Tracking - Comment Created
        HashMap<String, String> properties = TrackerHelper.getCardProperties(getCard());
        // Only the body length is tracked, for example a body of "Nice talk" is recorded as "9".
        properties.put("Comment length", String.valueOf(comment.getBody().length()));
        Tracker.getInstance().track("[TW16] Card Commented", properties);

        mCommentFieldView.hideKeyboard();
        // The per-call callback only logs. Changes to the list come from this listener's
        // onJobStatusUpdatedMessage and onJobTerminatedMessage.
        getJobsManager().createComment(comment, mCommentsEventBusListener.getCallback(getCard()));
        Log.d(getClass().getSimpleName(), "createComment: " + comment.getLocalKey() + " - " + comment.getKey());
    }

    @Override
    public void deleteComment(Comment comment) {
        mCommentFieldView.hideKeyboard();
        // Deletion uses the same job flow as creation; the comment leaves the list only once its
        // delete job reports PERSISTED.
        getJobsManager().deleteComment(comment, mCommentsEventBusListener.getCallback(getCard()));
        Log.d(getClass().getSimpleName(), "deleteComment: " + comment.getLocalKey() + " - " + comment.getKey());
    }

    /**
     * Reuses the container when it is itself a BlankStateView, so repeated calls reconfigure one
     * view instead of inflating another. A newly inflated view is not attached to the container,
     * and the empty state offers a reload action.
     */
    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        // Pick the Blank State from Container or inflate a new one
        BlankStateView emptyStateView = (BlankStateView) (container instanceof BlankStateView ? container :
                        LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false));

        // Config the Blank State
        emptyStateView.setBlankState(R.drawable.ic_blank_empty_comments,
                R.string.comments_list_empty,
                R.string.general_reload);
        return emptyStateView;
    }

    /**
     * Same reuse rule as getEmptyState, configured with the error icon, the unavailable message
     * and a retry action.
     */
    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        // Pick the Blank State from Container or inflate a new one
        BlankStateView errorStateView = (BlankStateView) (container instanceof BlankStateView ? container :
                LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false));

        // Config the Error Blank State
        errorStateView.setBlankState(R.drawable.ic_blank_error,
                R.string.comments_list_unavailable,
                R.string.general_retry);
        return errorStateView;
    }

    @Override
    public void onSoftKeyboardHide() {
        // Nothing to do...
    }

    @Override
    public void onSoftKeyboardShow() {
        // In creation mode the list scrolls to the bottom when the keyboard opens, so the newest
        // comments stay visible above the field.
        if (isCreationMode()) {
            getCommentsFragment().moveListToBottom(false);
        }
    }

    /**
     * A <a>JobsEventBusListener</a> specialized for <a>Comment</a> requests.
     */
    public class CommentsEventBusListener extends JobsManager.JobsEventBusListener<JobsManager.CommentJobIndicator> {

        /**
         * @return A <a>JobsManager.CardsJobsCallback</a> for <a>JobsManager.CommentJobIndicator</a>.
         */
        public JobsManager.CardsJobsCallback<JobsManager.CommentJobIndicator> getCallback(final Card card) {
            // Both callbacks only log. The exception is printed only for ERROR in status updates
            // and only for CANCELED at termination, and "NULL" is printed otherwise.
            return new JobsManager.CardsJobsCallback<JobsManager.CommentJobIndicator>() {
                @Override
                public void onJobStatusUpdated(JobsManager.CommentJobIndicator event) throws Exception {
                    Log.i(this.getClass().getSimpleName(), "onJobStatusUpdated -> " + event.getStatus() +
                            " | ERROR -> " + (event.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? (event.getException()) : "NULL"));

                }

                @Override
                public void onJobTerminated(JobsManager.CommentJobIndicator event) throws Exception {
                    Log.i(this.getClass().getSimpleName(), "onJobTerminated -> " + event.getStatus() +
                            " | ERROR -> " + (event.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? (event.getException()) : "NULL"));

                }
            };
        }

        @Override
        public void onJobStatusUpdatedMessage(JobsManager.CommentJobIndicator commentJobIndicator) throws Exception {
            Log.i(this.getClass().getSimpleName(), "onJobStatusUpdatedMessage -> " + commentJobIndicator.getStatus() +
                    " | ERROR -> " + (commentJobIndicator.getStatus() == JobsManager.JobStatusIndicator.JobStatus.ERROR ? (commentJobIndicator.getException()) : "NULL"));

            // Only the PERSISTED status changes the list: the job's comment is added for
            // CREATE_COMMENT or removed for DELETE_COMMENT, and every other status is only logged.
            switch (commentJobIndicator.getStatus()) {
                case PERSISTED:
                    switch (commentJobIndicator.getCommentAction()) {
                        case CREATE_COMMENT:
                            // Add the comment
                            getCommentsFragment().addCommentOnList(commentJobIndicator.getJobManager().getComment());

                            break;
                        case DELETE_COMMENT:
                            // Remove the comment
                            getCommentsFragment().removeCommentFromList(commentJobIndicator.getJobManager().getComment());

                            break;
                    }
                    break;
            }
        }

        @Override
        public void onJobTerminatedMessage(JobsManager.CommentJobIndicator event) throws Exception {
            Log.i(this.getClass().getSimpleName(), "onJobTerminatedMessage -> " + event.getStatus() +
                    " | ERROR -> " + (event.getStatus() == JobsManager.JobStatusIndicator.JobStatus.CANCELED ? (event.getException()) : "NULL"));

            CommentJob commentJob = event.getJobManager();
            // SUCCESS replaces the list entry with the job's comment. CANCELED reloads the whole
            // list and shows the post error. Any other terminal status leaves the list as it is.
            switch (event.getStatus()){
                case SUCCESS:
                    getCommentsFragment().updateCommentOnList(commentJob.getComment());
                    break;
                case CANCELED:
                    getCommentsFragment().updateList();
                    showSnackbar(R.string.comments_post_error);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onError(JobsManager.CommentJobIndicator event, Exception throwable) {
            // Job errors are only logged here; no message is shown to the user.
            Log.e(this.getClass().getSimpleName(), "onError ->" + event.getStatus(), throwable);
        }

    }
}
