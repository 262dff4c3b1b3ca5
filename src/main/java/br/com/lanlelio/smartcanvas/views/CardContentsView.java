/*
 * Renders one loaded Card inside a vertical layout: author header, source, the blocks grouped by
 * kind, a comment preview and a related-cards indicator. After inflation, initView caches every
 * child view and sets mViewInitialized. setCard then stores the card and its main category and
 * calls refreshAllContents, which rebuilds every section in a fixed order unless the last full
 * rebuild was under 1024 ms ago. A card whose main category is Person shows only its person block,
 * and the other sections are hidden. Taps are forwarded to three optional callback interfaces,
 * each checked for null only at tap time, so they may be registered before or after setCard.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Author;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;
import br.com.lanlelio.smartcanvas.models.cards.Source;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.BlocksContent;
import br.com.lanlelio.smartcanvas.utils.HtmlBuilderUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import org.apache.commons.lang3.StringUtils;

public class CardContentsView extends LinearLayout {

    private static final String sLogTag = CardContentsView.class.getSimpleName();

    /**
     * Time in milliseconds of the last full rebuild, or -1 when none has run for the current card;
     * setCard and onFinishInflate reset it so the next refresh is never throttled.
     */
    private long                   mLastRefresh           = -1;
    /**
     * Cached main category of mCard, or null with no card; every config method compares against it
     * to choose between the Person layout and the regular sections.
     */
    private BlockContent.BlockContentCategory mCardCategory;
    /**
     * Becomes true only at the end of initView; until then the cached view fields are null and
     * refreshAllContents keeps rescheduling itself instead of touching them.
     */
    private boolean     mViewInitialized;
    private Card                   mCard;
    private TextView mCardDate;
    private TextView mAuthor;
    private CircleImageView mAuthorImage;
    private TextView mSource;
    private FrameLayout             mBlockPersonContainer;
    private LinearLayout            mBlockImageContainer;
    private LinearLayout            mBlockTextContainer;
    private LinearLayout            mBlockAttachmentContainer;
    private LinearLayout            mCommentsContainer;
    private CommentFieldView        mCommentFieldView;
    private TextView                mCommentsIndicator;
    private CommentView             mLastCommentView;
    private View                    mRelatedCardsIndicator;
    /**
     * Receives image and attachment taps; may be null, in which case taps do nothing.
     */
    private CardContentCallback     mMediaContentCallback;
    private CardCommentsCallback    mCardCommentsCallback;
    private CardContentActionsCallback mContentActionsCallback;
    private ProgressBar             mContentLoading;
    private ViewGroup mAuthorContainer;

    /**
     * Receives taps on hashtags in text blocks and on email or phone entries in a person block.
     */
    public interface CardContentActionsCallback {
        void openHashtag(BlockContent blockContent, String hashtag);

        void dialPhone(BlockContent blockContent, String phoneNumber);

        void sendEmail(BlockContent blockContent, String email);
    }
    /**
     * Receives requests to open the full comment list or to start a new comment for the shown
     * card.
     */
    public interface CardCommentsCallback {
        void showMoreComments(final Card card, boolean scrollToLastComment);

        void createComment(final Card card);
    }

    public interface CardContentCallback {
        void openCardAttachment(BlockContentAttachment content);

        void openCardImage(BlockContentImage content);

        void openCardText(BlockContentText content);
    }

    public CardContentsView(Context context) {
        super(context);
    }

    public CardContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Children exist only once inflation has finished, so the view lookups run here and not in the
     * constructors.
     */
    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        mLastRefresh = -1;
        initView();
    }

    /**
     * Each lookup assumes the inflated layout contains a child with that id and of that class; a
     * missing id leaves the field null, and a different class fails at the cast.
     */
    private void initView() {
        mContentLoading = (ProgressBar) findViewById(R.id.content_loading);

        mAuthorContainer = (ViewGroup) findViewById(R.id.content_author_container);

        mAuthor = (TextView) findViewById(R.id.content_author_name);

        mAuthorImage = (CircleImageView) findViewById(R.id.content_author_photo);

        mCardDate = (TextView) findViewById(R.id.content_card_date);

        mSource = (TextView) findViewById(R.id.content_source);

        mBlockPersonContainer = (FrameLayout) findViewById(R.id.block_person_container);

        mBlockImageContainer = (LinearLayout) findViewById(R.id.block_image_container);

        mBlockTextContainer = (LinearLayout) findViewById(R.id.block_text_container);

        mBlockAttachmentContainer = (LinearLayout) findViewById(R.id.block_attachment_container);

        mCommentsIndicator = (TextView) findViewById(R.id.last_comment_indicator);

        mCommentsContainer = (LinearLayout) findViewById(R.id.last_comments_container);

        mCommentFieldView = (CommentFieldView) findViewById(R.id.comment_field_view);

        mLastCommentView = (CommentView) findViewById(R.id.last_comment);

        mRelatedCardsIndicator = findViewById(R.id.related_cards_indicator);

        mViewInitialized = true;
    }

    public Card getCard() {
        return mCard;
    }

    /**
     * Reference comparison: passing the same Card object keeps the old timestamp, so throttling
     * still applies, while a different object clears it.
     */
    public void setCard(Card card) {
        if (card != mCard) {
            mLastRefresh = -1;
        }
        mCard = card;
        mCardCategory = mCard != null ? mCard.getMainCategory() : null;
        // Because refreshes are throttled, calling setCard again with the same card within 1024 ms
        // of the last completed refresh does not redraw it. A different card is always redrawn.
        refreshAllContents();
    }

    public void setContentMediaCallback(CardContentCallback mediaCallback) {
        this.mMediaContentCallback = mediaCallback;
    }

    public void setContentActionsCallback(CardContentActionsCallback actionsCallback) {
        this.mContentActionsCallback = actionsCallback;
    }

    public void setCardCommentsCallback(CardCommentsCallback commentsCallback) {
        this.mCardCommentsCallback = commentsCallback;
    }

    /**
     * The null check covers calls made before inflation, when mContentLoading has not been looked
     * up yet.
     */
    public void setLoadingVisibility(int visibility) {
        if (mContentLoading != null) {
            mContentLoading.setVisibility(visibility);
        }
    }

    /**
     * Does nothing, and schedules no retry, when the card is null, invalid or not yet loaded; the
     * caller has to call again once it has loaded.
     */
    public void refreshAllContents() {
        if (mCard != null && mCard.isValid() && mCard.isLoaded()) {
            if (mViewInitialized) {
                // Worked example: last rebuild at 10000 and a request at 10800 gives 800, under
                // 1024, so it is skipped; a request at 11100 gives 1100 and rebuilds.
                final long currentTime = System.currentTimeMillis();
                // Skip refreshes requested within about a second of the last one
                if (mLastRefresh != -1 && currentTime - mLastRefresh < 1024) {
                    Log.w(sLogTag, "ALREADY_UPDATED!");
                } else {
                    Log.w(sLogTag, "UPDATING...");
                    // Sections are rebuilt in layout order; each one reads mCardCategory, which
                    // setCard assigned before this call.
                    configAuthor();
                    configSource();
                    configBlockContentPerson();
                    configBlockContentImages();
                    configBlockContentTexts();
                    configBlockContentAttachments();
                    configComments();
                    if (mCard.isLoaded()) {
                        // An empty related list makes the indicator INVISIBLE rather than GONE, so
                        // it keeps its space in the layout.
                        setRelatedCardsIndicatorVisibility(
                                mCard.getRelatedCards().isEmpty() ? INVISIBLE : VISIBLE);
                    } else {
                        setRelatedCardsIndicatorVisibility(GONE);
                    }
                    // Stamped with the time read before the rebuild, so the 1024 ms window starts
                    // when the rebuild began.
                    mLastRefresh = currentTime;
                }
            } else {
                // Views are not inflated yet; retry shortly
                postDelayed(new Runnable() {
                    // The retry re-reads mCard, so it draws whichever card is current when it
                    // runs, and it keeps rescheduling every 256 ms until initView has run.
                    @Override public void run() {
                        refreshAllContents();
                    }
                }, 256);
            }
        }
    }

    public void setRelatedCardsIndicatorVisibility(int visibility) {
        if (mRelatedCardsIndicator != null) {
            mRelatedCardsIndicator.setVisibility(visibility);
        }
    }

    /**
     * Hidden for Person cards and for cards without an author; otherwise shows name, formatted
     * card date and photo.
     */
    private synchronized void configAuthor() {
        final Author author = mCard.getAuthor();
        if (author != null && mCardCategory != BlockContent.BlockContentCategory.Person) {
            mAuthorContainer.setVisibility(View.VISIBLE);
            // Glide loads the photo asynchronously into the circular view and shows the author
            // placeholder drawable if loading fails.
            Glide.with(getContext())
                    .load(author.getAuthorPictureUrl())
                    .error(R.drawable.ic_placeholder_author)
                    .into(mAuthorImage);
            mAuthor.setText(author.getAuthorName());
            mCardDate.setText(author.getFormattedCardDate());
        } else {
            mAuthorContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Same visibility rule as the author header: hidden for Person cards or when the card has no
     * source.
     */
    private synchronized void configSource() {
        Source source = mCard.getSource();
        if (source != null && mCardCategory != BlockContent.BlockContentCategory.Person) {
            mSource.setVisibility(View.VISIBLE);
            mSource.setText(source.getCommunitySourceName());
        } else {
            mSource.setVisibility(View.GONE);
        }
    }

    /**
     * Shows only the first Person block, at index 0; the cast assumes that block is a
     * BlockContentPerson.
     */
    private synchronized void configBlockContentPerson() {
        if (mCardCategory == BlockContent.BlockContentCategory.Person) {
            // Email and phone taps pass the block and the tapped value to mContentActionsCallback.
            BlockPersonView.OnBlockContentPersonActionsClickListener actionsClick =
                    new BlockPersonView.OnBlockContentPersonActionsClickListener() {
                        @Override
                        public void onEmailClicked(BlockPersonView blockView,
                                BlockContentPerson blockContent, String email) {
                            if (mContentActionsCallback != null) {
                                mContentActionsCallback.sendEmail(blockContent, email);
                            }
                        }
                        @Override
                        public void onPhoneClicked(BlockPersonView blockView,
                                BlockContentPerson blockContent, String phone) {
                            if (mContentActionsCallback != null) {
                                mContentActionsCallback.dialPhone(blockContent, phone);
                            }
                        }
                    };
            mBlockPersonContainer.setVisibility(View.VISIBLE);
            // The container is cleared first, so repeated refreshes replace the person view
            // instead of stacking copies.
            mBlockPersonContainer.removeAllViews();
            // Inflated with attachToRoot false so the container supplies layout params, and the
            // view is added explicitly after it is bound.
            BlockPersonView blockPersonView = (BlockPersonView) LayoutInflater.from(getContext())
                    .inflate(R.layout.view_block_person, mBlockPersonContainer, false);
            BlockContent blockContent = mCard
                    .getBlockContent(BlockContent.BlockContentCategory.Person, 0);
            blockPersonView.setBlockPerson(
                    (BlockContentPerson) blockContent, actionsClick, true);
            mBlockPersonContainer.addView(blockPersonView);
        } else {
            mBlockPersonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * For non-Person cards, one image view per Image block, in the order getBlocksContent returns
     * them.
     */
    private synchronized void configBlockContentImages() {
        if (mCardCategory != BlockContent.BlockContentCategory.Person) {
            BlockImageView.OnBlockContentImageClickListener blockImageClick =
                    new BlockImageView.OnBlockContentImageClickListener() {
                        @Override
                        public void onBlockImageClick(BlockImageView blockView, BlockContentImage blockContentImage) {
                            if (mMediaContentCallback != null) {
                                mMediaContentCallback.openCardImage(blockContentImage);
                            }
                        }
                    };
            BlocksContent blocks = mCard.getBlocksContent(BlockContent.BlockContentCategory.Image);
            // Clearing before the loop keeps a rebuild from duplicating views, and it also drops
            // the separators added last time.
            mBlockImageContainer.removeAllViews();
            for (BlockContent blockContent : blocks) {
                BlockContentImage blockContentImage = (BlockContentImage) blockContent;
                BlockImageView blockImageView = (BlockImageView) LayoutInflater.from(getContext())
                        .inflate(R.layout.view_block_image, mBlockImageContainer, false);
                blockImageView.setBlockImage(blockContentImage, blockImageClick, true);
                // Each block is wrapped by a 3-dip separator above and below, so two neighbouring
                // blocks end up 6 dip apart.
                mBlockImageContainer.addView(getSeparator(3));
                mBlockImageContainer.addView(blockImageView);
                mBlockImageContainer.addView(getSeparator(3));
            }
            // With no Image blocks the loop adds nothing and the empty container is hidden.
            mBlockImageContainer.setVisibility(blocks.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            mBlockImageContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one text view per Text block; hashtag taps go to mContentActionsCallback.openHashtag
     * with the tapped block.
     */
    private synchronized void configBlockContentTexts() {
        if (mCardCategory != BlockContent.BlockContentCategory.Person) {
            BlockTextView.OnBlockContentTextActionsClickListener actionsClick =
                    new BlockTextView.OnBlockContentTextActionsClickListener() {
                        @Override
                        public void onHashtagClicked(BlockTextView blockView, BlockContentText blockContent, String hashtag) {
                            if (mContentActionsCallback != null) {
                                mContentActionsCallback.openHashtag(blockContent, hashtag);
                            }
                        }
                    };
            BlocksContent blocks = mCard.getBlocksContent(BlockContent.BlockContentCategory.Text);
            mBlockTextContainer.removeAllViews();
            for (BlockContent blockContent : blocks) {
                BlockContentText blockContentText = (BlockContentText) blockContent;
                BlockTextView blockTextView = (BlockTextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.view_block_text, mBlockTextContainer, false);
                blockTextView.setBlockText(blockContentText, actionsClick);
                mBlockTextContainer.addView(getSeparator(3));
                mBlockTextContainer.addView(blockTextView);
                mBlockTextContainer.addView(getSeparator(3));
            }
            mBlockTextContainer.setVisibility(blocks.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            mBlockTextContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds one attachment view per Attachment block, wired to
     * mMediaContentCallback.openCardAttachment.
     */
    private synchronized void configBlockContentAttachments() {
        if (mCardCategory != BlockContent.BlockContentCategory.Person) {
            BlockAttachmentView.OnBlockContentAttachmentClickListener blockAttachmentClick =
                    new BlockAttachmentView.OnBlockContentAttachmentClickListener() {
                        @Override
                        public void onBlockAttachmentClick(BlockAttachmentView blockView, BlockContentAttachment blockContent) {
                            if (mMediaContentCallback != null) {
                                mMediaContentCallback.openCardAttachment(blockContent);
                            }
                        }
                    };
            BlocksContent blocks =
                    mCard.getBlocksContent(BlockContent.BlockContentCategory.Attachment);
            mBlockAttachmentContainer.removeAllViews();
            for (BlockContent blockContent : blocks) {
                BlockContentAttachment blockContentAttachment = (BlockContentAttachment) blockContent;
                BlockAttachmentView blockAttachmentView =
                        (BlockAttachmentView) LayoutInflater.from(getContext())
                                .inflate(R.layout.view_block_attachment, mBlockAttachmentContainer, false);
                blockAttachmentView.setBlockAttachment(blockContentAttachment, blockAttachmentClick, true);
                if (blockContentAttachment.getContentBlockType() == BlockContent.BlockContentType.Vimeo ||
                        blockContentAttachment.getContentBlockType() == BlockContent.BlockContentType.Youtube) {
                    blockAttachmentView.setDescriptionVisibility(View.GONE);
                } else {
                    blockAttachmentView.setDescriptionVisibility(View.VISIBLE);
                }
                // Checks the card's main category, not the block type: on Event cards every
                // attachment description gets a location pin icon, and on other cards the icon is
                // set to null.
                if (mCard.getMainCategory() == BlockContent.BlockContentCategory.Event) {
                    blockAttachmentView.setDescriptionDrawableIcon(getResources()
                            .getDrawable(R.drawable.ic_location_pin));
                } else {
                    blockAttachmentView.setDescriptionDrawableIcon(null);
                }
                mBlockAttachmentContainer.addView(getSeparator(3));
                mBlockAttachmentContainer.addView(blockAttachmentView);
                mBlockAttachmentContainer.addView(getSeparator(3));
                // A description that is null, empty or only whitespace is hidden; this check runs
                // after the type-based one above for the same view.
                if (StringUtils.isBlank(blockContentAttachment.getDescription())) {
                    blockAttachmentView.setDescriptionVisibility(View.GONE);
                } else {
                    blockAttachmentView.setDescriptionVisibility(View.VISIBLE);
                }
            }
            mBlockAttachmentContainer.setVisibility(blocks.isEmpty() ? View.GONE : View.VISIBLE);
        } else {
            mBlockAttachmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * For non-Person cards, fills the comment preview, the show-more button, its label and the
     * comment entry field; Person cards get the whole comments area hidden.
     */
    private void configComments() {
        if (mCardCategory != BlockContent.BlockContentCategory.Person) {
            mCommentsContainer.setVisibility(View.VISIBLE);
            // Tapping the preview asks for the full list scrolled to the last comment (true),
            // while the show-more button below passes false.
            mLastCommentView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    if (mCardCommentsCallback != null) {
                        mCardCommentsCallback.showMoreComments(mCard, true);
                    }
                }
            });
            Comment lastComment = mCard.getLastComment();
            UserActivity userActivity = mCard.getUserActivity();
            // Called even when lastComment is null, so CommentView receives the null and decides
            // how to show it.
            mLastCommentView.setComment(lastComment, true, true, true);
            mCommentsIndicator.setText(lastComment != null ?
                    R.string.card_details_comments_indicator : R.string.card_details_no_comments_indicator);
            final CompoundButtonView showMoreComments =
                    (CompoundButtonView) findViewById(R.id.show_more_comments);
            // The button appears only when both a last comment and user activity exist, although
            // its label is built whenever user activity exists.
            showMoreComments.setVisibility(lastComment != null && userActivity != null ?
                    View.VISIBLE : View.GONE);
            showMoreComments.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mCardCommentsCallback != null) {
                        mCardCommentsCallback.showMoreComments(mCard, false);
                    }
                }
            });
            if (userActivity != null) {
                Spanned text;
                // Exactly one comment uses the singular resources with no number; any other count,
                // 0 included, uses the plural form with the count, for example 5 gives the count 5
                // and the plural word in bold.
                if (userActivity.getCommentsCounter() == 1) {
                    // The placeholder marker is removed from the resource text and the bold part
                    // is appended after it, so the marker itself is never shown.
                    text = new HtmlBuilderUtils()
                            .append(getResources()
                                    .getString(R.string.card_details_show_more_comment)
                                    .replace("### COMMENT ###", ""))
                            .open(HtmlBuilderUtils.Type.BOLD).append(String.format("%s",
                                    getResources().getString(R.string.card_details_comment)))
                            .close(HtmlBuilderUtils.Type.BOLD)
                            .build();
                } else {
                    text = new HtmlBuilderUtils()
                            .append(getResources()
                                    .getString(R.string.card_details_show_more_comments)
                                    .replace("### COMMENTS ###", ""))
                            .open(HtmlBuilderUtils.Type.BOLD).append(String.format("%d %s",
                                    userActivity.getCommentsCounter(),
                                    getResources().getString(R.string.card_details_comments)))
                            .close(HtmlBuilderUtils.Type.BOLD)
                            .build();
                }
                showMoreComments.setText(text);
            }
            // Configured in BUTTON mode with the current user; a tap starts comment creation
            // through mCardCommentsCallback, and onPost just returns true.
            mCommentFieldView.configCommentFieldView(CommentFieldView.FieldType.BUTTON,
                    UserManager.getInstance().getCurrentUser(), null,
                    new CommentFieldView.CommentFieldViewCallback() {
                        @Override public boolean onPost(CommentFieldView view, String textComment) {
                            return true;
                        }
                        @Override public void onClick(CommentFieldView view) {
                            if (mCardCommentsCallback != null) {
                                mCardCommentsCallback.createComment(mCard);
                            }
                        }
                    });
        } else {
            mCommentsContainer.setVisibility(GONE);
        }
    }

    /**
     * Returns a transparent full-width spacer whose height is size in dip units, resolved to a
     * pixel value by WindowUtils; a new view is created on every call because a view can only have
     * one parent.
     */
    private View getSeparator(int size) {
        View separator = new View(getContext());
        separator.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                WindowUtils.getInstance().getDimension(TypedValue.COMPLEX_UNIT_DIP, size)));
        separator.setBackgroundColor(Color.TRANSPARENT);
        return separator;
    }

}
