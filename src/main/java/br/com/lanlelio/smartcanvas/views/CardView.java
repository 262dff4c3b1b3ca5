/*
 * Shows one card as either a full or a mini layout: setCard picks a per-category configurator, and
 * loadCard fills the source label, the action buttons and then the body through that configurator.
 * Binding waits until onFinishInflate has set mViewInflated; earlier loadCard calls reschedule
 * themselves every 256 ms. Action buttons are shown or hidden by the card's category and user
 * activity, any beyond the first three of more than four move into a popup menu, and clicks are
 * forwarded to a CardActionCallback, gated by per-button enable tags for like, dislike and pin.
 * Swipe offsets reported by the stack fade a dislocation overlay, recolor its tag and are passed
 * on to the configurator.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.managers.jobs.CardActivityJob;
import br.com.lanlelio.smartcanvas.models.cards.Author;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.Source;
import br.com.lanlelio.smartcanvas.models.cards.UserActivity;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentCompany;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentEvent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentText;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Children are looked up by id after XML inflation, so the layout inflated into this view must
 * carry the ids used in initView and in whichever configurator setCard picks; a missing optional
 * view stays null and most uses check for it.
 */
public class CardView extends FrameLayout implements StackCardsView.TopCardDislocationListener {
    /**
     * Key under which each like, dislike and pin button stores its Boolean enable flag; the same
     * int is used by configUserActionButtonState for writing and by isUserActionButtonEnabled for
     * reading, so both must keep using this constant.
     */
    private static final int TAG_USER_ACTION_ENABLE = "USER_ACTION_ENABLE".hashCode();
    /**
     * The placeholder drawables are resolved once, when the class is first initialized, through
     * AppHelper's Resources, and the same Drawable objects are handed to Glide by every
     * configurator of every CardView instance.
     */
    private static final Drawable AUTHOR_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_author);
    private static final Drawable PERSON_PLACEHOLDER = AppHelper.getResources().getDrawable(R.drawable.ic_placeholder_person);
    private static final Drawable COMPANY_PLACEHOLDER = AppHelper.getResources().getDrawable(R.mipmap.ic_launcher);

    /**
     * Together with the card's main category, this value chooses which configurator setCard
     * builds; the same category gets different view bindings in each of the two layouts.
     */
    public enum CardViewType {
        FullCard, MiniCard
    }

    /**
     * Every method gets this view and the bound card; the boolean results are discarded by every
     * call in this class, and the toggle methods are always called here with notify set to true.
     */
    public interface CardActionCallback {
        boolean toggleLikeCard(CardView cardView, Card card, boolean notify);

        boolean toggleDislikeCard(CardView cardView, Card card, boolean notify);

        boolean togglePinCard(CardView cardView, Card card, boolean notify);

        boolean editCard(CardView cardView, Card card);

        boolean dialPhone(CardView cardView, Card card);

        boolean sendEmail(CardView cardView, Card card);

        boolean shareCard(CardView cardView, Card card);

        boolean deleteCard(CardView cardView, Card card);

        boolean openCardComments(CardView cardView, Card card, boolean showKeyboard, boolean scrollToEnd);

        boolean openCard(CardView cardView, Card card);
    }

    /**
     * Binds the company logo and subtitle for the full layout; its logic matches the mini
     * configurator, and only getCardType differs, which is what makes setCard swap between the two
     * when the layout type changes.
     */
    public static class CompanyFullCardViewConfigurator extends BaseCardViewConfigurator {
        private final ImageView mCardCompanyLogo;
        private final TextView mCardCompanySubtitle;

        /**
         * findViewById runs once here, so the configurator holds the views of the layout present
         * at construction; setCard builds a new configurator whenever type or category changes, so
         * the references stay matched to the current layout.
         */
        public CompanyFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardCompanyLogo = (ImageView) cardView.findViewById(R.id.card_company_logo);
            this.mCardCompanySubtitle = (TextView) cardView.findViewById(R.id.card_company_subtitle);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Company;
        }

        /**
         * A null content falls through every ternary to null, giving an empty logo load with the
         * placeholder and a hidden subtitle rather than an exception.
         */
        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentCompany cardCompanyContent = (BlockContentCompany) content;

            // Get data to fill card views
            String logoUrl = (cardCompanyContent != null ? cardCompanyContent.getCompanyLogoUri() : null);
            // dontAnimate keeps Glide from running a transition when the image arrives, so a
            // recycled card swaps straight from the placeholder to the new logo.
            if (mCardCompanyLogo != null) {
                Glide
                        .with(getContext())
                        .load(logoUrl)
                        .placeholder(COMPANY_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardCompanyLogo);
            }

            String subtitle = (cardCompanyContent != null ? cardCompanyContent.getCompanySubtitle() : null);
            if (mCardCompanySubtitle != null) {
                mCardCompanySubtitle.setText(subtitle);
                // StringUtils.isBlank treats null, empty and whitespace-only text alike, so for
                // example a subtitle of "  " collapses the view with GONE and frees its space.
                mCardCompanySubtitle.setVisibility(!StringUtils.isBlank(subtitle) ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Same binding as the full company configurator; the separate class exists so getCardType
     * reports MiniCard and setCard's reuse check tells the two layouts apart.
     */
    public static class CompanyMiniCardViewConfigurator extends BaseCardViewConfigurator {
        private final ImageView mCardCompanyLogo;
        private final TextView mCardCompanySubtitle;

        public CompanyMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardCompanyLogo = (ImageView) cardView.findViewById(R.id.card_company_logo);
            this.mCardCompanySubtitle = (TextView) cardView.findViewById(R.id.card_company_subtitle);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Company;
        }

        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentCompany cardCompanyContent = (BlockContentCompany) content;

            // Get data to fill card views
            String logoUrl = (cardCompanyContent != null ? cardCompanyContent.getCompanyLogoUri() : null);
            if (mCardCompanyLogo != null) {
                Glide
                        .with(getContext())
                        .load(logoUrl)
                        .placeholder(COMPANY_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardCompanyLogo);
            }

            String subtitle = (cardCompanyContent != null ? cardCompanyContent.getCompanySubtitle() : null);
            if (mCardCompanySubtitle != null) {
                mCardCompanySubtitle.setText(subtitle);
                mCardCompanySubtitle.setVisibility(!StringUtils.isBlank(subtitle) ? VISIBLE : GONE);
            }
        }
    }


    /**
     * Binds an event for the full layout: title from the card's text block, date and start and end
     * times, a thumbnail and the location.
     */
    public static class EventFullCardViewConfigurator extends BaseCardViewConfigurator {
        private final TextView mCardEventName;
        private final TextView mCardEventDate;
        private final TextView mCardEventStartTime;
        private final TextView mCardEventEndTime;
        private final MediaView mCardEventThumbView;
        private final TextView mCardEventLocation;

        public EventFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardEventName = (TextView) cardView.findViewById(R.id.card_event_title);
            this.mCardEventDate = (TextView) cardView.findViewById(R.id.card_event_date);
            this.mCardEventStartTime = (TextView) cardView.findViewById(R.id.card_event_start_time);
            this.mCardEventEndTime = (TextView) cardView.findViewById(R.id.card_event_end_time);
            this.mCardEventThumbView = (MediaView) cardView.findViewById(R.id.card_event_thumbnail);
            this.mCardEventLocation = (TextView) cardView.findViewById(R.id.card_event_location);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Event;
        }

        /**
         * content must be non-null, since content.getCard() is dereferenced without a check; the
         * event block itself supplies dates, time zone, thumbnail and location.
         */
        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentEvent cardEventContent = (BlockContentEvent) content;

            // Get card parent's text content
            BlockContentText cardContent = content.getCard().getBlock(Content.class, 0);
            String eventTitle = (cardContent != null ? cardContent.getContentTitle() : null);
            if (mCardEventName != null) {
                mCardEventName.setText(eventTitle);
                mCardEventName.setVisibility(!StringUtils.isBlank(eventTitle) ? VISIBLE : GONE);
            }

            // Fill event info
            try {
                // The same suffix string from resources is appended to both the start and the end
                // time, whatever time zone the event carries; both times are formatted in the
                // event's own time zone.
                String pstAbbreviationSuffix = getResources().getString(R.string.general_pacific_standard_time_abbreviation);
                String dateStr = DateHelper.printSmartDate(cardEventContent.getEventStartDate(), 2, cardEventContent.getEventTimeZone());
                String startDateStr = DateHelper.printSmartTime(cardEventContent.getEventStartDate(), 3, cardEventContent.getEventTimeZone());
                String endDateStr = DateHelper.printSmartTime(cardEventContent.getEventEndDate(), 3, cardEventContent.getEventTimeZone());
                if (mCardEventDate != null) {
                    mCardEventDate.setVisibility(VISIBLE);
                    mCardEventDate.setText(dateStr);
                }
                // The two times are only shown as a pair, so a layout that has just one of the two
                // views gets neither filled.
                if (mCardEventStartTime != null && mCardEventEndTime != null) {
                    mCardEventStartTime.setVisibility(VISIBLE);
                    mCardEventEndTime.setVisibility(VISIBLE);
                    mCardEventStartTime.setText(startDateStr + pstAbbreviationSuffix);
                    mCardEventEndTime.setText(endDateStr + pstAbbreviationSuffix);
                }
            } catch (Exception ex) {
                mCardEventStartTime.setVisibility(GONE);
                mCardEventEndTime.setVisibility(GONE);
                mCardEventDate.setVisibility(GONE);
            }

            // Fill event thumbnail
            String eventThumbnailUrl = cardEventContent.getThumbnailUrl();
            // MediaView receives the whole event block rather than the thumbnail URL; on a load
            // error it collapses its parent, and the request runs at Glide's LOW priority so it
            // yields to more urgent loads.
            if (mCardEventThumbView != null) {
                mCardEventThumbView.setBlock(cardEventContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }

            // Fill event location
            String eventLocation = cardEventContent.getEventLocation();
            // The location view is hidden with GONE when the location is blank, so a card without
            // a location takes no space for it.
            if (mCardEventLocation != null) {
                mCardEventLocation.setText(eventLocation);
                mCardEventLocation.setVisibility(!StringUtils.isBlank(eventLocation) ? VISIBLE : GONE);
            }

        }
    }


    /**
     * The mini event layout shows title, times and location only; it has no date line and no
     * thumbnail, so those block fields are not read here.
     */
    public static class EventMiniCardViewConfigurator extends BaseCardViewConfigurator {
        private final TextView mCardEventName;
        private final TextView mCardEventLocation;
        private final TextView mCardEventStartDate;
        private final TextView mCardEventEndDate;

        public EventMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardEventName = (TextView) cardView.findViewById(R.id.card_event_title);
            this.mCardEventLocation = (TextView) cardView.findViewById(R.id.card_event_location);
            this.mCardEventStartDate = (TextView) cardView.findViewById(R.id.card_event_start_time);
            this.mCardEventEndDate = (TextView) cardView.findViewById(R.id.card_event_end_time);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Event;
        }

        /**
         * Same preconditions as the full event binding: content must be non-null, and the title is
         * taken from the card's first Content block.
         */
        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentEvent cardEventContent = (BlockContentEvent) content;
            // Get card parent's text content
            BlockContentText cardContent = content.getCard().getBlock(Content.class, 0);
            String eventTitle = (cardContent != null ? cardContent.getContentTitle() : null);
            if (mCardEventName != null) {
                mCardEventName.setText(eventTitle);
                mCardEventName.setVisibility(!StringUtils.isBlank(eventTitle) ? VISIBLE : GONE);
            }

            // Fill event info
            try {
                String pstAbbreviationSuffix = getResources().getString(R.string.general_pacific_standard_time_abbreviation);
                String startDateStr = DateHelper.printSmartTime(cardEventContent.getEventStartDate(), 3, cardEventContent.getEventTimeZone());
                String endDateStr = DateHelper.printSmartTime(cardEventContent.getEventEndDate(), 3, cardEventContent.getEventTimeZone());
                if (mCardEventStartDate != null && mCardEventEndDate != null) {
                    mCardEventStartDate.setVisibility(VISIBLE);
                    mCardEventEndDate.setVisibility(VISIBLE);
                    mCardEventStartDate.setText(startDateStr + pstAbbreviationSuffix);
                    mCardEventEndDate.setText(endDateStr + pstAbbreviationSuffix);
                }
            } catch (Exception ex) {
                mCardEventStartDate.setVisibility(GONE);
                mCardEventEndDate.setVisibility(GONE);
            }

            // Fill event location
            String eventLocation = cardEventContent.getEventLocation();
            if (mCardEventLocation != null) {
                mCardEventLocation.setText(eventLocation);
                mCardEventLocation.setVisibility(!StringUtils.isBlank(eventLocation) ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Binds a person for the full layout: avatar, name, role with company, skills and a cover
     * image, and fades the cover while the card is swiped.
     */
    public static class PersonFullCardViewConfigurator extends BaseCardViewConfigurator {
        private final MediaView mCardPersonCoverView;
        private final CircleImageView mCardPersonImageView;
        private final TextView mCardPersonName;
        private final TextView mCardPersonTitleAndCompany;
        private final TextView mCardPersonSkills;

        public PersonFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardPersonCoverView = (MediaView) cardView.findViewById(R.id.card_person_cover);
            this.mCardPersonImageView = (CircleImageView) cardView.findViewById(R.id.card_person_image);
            this.mCardPersonName = (TextView) cardView.findViewById(R.id.card_person_name);
            this.mCardPersonTitleAndCompany = (TextView) cardView.findViewById(R.id.card_person_title_and_company);
            this.mCardPersonSkills = (TextView) cardView.findViewById(R.id.card_person_skills);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Person;
        }

        /**
         * The cover view is cleared before the null-checked fields are bound, which requires this
         * layout to contain card_person_cover since that first call is not guarded.
         */
        @Override
        public void configCard(BlockContent content) {
            mCardPersonCoverView.clearThumbnail();
            // Cast currentCardContent
            BlockContentPerson cardPersonContent = (BlockContentPerson) content;

            // Get data to fill card views
            String personImageUrl = (cardPersonContent != null ? cardPersonContent.getPersonPhotoUrl(128) : null);
            if (mCardPersonImageView != null) {
                Glide
                        .with(getContext())
                        .load(personImageUrl)
                        .placeholder(PERSON_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardPersonImageView);
            }

            String name = (cardPersonContent != null ? cardPersonContent.getPersonName() : null);
            if (mCardPersonName != null) {
                mCardPersonName.setText(name);
                mCardPersonName.setVisibility(!StringUtils.isBlank(name) ? VISIBLE : GONE);
            }

            // The separator placed between role and company comes from a string resource, so it
            // can differ per locale; a blank joined result hides the view.
            String titleAndCompany = (cardPersonContent != null ? cardPersonContent.getPersonTitleAndCompany(getResources().getString(R.string.general_person_role_and_company_separator)) : null);
            if (mCardPersonTitleAndCompany != null) {
                mCardPersonTitleAndCompany.setText(titleAndCompany);
                mCardPersonTitleAndCompany.setVisibility(!StringUtils.isBlank(titleAndCompany) ? VISIBLE : GONE);
            }

            String skills = (cardPersonContent != null ? cardPersonContent.getPersonSkills() : null);
            if (mCardPersonSkills != null) {
                mCardPersonSkills.setText(skills);
                mCardPersonSkills.setVisibility(!StringUtils.isBlank(skills) ? VISIBLE : GONE);
            }

            // The cover gets the person block with the Placeholder error behaviour, so a failed
            // load keeps the cover area in place instead of collapsing it as the event and image
            // cards do.
            if(mCardPersonCoverView != null) {
                mCardPersonCoverView.setBlock(cardPersonContent, true, MediaView.AfterErrorBehavior.Placeholder, Priority.LOW);
            }
        }

        /**
         * The cover's opacity is the inverse of the swipe amount: a dislocation of 40 gives alpha
         * 0.4, so the cover is drawn at 0.6, and at 100 it is fully transparent.
         */
        @Override
        public void onCardDislocated(float alpha) {
            if (mCardPersonCoverView != null) {
                mCardPersonCoverView.setAlpha(1 - alpha);
            }
        }
    }

    /**
     * Mini person binding; unlike the full one it hides blank name, role and skills with
     * INVISIBLE, so the fields keep their space and the mini card keeps a fixed layout, and it
     * keeps the inherited no-op dislocation handler.
     */
    public static class PersonMiniCardViewConfigurator extends BaseCardViewConfigurator {
        private final MediaView mCardPersonCoverView;
        private final CircleImageView mCardPersonImageView;
        private final TextView mCardPersonName;
        private final TextView mCardPersonTitleAndCompany;
        private final TextView mCardPersonSkills;

        public PersonMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardPersonCoverView = (MediaView) cardView.findViewById(R.id.card_person_cover);
            this.mCardPersonImageView = (CircleImageView) cardView.findViewById(R.id.card_person_image);
            this.mCardPersonName = (TextView) cardView.findViewById(R.id.card_person_name);
            this.mCardPersonTitleAndCompany = (TextView) cardView.findViewById(R.id.card_person_title_and_company);
            this.mCardPersonSkills = (TextView) cardView.findViewById(R.id.card_person_skills);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Person;
        }

        /**
         * As in the full version, the cover view is cleared before any null check, so the mini
         * person layout must also contain card_person_cover.
         */
        @Override
        public void configCard(BlockContent content) {
            mCardPersonCoverView.clearThumbnail();
            // Cast currentCardContent
            BlockContentPerson cardPersonContent = (BlockContentPerson) content;

            // Get data to fill card views
            String personImageUrl = (cardPersonContent != null ? cardPersonContent.getPersonPhotoUrl(128) : null);
            if (mCardPersonImageView != null) {
                Glide
                        .with(getContext())
                        .load(personImageUrl)
                        .placeholder(PERSON_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardPersonImageView);
            }

            String name = (cardPersonContent != null ? cardPersonContent.getPersonName() : null);
            if (mCardPersonName != null) {
                mCardPersonName.setText(name);
                mCardPersonName.setVisibility(!StringUtils.isBlank(name) ? VISIBLE : INVISIBLE);
            }

            String titleAndCompany = (cardPersonContent != null ? cardPersonContent.getPersonTitleAndCompany(getResources().getString(R.string.general_person_role_and_company_separator)) : null);
            if (mCardPersonTitleAndCompany != null) {
                mCardPersonTitleAndCompany.setText(titleAndCompany);
                mCardPersonTitleAndCompany.setVisibility(!StringUtils.isBlank(titleAndCompany) ? VISIBLE : INVISIBLE);
            }

            String skills = (cardPersonContent != null ? cardPersonContent.getPersonSkills() : null);
            if (mCardPersonSkills != null) {
                mCardPersonSkills.setText(skills);
                mCardPersonSkills.setVisibility(!StringUtils.isBlank(skills) ? VISIBLE : INVISIBLE);
            }

            if(mCardPersonCoverView != null) {
                mCardPersonCoverView.setBlock(cardPersonContent, true, MediaView.AfterErrorBehavior.Placeholder, Priority.LOW);
            }
        }
    }

    /**
     * Binds an attachment card for the full layout: author avatar, one line of text chosen by
     * priority, and the attachment thumbnail and description.
     */
    public static class AttachmentFullCardViewConfigurator extends BaseCardViewConfigurator {
        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final ViewGroup mCardAuthorAndDateContainer;
        private final TextView mCardAuthorNameView;
        private final TextView mCardDateView;
        private final MediaView mCardAttachmentThumbView;
        private final TextView mCardAttachmentDescription;

        public AttachmentFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            this.mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            this.mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            this.mCardAuthorAndDateContainer = (ViewGroup) cardView.findViewById(R.id.card_author_and_date_container);
            this.mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            this.mCardDateView = (TextView) cardView.findViewById(R.id.card_date);
            this.mCardAttachmentThumbView = (MediaView) cardView.findViewById(R.id.card_attachment_thumbnail);
            this.mCardAttachmentDescription = (TextView) cardView.findViewById(R.id.card_attachment_description);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Attachment;
        }

        /**
         * The attachment block passed in is the card's main block; the text shown above it comes
         * from the card's first Content block and from the card's Author.
         */
        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentAttachment cardAttachmentContent = (BlockContentAttachment) content;
            // Get card elements
            Card card = content.getCard();
            Author author = card.getAuthor();

            // Fill card mCardAuthorImageView
            String authorImageUrl = (author != null ? author.getAuthorPictureUrl() : null);
            if (mCardAuthorImageView != null) {
                Glide
                        .with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                // The avatar view is loaded in every case but hidden when the author has no
                // picture URL, so a blank URL shows nothing rather than the placeholder.
                mCardAuthorImageView.setVisibility(!StringUtils.isBlank(authorImageUrl) ? VISIBLE : GONE);
            }

            // Fill card text elements
            BlockContentText blockContent = (BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0);
            String title = (blockContent != null ? blockContent.getContentTitle() : null);
            String summary = (blockContent != null ? blockContent.getContentSummary() : null);
            String authorName = (author != null ? author.getAuthorName() : null);
            String cardDate = (author != null ? author.getFormattedCardDate() : null);
            // Only one text line wins: the title when present, else the summary, else the
            // author-and-date row; for example, title blank and summary "Q3 deck" shows the
            // summary and hides the author row.
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? VISIBLE : GONE);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(StringUtils.isBlank(title) && !StringUtils.isBlank(summary) ? VISIBLE : GONE);
            }
            // Name and date are only filled when both views exist, and the shared container
            // carries the visibility instead of the individual text views.
            if (mCardAuthorNameView != null && mCardDateView != null) {
                mCardAuthorNameView.setText(authorName);
                mCardDateView.setText(cardDate);
                mCardAuthorAndDateContainer.setVisibility(StringUtils.isBlank(title) && StringUtils.isBlank(summary) ? VISIBLE : GONE);
            }

            // Fill attachment image
            String mainImageUrl = cardAttachmentContent.getThumbnailUrl();
            // On a thumbnail load error the MediaView collapses its parent, so a broken image
            // removes the whole preview area.
            if (mCardAttachmentThumbView != null) {
                mCardAttachmentThumbView.setBlock(cardAttachmentContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }

            // Fill attachment description
            String attachmentDescription = cardAttachmentContent.getDescription();
            if (mCardAttachmentDescription != null) {
                mCardAttachmentDescription.setText(attachmentDescription);
                mCardAttachmentDescription.setVisibility(!StringUtils.isBlank(attachmentDescription) ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Mini attachment binding; it uses the same title, then summary, then author priority as the
     * full one, but without a date view.
     */
    public static class AttachmentMiniCardViewConfigurator extends BaseCardViewConfigurator {
        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final TextView mCardAuthorNameView;
        private final MediaView mCardAttachmentThumbView;
        private final TextView mCardAttachmentDescription;

        public AttachmentMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            this.mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            this.mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            this.mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            this.mCardAttachmentThumbView = (MediaView) cardView.findViewById(R.id.card_attachment_thumbnail);
            this.mCardAttachmentDescription = (TextView) cardView.findViewById(R.id.card_attachment_description);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        /**
         * Returning null means setCard's reuse check fails whenever the card's main category is
         * non-null, so every setCard on a mini attachment card constructs a new configurator and
         * repeats the view lookups.
         */
        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return null;
        }

        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentAttachment cardAttachmentContent = (BlockContentAttachment) content;
            // Get card elements
            Card card = content.getCard();
            Author author = card.getAuthor();

            // Fill card mCardAuthorImageView
            String authorImageUrl = (author != null ? author.getAuthorPictureUrl() : null);
            if (mCardAuthorImageView != null) {
                Glide
                        .with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(!StringUtils.isBlank(authorImageUrl) ? VISIBLE : GONE);
            }

            // Fill card text elements. Title and summary first found or null
            BlockContentText blockContent = (BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0);
            String title = (blockContent != null ? blockContent.getContentTitle() : null);
            String summary = (blockContent != null ? blockContent.getContentSummary() : null);
            // The author name is only used when a text block exists as well, so an attachment card
            // with an author but no Content block shows no author line.
            String authorName = (blockContent != null && author != null ? author.getAuthorName() : null);
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? VISIBLE : GONE);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(StringUtils.isBlank(title) && !StringUtils.isBlank(summary) ? VISIBLE : GONE);
            }
            if (mCardAuthorNameView != null) {
                mCardAuthorNameView.setText(authorName);
                // The author line is the last fallback: shown only when title and summary are both
                // blank and the name itself is not.
                mCardAuthorNameView.setVisibility(StringUtils.isBlank(title) && StringUtils.isBlank(summary) && !StringUtils.isBlank(authorName) ? VISIBLE : GONE);
            }

            // Fill attachment image
            String mainImageUrl = cardAttachmentContent.getThumbnailUrl();
            if (mCardAttachmentThumbView != null) {
                mCardAttachmentThumbView.setBlock(cardAttachmentContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }

            // Fill attachment description
            String attachmentDescription = cardAttachmentContent.getDescription();
            if (mCardAttachmentDescription != null) {
                mCardAttachmentDescription.setText(attachmentDescription);
                mCardAttachmentDescription.setVisibility(!StringUtils.isBlank(attachmentDescription) ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Binds a text card for the full layout, where title and summary can both show and share a
     * line budget.
     */
    public static class TextFullCardViewConfigurator extends BaseCardViewConfigurator {
        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardAuthorNameView;
        private final TextView mCardDateView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;

        public TextFullCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            this.mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            this.mCardDateView = (TextView) cardView.findViewById(R.id.card_date);
            this.mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            this.mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Text;
        }

        /**
         * Here the main block itself is the text block, so title and summary come straight from
         * content instead of from a looked-up Content block.
         */
        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentText cardTextContent = (BlockContentText) content;
            // Get card elements
            Card card = content.getCard();
            Author author = card.getAuthor();
            String title = (cardTextContent != null ? cardTextContent.getContentTitle() : null);
            String summary = (cardTextContent != null ? cardTextContent.getContentSummary() : null);
            String authorName = (author != null ? author.getAuthorName() : null);
            String cardDate = (author != null ? author.getFormattedCardDate() : null);
            // Name and date texts are set without touching visibility, so their visibility is
            // whatever the layout declares.
            if (mCardAuthorNameView != null && mCardDateView != null) {
                mCardAuthorNameView.setText(authorName);
                mCardDateView.setText(cardDate);
            }

            // Fill card mCardAuthorImageView
            String authorImageUrl = (author != null ? author.getAuthorPictureUrl() : null);
            if (mCardAuthorImageView != null) {
                Glide
                        .with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(!StringUtils.isBlank(authorImageUrl) ? VISIBLE : GONE);
            }
            // Fill post title, summary
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? VISIBLE : GONE);
                mCardTitleView.setMaxLines(StringUtils.isBlank(summary) ? 6 : 3);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(!StringUtils.isBlank(summary) ? VISIBLE : GONE);
                mCardSummaryView.setMaxLines(StringUtils.isBlank(title) ? 6 : 3);
            }
        }
    }

    /**
     * Mini text binding that shows at most one of title, summary or date, in that order, plus the
     * author avatar and name.
     */
    public static class TextMiniCardViewConfigurator extends BaseCardViewConfigurator {
        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardAuthorNameView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final TextView mCardDate;

        public TextMiniCardViewConfigurator(CardView cardView) {
            super(cardView);
            this.mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            this.mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
            this.mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            this.mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            this.mCardDate = (TextView) cardView.findViewById(R.id.card_date);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        /**
         * Returning null here, like the mini attachment configurator, makes setCard rebuild this
         * configurator on each call while the card's main category is non-null.
         */
        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return null;
        }

        @Override
        public void configCard(BlockContent content) {
            // Cast currentCardContent
            BlockContentText cardTextContent = (BlockContentText) content;
            // Get card elements
            Card card = content.getCard();
            Author author = card.getAuthor();
            String title = (cardTextContent != null ? cardTextContent.getContentTitle() : null);
            String summary = (cardTextContent != null ? cardTextContent.getContentSummary() : null);
            String cardDate = (author != null ? author.getFormattedCardDate() : null);
            // Fill card text elements
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? VISIBLE : GONE);
            }
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(StringUtils.isBlank(title) && !StringUtils.isBlank(summary) ? VISIBLE : GONE);
            }
            // The date is the last fallback: with title "Hello" it stays GONE, and only when title
            // and summary are both blank and a formatted date exists does it show.
            if (mCardDate != null) {
                mCardDate.setText(cardDate);
                mCardDate.setVisibility(StringUtils.isBlank(title) && StringUtils.isBlank(summary) && !StringUtils.isBlank(cardDate) ? VISIBLE : GONE);
            }

            // Fill card author elements
            String authorImageUrl = (author != null ? author.getAuthorPictureUrl() : null);
            String authorDisplayName = (author != null ? author.getAuthorName() : null);
            // Author avatar and name are shown independently of the text cascade above, each
            // hidden when its own value is blank.
            if (mCardAuthorImageView != null) {
                Glide
                        .with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(!StringUtils.isBlank(authorImageUrl) ? VISIBLE : GONE);
            }
            if (mCardAuthorNameView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                mCardAuthorNameView.setVisibility(!StringUtils.isBlank(authorDisplayName) ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Binds an image card for the full layout: author avatar, title and summary from the card's
     * first Content block, and the main image.
     */
    public static class ImageFullCardViewConfigurator extends BaseCardViewConfigurator {
        private final MediaView mCardImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final CircleImageView mCardAuthorImageView;

        public ImageFullCardViewConfigurator(CardView cardView) {
            super(cardView);

            this.mCardImageView = (MediaView) cardView.findViewById(R.id.card_image);
            this.mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            this.mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            this.mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.FullCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Image;
        }

        /**
         * clearThumbnail runs before the null check further down, so this layout must contain
         * card_image.
         */
        @Override
        public void configCard(BlockContent content) {
            mCardImageView.clearThumbnail();
            // Cast currentCardContent
            BlockContentImage cardImageContent = (BlockContentImage) content;
            // Get card elements
            Card card = content.getCard();
            Author author = card.getAuthor();

            // Fill card mCardAuthorImageView
            String authorImageUrl = (author != null ? author.getAuthorPictureUrl() : null);
            if (mCardAuthorImageView != null) {
                Glide
                        .with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(!StringUtils.isBlank(authorImageUrl) ? VISIBLE : GONE);
            }

            // Unlike the mini image layout, title and summary are shown independently here, so
            // both can appear at once.
            BlockContentText blockContent = (BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0);
            String title = (blockContent != null ? blockContent.getContentTitle() : null);
            String summary = (blockContent != null ? blockContent.getContentSummary() : null);

            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? VISIBLE : GONE);
            }

            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(!StringUtils.isBlank(summary) ? VISIBLE : GONE);
            }

            // Fill card image
            if (mCardImageView != null) {
                mCardImageView.setBlock(cardImageContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }

        }
    }

    /**
     * Mini image binding: title with the summary as its fallback, author avatar and name, then the
     * main image.
     */
    public static class ImageMiniCardViewConfigurator extends BaseCardViewConfigurator {
        private final MediaView mCardImageView;
        private final TextView mCardTitleView;
        private final TextView mCardSummaryView;
        private final CircleImageView mCardAuthorImageView;
        private final TextView mCardAuthorNameView;

        public ImageMiniCardViewConfigurator(CardView cardView) {
            super(cardView);

            this.mCardImageView = (MediaView) cardView.findViewById(R.id.card_image);
            this.mCardTitleView = (TextView) cardView.findViewById(R.id.card_title);
            this.mCardSummaryView = (TextView) cardView.findViewById(R.id.card_summary);
            this.mCardAuthorImageView = (CircleImageView) cardView.findViewById(R.id.card_author_image);
            this.mCardAuthorNameView = (TextView) cardView.findViewById(R.id.card_author_name);
        }

        @Override
        public CardViewType getCardType() {
            return CardViewType.MiniCard;
        }

        @Override
        public BlockContent.BlockContentCategory getCategory() {
            return BlockContent.BlockContentCategory.Image;
        }

        @Override
        public void configCard(BlockContent content) {
            // As in the full image configurator, the unguarded clearThumbnail call requires
            // card_image to exist in the mini layout.
            mCardImageView.clearThumbnail();
            // Cast  currentCardContent
            BlockContentImage cardImageContent = (BlockContentImage) content;
            // Get card elements
            Card card = content.getCard();
            Author author = card.getAuthor();
            BlockContentText blockContent = (BlockContentText) card.getBlockContent(BlockContent.BlockContentType.Content, 0);
            String title = (blockContent != null ? blockContent.getContentTitle() : null);
            String summary = (blockContent != null ? blockContent.getContentSummary() : null);
            // Fill card text elements
            if (mCardTitleView != null) {
                mCardTitleView.setText(title);
                mCardTitleView.setVisibility(!StringUtils.isBlank(title) ? VISIBLE : GONE);
            }
            // The summary is only a fallback for a blank title; a card with both shows just the
            // title.
            if (mCardSummaryView != null) {
                mCardSummaryView.setText(summary);
                mCardSummaryView.setVisibility(StringUtils.isBlank(title) && !StringUtils.isBlank(summary) ? VISIBLE : GONE);
            }

            // Fill card author elements
            String authorImageUrl = (author != null ? author.getAuthorPictureUrl() : null);
            String authorDisplayName = (author != null ? author.getAuthorName() : null);
            if (mCardAuthorImageView != null) {
                Glide
                        .with(getContext())
                        .load(authorImageUrl)
                        .placeholder(AUTHOR_PLACEHOLDER)
                        .dontAnimate()
                        .into(mCardAuthorImageView);
                mCardAuthorImageView.setVisibility(!StringUtils.isBlank(authorImageUrl) ? VISIBLE : GONE);
            }
            if (mCardAuthorNameView != null) {
                mCardAuthorNameView.setText(authorDisplayName);
                mCardAuthorNameView.setVisibility(!StringUtils.isBlank(authorDisplayName) ? VISIBLE : GONE);
            }

            // Fill card image
            if (mCardImageView != null) {
                mCardImageView.setBlock(cardImageContent, true, MediaView.AfterErrorBehavior.CollapseParent, Priority.LOW);
            }
        }
    }

    /**
     * Shared base that keeps the owning CardView to reach its Context and Resources;
     * onCardDislocated is a no-op here, so only configurators that override it react to swipes.
     */
    public abstract static class BaseCardViewConfigurator implements SmartCardViewConfiguration {
        protected CardView mCardView;

        public BaseCardViewConfigurator(CardView cardView) {
            this.mCardView = cardView;
        }

        public Context getContext() {
            return this.mCardView.getContext();
        }

        public Resources getResources() {
            return this.getContext().getResources();
        }

        @Override
        public void onCardDislocated(float alpha) {
        }
    }

    /**
     * Contract between CardView and its configurators: getCardType and getCategory drive the reuse
     * check in setCard, configCard receives the card's main block on each loadCard, and
     * onCardDislocated receives the swipe alpha.
     */
    public interface SmartCardViewConfiguration {
        CardViewType getCardType();

        BlockContent.BlockContentCategory getCategory();

        void configCard(BlockContent blockContent);

        void onCardDislocated(float alpha);
    }

    /**
     * Set only after initView completes in onFinishInflate; loadCard, configUserActionsButton and
     * configUserActionsButtonCallback do nothing, or reschedule, until it is true.
     */
    private boolean mViewInflated = false;

    /**
     * Inner support-library card; its click opens the card through the callback, and configSource
     * edits its top margin.
     */
    private android.support.v7.widget.CardView mCardView;
    private ViewGroup mCardContentContainer;
    private ViewGroup mCardActionsContainer;

    /**
     * Current configurator, kept across setCard calls while the layout type and main category stay
     * the same; null until setCard builds one, and loadCard skips binding while it is null.
     */
    private SmartCardViewConfiguration mCardConfiguration;

    private TextView mCardSourceView;
    private TextView mCardTrackView;

    private CardButtonView mCardLikeActionView;
    private CardButtonView mCardPinActionView;
    private CardButtonView mCardCommentsActionView;
    private CardButtonView mCardShareActionView;
    private CardButtonView mCardDislikeActionView;
    private CardButtonView mCardEditActionView;
    private CardButtonView mCardDeleteActionView;
    private CardButtonView mCardMoreActionsView;

    private CardButtonView mCardPhoneActionView;
    private CardButtonView mCardMailActionView;

    /**
     * Overflow menu anchored to the more-actions button; configUserActions clears and refills it
     * on every call, so its items always mirror the current buttons.
     */
    private PopupMenu mPopupMenu;

    /**
     * Overlay and label whose opacity and text follow the swipe offset from the stack.
     */
    private ViewGroup mDislocationContainer;
    private TextView mDislocationTag;

    /**
     * Computed once in initView; guards both the button configuration and the listener setup.
     */
    private boolean mHasActionButtons;
    /**
     * May be null; getUser falls back to the current user, but the button visibility code reads
     * this field directly.
     */
    private User mUser;
    private CardActionCallback mCardCallback;
    private Card mCard;
    private CardViewType mCardType;

    /**
     * The constructors only pass through to FrameLayout; child lookup waits for onFinishInflate,
     * so a CardView used without an inflated layout never binds a card.
     */
    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * initView runs before mViewInflated is set, so a loadCard call made from initView for an
     * already-set card still sees false and schedules the delayed retry instead of binding at
     * once.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.initView();
        mViewInflated = true;
    }

    private void initView() {
        mCardView = (android.support.v7.widget.CardView) findViewById(R.id.card_view_container);
        mCardContentContainer = (ViewGroup) findViewById(R.id.card_content_container);

        mCardActionsContainer = (ViewGroup) findViewById(R.id.card_actions_container);
        mCardSourceView = (TextView) findViewById(R.id.card_source);
        mCardTrackView = (TextView) findViewById(R.id.card_track);
        mCardLikeActionView = (CardButtonView) findViewById(R.id.card_like_action);
        mCardPinActionView = (CardButtonView) findViewById(R.id.card_pin_action);
        mCardCommentsActionView = (CardButtonView) findViewById(R.id.card_comments_action);
        mCardPhoneActionView = (CardButtonView) findViewById(R.id.card_phone_action);
        mCardMailActionView = (CardButtonView) findViewById(R.id.card_mail_action);
        mCardShareActionView = (CardButtonView) findViewById(R.id.card_share_action);
        mCardDislikeActionView = (CardButtonView) findViewById(R.id.card_dislike_action);
        mCardEditActionView = (CardButtonView) findViewById(R.id.card_edit_action);
        mCardDeleteActionView = (CardButtonView) findViewById(R.id.card_delete_action);
        mCardMoreActionsView = (CardButtonView) findViewById(R.id.card_more_actions);
        // The popup is created here even though it is only filled later by configUserActions;
        // Gravity.RIGHT aligns it to the right edge of its anchor.
        mPopupMenu = new PopupMenu(getContext(), mCardMoreActionsView, Gravity.RIGHT);

        mDislocationContainer = (ViewGroup) findViewById(R.id.dislocation_overlay);
        mDislocationTag = (TextView) findViewById(R.id.dislocation_tag);

        // The actions container alone makes this true; without a container, all eight listed
        // buttons must exist. The phone and mail buttons are not part of this check.
        mHasActionButtons = mCardActionsContainer != null || ((mCardLikeActionView != null) && (mCardDislikeActionView != null) && (mCardPinActionView != null) && (mCardShareActionView != null) && (mCardCommentsActionView != null) && (mCardEditActionView != null) && (mCardDeleteActionView != null) && (mCardMoreActionsView != null));
        // Every button starts enabled, and a dislocation of 0 puts the overlay at full opacity
        // with its tag transparent and showing the default text.
        enableAllUserActions();
        onCardDislocated(0);

        if (mCard != null) {
            loadCard();
        }
    }


    /**
     * Prefers the user given to setCard and otherwise asks UserManager for the current user at
     * call time, so the result can change between calls when no user was set.
     */
    public User getUser() {
        return this.mUser != null ? this.mUser : UserManager.getInstance().getCurrentUser();
    }

    public Card getCard() {
        return this.mCard;
    }

    /**
     * Card, type and user are stored first, so they stay assigned even if choosing the
     * configurator or loading fails; any exception, including a null card, is printed and
     * swallowed.
     */
    public void setCard(Card card, CardViewType cardType,  User user) {
        try{
            this.mCard = card;
            this.mCardType = cardType;
            this.mUser = user;

            BlockContent.BlockContentCategory mainCategory = card.getMainCategory();
            // A configurator is rebuilt only when none exists or when its layout type or category
            // differs from the card's; otherwise the existing one and its view references are
            // reused.
            if(this.mCardConfiguration == null || this.mCardConfiguration.getCardType() != this.mCardType || this.mCardConfiguration.getCategory() != mainCategory) {
                // Interpret Card
                switch (this.mCardType) {
                    case FullCard:
                        switch (mainCategory) {
                            case Image:
                                mCardConfiguration = new ImageFullCardViewConfigurator(this);
                                break;
                            case Attachment:
                                mCardConfiguration = new AttachmentFullCardViewConfigurator(this);
                                break;
                            case Text:
                                mCardConfiguration = new TextFullCardViewConfigurator(this);
                                break;
                            case Person:
                                mCardConfiguration = new PersonFullCardViewConfigurator(this);
                                break;
                            case Event:
                                mCardConfiguration = new EventFullCardViewConfigurator(this);
                                break;
                            case Company:
                                mCardConfiguration = new CompanyFullCardViewConfigurator(this);
                                break;
                            // An unlisted category leaves mCardConfiguration as it was, so a fresh
                            // view keeps it null and loadCard then skips all binding.
                            default:
                                break;
                        }
                        break;
                    case MiniCard:
                        switch (mainCategory) {
                            case Image:
                                mCardConfiguration = new ImageMiniCardViewConfigurator(this);
                                break;
                            case Attachment:
                                mCardConfiguration = new AttachmentMiniCardViewConfigurator(this);
                                break;
                            case Text:
                                mCardConfiguration = new TextMiniCardViewConfigurator(this);
                                break;
                            case Person:
                                mCardConfiguration = new PersonMiniCardViewConfigurator(this);
                                break;
                            case Event:
                                mCardConfiguration = new EventMiniCardViewConfigurator(this);
                                break;
                            case Company:
                                mCardConfiguration = new CompanyMiniCardViewConfigurator(this);
                                break;
                            default:
                                break;
                        }
                        break;
                }
            }
            // loadCard runs whether or not a new configurator was built, so every setCard
            // refreshes source, buttons and body.
            loadCard();
        }  catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setCardCallback(CardActionCallback cardCallback) {
        this.mCardCallback = cardCallback;
    }

    /**
     * Walks every CardActivityAction value; setUserActionEnabled only acts on the like, dislike
     * and pin pairs and ignores the rest.
     */
    public void enableAllUserActions() {
        for (CardActivityJob.CardActivityAction userAction : CardActivityJob.CardActivityAction.values()) {
            setUserActionEnabled(userAction, true);
        }
    }

    public void disableAllUserActions() {
        for (CardActivityJob.CardActivityAction userAction : CardActivityJob.CardActivityAction.values()) {
            setUserActionEnabled(userAction, false);
        }
    }

    /**
     * Each pair of opposite actions shares one button and one flag, so disabling ADD_LIKE also
     * disables REMOVE_LIKE until either is enabled again.
     */
    public void setUserActionEnabled(CardActivityJob.CardActivityAction userAction, boolean enabled) {
        switch (userAction) {
            case REMOVE_LIKE:
            case ADD_LIKE:
                if (mCardLikeActionView != null) {
                    configUserActionButtonState(mCardLikeActionView, enabled);
                }
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                if (mCardDislikeActionView != null) {
                    configUserActionButtonState(mCardDislikeActionView, enabled);
                }
                break;
            case PIN:
            case UNPIN:
                if (mCardPinActionView != null) {
                    configUserActionButtonState(mCardPinActionView, enabled);
                }
                break;
        }
    }

    /**
     * The flag is stored as a Boolean view tag, and both the write here and the read in
     * isUserActionButtonEnabled synchronize on the same button object.
     */
    private void configUserActionButtonState(CardButtonView actionButton, boolean enabled) {
        if (actionButton != null) {
            synchronized (actionButton) {
                actionButton.setTag(TAG_USER_ACTION_ENABLE, new Boolean(enabled));
            }
        }
    }

    /**
     * Actions outside the like, dislike and pin pairs, or pairs whose button is absent, report
     * false.
     */
    public boolean isUserActionButtonEnabled(CardActivityJob.CardActivityAction userAction) {
        boolean enabled = false;
        switch (userAction) {
            case REMOVE_LIKE:
            case ADD_LIKE:
                if (mCardLikeActionView != null) {
                    enabled = isUserActionButtonEnabled(mCardLikeActionView);
                }
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                if (mCardDislikeActionView != null) {
                    enabled = isUserActionButtonEnabled(mCardDislikeActionView);
                }
                break;
            case PIN:
            case UNPIN:
                if (mCardPinActionView != null) {
                    enabled = isUserActionButtonEnabled(mCardPinActionView);
                }
                break;
        }
        return enabled;
    }

    private boolean isUserActionButtonEnabled(CardButtonView actionButton) {
        boolean enabled = false;
        if (actionButton != null) {
            synchronized (actionButton) {
                try {
                    // getTag returns null when no flag was ever stored; unboxing that null into
                    // boolean throws, which the catch turns into true.
                    enabled = (boolean) actionButton.getTag(TAG_USER_ACTION_ENABLE);
                } catch (Exception ex) {
                    // A missing tag counts as enabled
                    enabled = true;
                }
            }
        }
        return enabled;
    }

    /**
     * The action argument is not consulted; every button's state, text and visibility is
     * recomputed from mCard and the popup menu rebuilt, while the existing click listeners stay as
     * they are.
     */
    public void updateActionButton(CardActivityJob.CardActivityAction userAction) {
        configUserActions(true, false);
    }

    /**
     * Activated and selected are set together, then refreshDrawableState makes any state-list
     * drawable on the button redraw for the new state.
     */
    public void setActionButtonState(CardButtonView actionButton, boolean activated) {
        actionButton.setActivated(activated);
        actionButton.setSelected(activated);
        actionButton.refreshDrawableState();
    }

    /**
     * Binding order is source label, track label, buttons with their listeners, then the
     * configurator's body, so configurators see the action area already settled; mCard must be
     * non-null once a configurator exists.
     */
    public void loadCard() {
        if (mViewInflated) {
            if(mCardConfiguration != null){
                configSource(this.mCard);
                configTrack(this.mCard);
                configUserActions(true, true);

                Card cardContent = this.mCard;
                mCardConfiguration.configCard(cardContent.getMainBlockContent());
            }
        } else {
            // Retry once the view has been inflated
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCard();
                }
            }, 256);
        }
    }

    /**
     * Shows the community source name when there is one and picks the inner card's top margin from
     * a dimension resource to match.
     */
    protected void configSource(Card card) {
        if (mCardSourceView != null) {
            Source source = card.getSource();
            String communitySourceTxt = (source != null ? source.getCommunitySourceName() : null);
            mCardSourceView.setText(communitySourceTxt != null ? communitySourceTxt : null);
            // A blank name hides the label with GONE and switches to the margin dimension for the
            // hidden state; LayoutParams here is FrameLayout's nested class, so the inner card's
            // parent must supply FrameLayout layout params.
            mCardSourceView.setVisibility(!StringUtils.isBlank(communitySourceTxt) ? VISIBLE : GONE);
            ((LayoutParams) mCardView.getLayoutParams()).topMargin = getResources().getDimensionPixelSize(StringUtils.isBlank(communitySourceTxt) ? R.dimen.community_tag_margin_invisible : R.dimen.community_tag_margin_visible);
        }
    }

    /**
     * The track label is hidden whatever card is passed.
     */
    protected void configTrack(Card card) {
        if (mCardTrackView != null) {
            mCardTrackView.setVisibility(GONE);
        }
    }

    /**
     * Resets button states and, when asked, listeners, then always recomputes which buttons stay
     * inline and which go into the popup.
     */
    protected void configUserActions(boolean updateButtons, boolean updateButtonsCallback) {
        if(updateButtons) {
            configUserActionsButton();
        }
        if(updateButtonsCallback) {
            configUserActionsButtonCallback();
        }
        mPopupMenu.getMenu().clear();

        if (mCardActionsContainer != null) {
            // Candidates are the container's children other than the more-actions button that are
            // VISIBLE or INVISIBLE; GONE buttons were ruled out for this card by
            // configUserActionsButton. Every child is cast to CardButtonView, so the container may
            // hold nothing else.
            List<CardButtonView> availableUserActionButtons = new ArrayList<>(mCardActionsContainer.getChildCount());
            for (int i = 0; i < mCardActionsContainer.getChildCount(); i++) {
                CardButtonView userAction = (CardButtonView) mCardActionsContainer.getChildAt(i);
                if ((userAction.getId() != R.id.card_more_actions) && (userAction.getVisibility() == VISIBLE || userAction.getVisibility() == INVISIBLE)) {
                    availableUserActionButtons.add(userAction);
                }
            }

            // With more than four actions, the ones from index 3 on move to the popup menu
            if (availableUserActionButtons.size() > 4) {
                Menu otherActions = mPopupMenu.getMenu();
                for (CardButtonView userAction : availableUserActionButtons) {
                    // The list holds each view once, so indexOf gives the button's position in
                    // container order.
                    int index = availableUserActionButtons.indexOf(userAction);
                    if (index >= 3) {
                        userAction.setVisibility(GONE);
                        // The menu item id is the button's view id, which lets the popup's click
                        // listener find the hidden button again with findViewById.
                        otherActions.add(0, userAction.getId(), index, userAction.getContentDescription());
                    } else {
                        userAction.setVisibility(VISIBLE);
                    }
                }
                mCardMoreActionsView.setVisibility(VISIBLE);
            } else {
                // With four or fewer candidates, each one, including any that were INVISIBLE,
                // becomes VISIBLE and the more button is hidden.
                for (CardButtonView userAction : availableUserActionButtons) {
                    userAction.setVisibility(VISIBLE);
                }
                mCardMoreActionsView.setVisibility(GONE);
            }

        }
    }


    /**
     * Decides each button's visibility, label and counter from the card's category and user
     * activity; configUserActions then decides which of the kept buttons stay inline.
     */
    private void configUserActionsButton() {
        if (mViewInflated && mHasActionButtons) {
            BlockContent.BlockContentCategory cardCategory = mCard.getMainCategory();

            UserActivity userActivity = mCard.getUserActivity();
            // Person cards offer bookmarking plus phone and mail when the person has them; like,
            // dislike, edit, delete, comments and share are hidden.
            if(cardCategory == BlockContent.BlockContentCategory.Person) {
                mCardLikeActionView.setVisibility(GONE);
                mCardDislikeActionView.setVisibility(GONE);
                mCardEditActionView.setVisibility(GONE);
                mCardDeleteActionView.setVisibility(GONE);

                mCardPinActionView.setContentDescription(userActivity != null ? getResources().getString(userActivity.isPin() ? R.string.menu_remove_from_bookmarks : R.string.menu_add_to_bookmarks) : null);
                mCardPinActionView.setVisibility(userActivity != null ? VISIBLE : GONE);
                mCardPinActionView.setActivated(userActivity != null ? userActivity.isPin() : false);
                // Without user activity the counter argument is -1, and getFormattedCounter turns
                // that into null, so the button shows no count.
                mCardPinActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getPinCounter() : -1));
                mCardPinActionView.setTextVisibility(false);

                mCardCommentsActionView.setContentDescription(userActivity != null ? getResources().getString(R.string.menu_comments) : null);
                mCardCommentsActionView.setVisibility(GONE);
                mCardCommentsActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getCommentsCounter() : -1));
                mCardCommentsActionView.setTextVisibility(true);

                mCardPhoneActionView.setContentDescription(getResources().getString(R.string.menu_phone));
                // The phone and mail checks read the first Person block directly, so a
                // Person-category card must contain one.
                mCardPhoneActionView.setVisibility(!StringUtils.isBlank(mCard.getBlock(Person.class, 0).getPersonPhone()) ? VISIBLE : GONE);
                mCardMailActionView.setContentDescription(getResources().getString(R.string.menu_mail));
                mCardMailActionView.setVisibility(!StringUtils.isBlank(mCard.getBlock(Person.class, 0).getPersonEmail()) ? VISIBLE : GONE);

                mCardShareActionView.setContentDescription(getResources().getString(R.string.menu_share));
                mCardShareActionView.setVisibility(GONE);
            } else {
                // Other categories show like and comments whenever user activity exists, and edit
                // or delete only when the card allows them for mUser; share and dislike are
                // hidden.
                mCardPhoneActionView.setVisibility(GONE);
                mCardMailActionView.setVisibility(GONE);

                mCardLikeActionView.setContentDescription(userActivity != null ? getResources().getString(userActivity.isLike() ? R.string.menu_liked : R.string.menu_like) : null);
                mCardLikeActionView.setVisibility(userActivity != null ? VISIBLE : GONE);
                mCardLikeActionView.setActivated(userActivity != null ? userActivity.isLike() : false);
                mCardLikeActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getLikeCounter() : -1));
                mCardLikeActionView.setTextVisibility(true);

                mCardPinActionView.setContentDescription(userActivity != null ? getResources().getString(userActivity.isPin() ? R.string.menu_remove_from_bookmarks : R.string.menu_add_to_bookmarks) : null);
                // Bookmarking needs a logged-in mUser in addition to user activity; a null mUser
                // hides it, with no fallback to getUser.
                mCardPinActionView.setVisibility((mUser != null && mUser.isLogged() && userActivity != null) ? VISIBLE : GONE);
                mCardPinActionView.setActivated(userActivity != null ? userActivity.isPin() : false);
                mCardPinActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getPinCounter() : -1));
                mCardPinActionView.setTextVisibility(false);

                mCardCommentsActionView.setContentDescription(userActivity != null ? getResources().getString(R.string.menu_comments) : null);
                mCardCommentsActionView.setVisibility(userActivity != null ? VISIBLE : GONE);
                mCardCommentsActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getCommentsCounter() : -1));
                mCardCommentsActionView.setTextVisibility(true);

                mCardShareActionView.setContentDescription(getResources().getString(R.string.menu_share));
                mCardShareActionView.setVisibility(GONE);

                mCardDislikeActionView.setContentDescription(userActivity != null ? getResources().getString(userActivity.isDislike() ? R.string.menu_disliked : R.string.menu_dislike) : null);
                mCardDislikeActionView.setVisibility(GONE);
                mCardDislikeActionView.setActivated(userActivity != null ? userActivity.isDislike() : false);
                mCardDislikeActionView.setText(getFormattedCounter(userActivity != null ? userActivity.getDislikeCounter() : -1));
                mCardDislikeActionView.setTextVisibility(false);

                mCardEditActionView.setContentDescription(getResources().getString(R.string.menu_edit));
                mCardEditActionView.setVisibility(mCard.isEditable(mUser) ? VISIBLE : GONE);
                mCardEditActionView.setTextVisibility(false);

                mCardDeleteActionView.setContentDescription(getResources().getString(R.string.menu_delete));
                mCardDeleteActionView.setVisibility(mCard.isDeletable(mUser) ? VISIBLE : GONE);
                mCardDeleteActionView.setTextVisibility(false);
            }

            mCardMoreActionsView.setContentDescription(getResources().getString(R.string.menu_more));
            // INVISIBLE is only a placeholder state: configUserActions excludes this button by id
            // and then sets it to VISIBLE or GONE.
            mCardMoreActionsView.setVisibility(INVISIBLE);
        }
    }


    /**
     * setOnClickListener replaces any earlier listener, so calling this again on each loadCard
     * does not stack handlers; every handler reads mCard at click time, so it acts on the card
     * bound then.
     */
    private void configUserActionsButtonCallback() {
        if (mViewInflated && mHasActionButtons) {
            // Setting up interactions.
            mCardLikeActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like, dislike and pin clicks are dropped while their button's enable flag is
                    // false, which lets callers block repeated toggles while a change is pending.
                    if (isUserActionButtonEnabled(mCardLikeActionView) && mCardCallback != null) {
                        mCardCallback.toggleLikeCard(CardView.this, mCard, true);
                    }
                }
            });

            mCardDislikeActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardDislikeActionView) && mCardCallback != null) {
                        mCardCallback.toggleDislikeCard(CardView.this, mCard, true);
                    }
                }
            });

            mCardPinActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardPinActionView) && mCardCallback != null) {
                        mCardCallback.togglePinCard(CardView.this, mCard, true);
                    }
                }
            });

            mCardPhoneActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardShareActionView) && mCardCallback != null) {
                        mCardCallback.dialPhone(CardView.this, mCard);
                    }
                }
            });

            mCardMailActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardShareActionView) && mCardCallback != null) {
                        mCardCallback.sendEmail(CardView.this, mCard);
                    }
                }
            });

            mCardShareActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUserActionButtonEnabled(mCardShareActionView) && mCardCallback != null) {
                        mCardCallback.shareCard(CardView.this, mCard);
                    }
                }
            });

            mCardCommentsActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCardCallback != null) {
                        // The comments handler is gated only by the callback being set; it opens
                        // comments without the keyboard and without scrolling to the end.
                        mCardCallback.openCardComments(CardView.this, mCard, false, false);
                    }
                }
            });

            mCardEditActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCardCallback != null) {
                        mCardCallback.editCard(CardView.this, mCard);
                    }
                }
            });

            mCardDeleteActionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCardCallback != null) {
                        // Delete asks for confirmation first and calls deleteCard only when the
                        // positive button is chosen; any other button or a cancel just dismisses
                        // the dialog.
                        DialogUtils.with(getContext()).getYesOrNoAlertDialog(R.string.delete_card_dialog_title, getResources().getString(R.string.delete_card_dialog_message), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    mCardCallback.deleteCard(CardView.this, mCard);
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

            mCardMoreActionsView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu listener is set each time the button is clicked, and choosing an
                    // item looks up the hidden button by the item id and calls performClick, so
                    // that button's own handler, gating and confirmation dialog run as for a
                    // direct tap.
                    if (mPopupMenu != null) {
                        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                CardButtonView userAction = (CardButtonView) findViewById(item.getItemId());
                                userAction.performClick();
                                return true;
                            }
                        });
                        mPopupMenu.show();
                    }
                }
            });
        }

        // Set even when the card has no action buttons, so tapping the card body opens it through
        // the callback whenever one is present.
        mCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCardCallback != null) {
                    mCardCallback.openCard(CardView.this, mCard);
                }
            }
        });

        if (this.mCardActionsContainer != null) {
            // Giving the actions container a click listener makes it clickable, so a tap in the
            // gaps between buttons is consumed and only logged here instead of being handled as a
            // tap on the card.
            this.mCardActionsContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(CardView.class.getSimpleName(), "CLICK_IGNORED!");
                }
            });
        }
    }

    private int getUserActionsAvailableCount() {
        int actionsAvailableCount = -1;
        if (mCardActionsContainer != null) {
            for (int i = 0; i < mCardActionsContainer.getChildCount(); i++) {
                CardButtonView userAction = (CardButtonView) mCardActionsContainer.getChildAt(i);
                if (userAction.getVisibility() == VISIBLE || userAction.getVisibility() == INVISIBLE) {
                    actionsAvailableCount++;
                }
            }
        }
        return actionsAvailableCount;
    }

    /**
     * Zero and negative counts, including the -1 used for missing activity, give null, so a button
     * shows text only for counts of 1 or more.
     */
    private String getFormattedCounter(int value) {
        return value > 0 ? TextUtils.formatNumberWithSuffix(value) : null;
    }

    /**
     * Actions are carried out by simulating a tap, so the enable flags and callback check apply as
     * for a user tap, and DELETE shows the confirmation dialog; actions not listed do nothing.
     */
    public void performCardAction(CardActivityJob.CardActivityAction userAction) {
        switch (userAction) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                mCardLikeActionView.performClick();
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                mCardDislikeActionView.performClick();
                break;
            case PIN:
            case UNPIN:
                mCardPinActionView.performClick();
                break;
            case DELETE:
                mCardDeleteActionView.performClick();
                break;
        }
    }

    /**
     * Only VISIBLE counts, so a button that overflowed into the popup menu, which is GONE, reports
     * false; actions outside the three pairs also report false.
     */
    public boolean isUserActionVisible(CardActivityJob.CardActivityAction userAction) {
        boolean visible = true;
        switch (userAction) {
            case ADD_LIKE:
            case REMOVE_LIKE:
                visible = mCardLikeActionView.getVisibility() == VISIBLE;
                break;
            case ADD_DISLIKE:
            case REMOVE_DISLIKE:
                visible = mCardDislikeActionView.getVisibility() == VISIBLE;
                break;
            case PIN:
            case UNPIN:
                visible = mCardPinActionView.getVisibility() == VISIBLE;
                break;
            default:
                visible = false;
        }
        return visible;
    }

    /**
     * The offset is read as a percentage: alpha = |dislocation| / 100. For -30, alpha is 0.3, the
     * overlay is drawn at 0.7, the tag at min(1, 1.5) = 1 with the dislike text and color; for 10,
     * the overlay is at 0.9 and the tag at 0.5 with the like text.
     */
    @Override
    public void onCardDislocated(int dislocation) {
        float alpha = Math.abs((float) dislocation) / 100f;
        if (mDislocationContainer != null) {
            mDislocationContainer.setAlpha(1 - (alpha / 1f));
        }

        if (mDislocationTag != null) {
            // Multiplying by 5 makes the tag fully opaque once the offset reaches 20, well before
            // the overlay has faded.
            mDislocationTag.setAlpha(Math.min(1f, 5f * alpha));

            // The sign picks the label: negative gives the dislike text and color, positive the
            // like ones, and exactly 0 the default ones.
            if (dislocation < 0) {
                mDislocationTag.setText(R.string.make_connections_dislike_overlay);
                mDislocationTag.setTextColor(getResources().getColor(R.color.google_red_light));
            }
            if (dislocation > 0) {
                mDislocationTag.setText(R.string.make_connections_like_overlay);
                mDislocationTag.setTextColor(getResources().getColor(R.color.google_green_light));
            }
            if (dislocation == 0) {
                mDislocationTag.setText(R.string.make_connections_default_overlay);
                mDislocationTag.setTextColor(getResources().getColor(R.color.google_blue_light));
            }
        }

        // The configurator gets the same 0-based alpha, so a person card's cover fades in step
        // with the overlay.
        if (mCardConfiguration != null) {
            mCardConfiguration.onCardDislocated(alpha);
        }
    }
}
