package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent.BlockContentCategory;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent.BlockContentType;
import br.com.lanlelio.smartcanvas.models.cards.base.collections.BlocksContent;
import br.com.lanlelio.smartcanvas.models.cards.collections.Comments;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card: one flat JSON object whose prefixed keys feed the text, author, source, event and person
 * blocks, plus an "attachments" array of typed objects for the other blocks (see the README's card
 * format). Equality uses id and mnemonic, so a card stays equal to its reloaded copy.
 */
public class Card extends BaseCardModel implements Serializable {
	private static final long serialVersionUID = 3237266773654903578L;

	/**
	 * Bucket of the card details reply that holds the opened card; its cards are complete.
	 */
	private static final String OPENED_CARD_BUCKET_ID = "opencard";

	/**
	 * The card's kind is the first category it has blocks of, in this order.
	 */
	private static final BlockContentCategory[] MAIN_CATEGORIES_ORDER = {
			BlockContentCategory.Person, BlockContentCategory.Event, BlockContentCategory.Company,
			BlockContentCategory.Image, BlockContentCategory.Attachment, BlockContentCategory.Text };

	private long mId;
	private String mMnemonic;
	private String mShareUrl;
	private List<String> mCategoryNames;
	private boolean isLocal;
	private boolean isLoaded;

	private Bucket mBucket;
	private Author mAuthor;
	private Source mSource;
	private BlocksContent mBlocks = new BlocksContent();
	private UserActivity mUserActivity;
	private Comments mComments;
	private Bucket mRelatedCards;

	/*** Constructors ***/

	/**
	 * Keys that are absent or null leave the defaults. A block exists only when its data does
	 * (see the README); attachment types the app does not know are skipped. Cards parsed in the
	 * "opencard" bucket of a details reply, and local cards, are loaded.
	 */
	public Card(Bucket bucket, JSONObject cardJson) throws Exception {
		mBucket = bucket;

		if (!cardJson.isNull("id")) {
			mId = cardJson.getLong("id");
		}

		if (!cardJson.isNull("mnemonic")) {
			mMnemonic = cardJson.getString("mnemonic");
		}

		if (!cardJson.isNull("shareURL")) {
			mShareUrl = cardJson.getString("shareURL");
		}

		if (!cardJson.isNull("deleted")) {
			mDeleted = cardJson.getBoolean("deleted");
		}

		if (!cardJson.isNull("local")) {
			isLocal = cardJson.getBoolean("local");
		}

		if (!cardJson.isNull("categories")) {
			final JSONArray categoriesJson = cardJson.getJSONArray("categories");
			mCategoryNames = new ArrayList<String>();
			for (int i = 0; i < categoriesJson.length(); i++) {
				mCategoryNames.add(categoriesJson.getString(i));
			}
		}

		this.isLoaded = isLocal || (bucket != null && OPENED_CARD_BUCKET_ID.equals(bucket.getId()));

		// Info blocks
		if (!cardJson.isNull("authorId") || !cardJson.isNull("authorDisplayName") || !cardJson.isNull("authorAlias")) {
			mAuthor = new Author(this, cardJson);
		}

		if (!cardJson.isNull("community") || !cardJson.isNull("communityDisplayName")) {
			mSource = new Source(this, cardJson);
		}

		// Content blocks read from the card's own keys
		if (!cardJson.isNull("personName")) {
			mBlocks.add(new Person(this, cardJson));
		}

		if (!cardJson.isNull("eventStartTime")) {
			mBlocks.add(new Event(this, cardJson));
		}

		final Content content = new Content(this, cardJson);
		if (!content.isBlank()) {
			mBlocks.add(content);
		}

		// Content blocks read from typed objects
		if (!cardJson.isNull("attachments")) {
			final JSONArray attachmentsJson = cardJson.getJSONArray("attachments");
			for (int i = 0; i < attachmentsJson.length(); i++) {
				final BlockContent blockContent = parseBlockContent(attachmentsJson.getJSONObject(i));
				if (blockContent != null) {
					mBlocks.add(blockContent);
				}
			}
		}

		if (!cardJson.isNull("userActivity")) {
			mUserActivity = new UserActivity(cardJson.getJSONObject("userActivity"));
		}

		if (!cardJson.isNull("comments")) {
			mComments = new Comments(this, cardJson.getJSONArray("comments"));
		}
	}

	/**
	 * The signed-in user's own card, as far as the device knows it: a person card named by the
	 * user's mnemonic, to be loaded from the server.
	 */
	public Card(User user) throws Exception {
		final Long personId = user.getPersonId();
		mId = personId != null ? personId : 0;
		mMnemonic = user.getMnemonic();

		final Person person = new Person(this);
		person.setName(user.getDisplayName());
		person.setEmail(user.getEmail());
		person.setImageUrl(user.getPhotoUrl());
		person.setCoverImageUrl(user.getCover());
		mBlocks.add(person);
	}

	/**
	 * The card a push announced: id, mnemonic and author only, to be loaded from the server.
	 */
	public Card(CardNotification cardNotification) throws Exception {
		mId = cardNotification.getId() != null ? cardNotification.getId() : 0;
		mMnemonic = cardNotification.getMnemonic();

		final CardNotification.Author notificationAuthor = cardNotification.getAuthor();
		if (notificationAuthor != null) {
			mAuthor = new Author(this);
			mAuthor.setId(notificationAuthor.getId());
			mAuthor.setAuthorDisplayName(notificationAuthor.getDisplayName());
			mAuthor.setAuthorImageUrl(notificationAuthor.getImage() != null ? notificationAuthor.getImage().getUrl() : null);
		}
	}

	/**
	 * Builds the block a typed object describes, or null for an unknown type.
	 */
	private BlockContent parseBlockContent(JSONObject blockJson) throws Exception {
		final String type = blockJson.optString("type");

		switch (type) {
			case "photo":
				return new Photo(this, blockJson);
			case "article":
				return new Article(this, blockJson);
			case "video":
				return StringUtils.containsIgnoreCase(blockJson.optString("embedType"), "vimeo")
						? new Vimeo(this, blockJson) : new Youtube(this, blockJson);
			case "drive":
				return new Drive(this, blockJson);
			case "location":
				return new Location(this, blockJson);
			case "iframe":
				return new Iframe(this, blockJson);
			case "tableau":
				return new Tableau(this, blockJson);
			case "company":
				return new Company(this, blockJson);
			default:
				return null;
		}
	}

	/*** Update Methods ***/

	/**
	 * Takes the newer data of another copy of this card (a reload, the server's reply to a post).
	 * Values the new copy lacks are kept; the card stays loaded and deleted once it was. Comments
	 * come over as this card's own, unless a summary (not loaded) would replace a loaded card's,
	 * and keepLocalComments keeps the ones not sent yet. Returns this card.
	 */
	public Card updateCard(Card newCard, boolean keepLocalComments) {
		if (newCard != null && newCard != this) {
			if (newCard.mId > 0) {
				mId = newCard.mId;
			}

			if (newCard.mMnemonic != null) {
				mMnemonic = newCard.mMnemonic;
			}

			if (newCard.mShareUrl != null) {
				mShareUrl = newCard.mShareUrl;
			}

			if (newCard.mCategoryNames != null) {
				mCategoryNames = newCard.mCategoryNames;
			}

			if (mBucket == null) {
				mBucket = newCard.mBucket;
			}

			if (newCard.mAuthor != null) {
				mAuthor = newCard.mAuthor;
			}

			if (newCard.mSource != null) {
				mSource = newCard.mSource;
			}

			if (!newCard.mBlocks.isEmpty()) {
				mBlocks = newCard.mBlocks;
			}

			if (newCard.mUserActivity != null) {
				mUserActivity = newCard.mUserActivity;
			}

			if (newCard.mComments != null && (newCard.isLoaded || !isLoaded)) {
				this.setComments(newCard.mComments, keepLocalComments);
			}

			if (newCard.mRelatedCards != null) {
				mRelatedCards = newCard.mRelatedCards;
			}

			mDeleted = mDeleted || newCard.mDeleted;
			isLocal = isLocal || newCard.isLocal;
			isLoaded = isLoaded || newCard.isLoaded;
		}

		return this;
	}

	/**
	 * What the create screen edits: the first text block gets the title and text (a blank one is
	 * dropped), and the first photo becomes the uploaded image (none when image is null).
	 */
	public Card updateCard(GCSUploadImageUtils.GCSImage image, String title, String text) throws Exception {
		Content content = this.getBlock(Content.class, 0);
		if (content == null) {
			content = new Content(this);
			mBlocks.add(content);
		}

		content.setTitle(title);
		content.setContent(text);
		if (content.isBlank()) {
			mBlocks.remove(content);
		}

		final Photo currentPhoto = this.getBlock(Photo.class, 0);
		Photo newPhoto = currentPhoto;
		if (image == null) {
			newPhoto = null;
		} else if (currentPhoto == null || !StringUtils.equals(currentPhoto.getImageUrl(), image.getMediaLink())) {
			newPhoto = new Photo(this);
			newPhoto.setImageUrl(image.getMediaLink());
			newPhoto.setOriginalImageUrl(image.getMediaLink());
			newPhoto.setImageType(image.getContentType());
		}

		if (newPhoto != currentPhoto) {
			// The new photo takes the old one's place
			final int photoIndex = currentPhoto != null ? mBlocks.indexOf(currentPhoto) : mBlocks.size();
			mBlocks.remove(currentPhoto);
			if (newPhoto != null) {
				mBlocks.add(photoIndex, newPhoto);
			}
		}

		return this;
	}

	/*** Getters/Setters Methods ***/

	public long getId() {
		return mId;
	}

	public String getMnemonic() {
		return mMnemonic;
	}

	public String getShareUrl() {
		return mShareUrl;
	}

	public void setDeleted(boolean deleted) {
		this.mDeleted = deleted;
	}

	/**
	 * The title of the first text block, null without one.
	 */
	public String getTitle() {
		final Content content = this.getBlock(Content.class, 0);
		return content != null ? content.getTitle() : null;
	}

	/**
	 * An empty list when the card names no category.
	 */
	public List<String> getCategoryNames() {
		return mCategoryNames != null ? mCategoryNames : new ArrayList<String>();
	}

	public boolean hasCategoryNames() {
		return mCategoryNames != null && !mCategoryNames.isEmpty();
	}

	public Bucket getBucket() {
		return mBucket;
	}

	public Card setBucket(Bucket bucket) {
		this.mBucket = bucket;
		return this;
	}

	public Author getAuthor() {
		return mAuthor;
	}

	public Source getSource() {
		return mSource;
	}

	/**
	 * Null when the server sent none (local cards, cards not opened yet from a push).
	 */
	public UserActivity getUserActivity() {
		return mUserActivity;
	}

	/*** Comments Methods ***/

	public Comments getComments() {
		return mComments;
	}

	/**
	 * Replaces the comments with the given ones, which become this card's comments.
	 */
	public void setComments(Comments comments, boolean keepLocalComments) {
		mComments = comments != null ? this.getMergedComments(comments, keepLocalComments) : null;
	}

	/**
	 * Like setComments, but refills the list the card already holds, so whoever holds it sees the
	 * new comments.
	 */
	public void updateComments(Comments comments, boolean keepLocalComments) {
		if (mComments == null || comments == null) {
			this.setComments(comments, keepLocalComments);
		} else {
			final Comments mergedComments = this.getMergedComments(comments, keepLocalComments);
			mComments.clear();
			mComments.addAll(mergedComments);
		}
	}

	/**
	 * Comments of another copy of the card are rebuilt on this card. With keepLocalComments, the
	 * current comments made on the device and not yet stored by the server stay at the end.
	 */
	private Comments getMergedComments(Comments comments, boolean keepLocalComments) {
		final Comments mergedComments = new Comments(this);

		for (Comment comment : comments) {
			try {
				mergedComments.add(comment.getCard() == this ? comment : new Comment(this).updateComment(comment));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (keepLocalComments && mComments != null) {
			for (Comment comment : mComments) {
				if (comment.isLocal() && !comment.isPersisted() && !mergedComments.contains(comment)) {
					mergedComments.add(comment);
				}
			}
		}

		return mergedComments;
	}

	/**
	 * Adds a comment as the newest one and counts it.
	 */
	public void addComment(Comment comment) {
		if (mComments == null) {
			mComments = new Comments(this);
		}

		if (comment != null && !mComments.contains(comment)) {
			mComments.add(comment);

			if (mUserActivity != null) {
				mUserActivity.setCommentsCounter(mUserActivity.getCommentsCounter() + 1);
			}
		}
	}

	public void removeComment(Comment comment) {
		if (mComments != null && mComments.remove(comment) && mUserActivity != null) {
			mUserActivity.setCommentsCounter(Math.max(0, mUserActivity.getCommentsCounter() - 1));
		}
	}

	/**
	 * The newest comment (comments are kept oldest first), null without comments.
	 */
	public Comment getLastComment() {
		return mComments != null && !mComments.isEmpty() ? mComments.get(mComments.size() - 1) : null;
	}

	/*** Related Cards Methods ***/

	public Bucket getRelatedCards() {
		return mRelatedCards;
	}

	public void setRelatedCards(Bucket relatedCards) {
		this.mRelatedCards = relatedCards;
	}

	public void clearRelatedCards() {
		this.mRelatedCards = new Bucket();
	}

	public void filterAndFormatRelatedCards(Category category, Category.ScreenType screenType) {
		if (mRelatedCards != null && mRelatedCards.getCards() != null) {
			mRelatedCards.filterAndFormatBucket(category, screenType);
		}
	}

	/*** Blocks Methods ***/

	/**
	 * The card's kind, which picks its layout: the first of Person, Event, Company, Image,
	 * Attachment and Text it has a block of; null for a card without blocks.
	 */
	public BlockContentCategory getMainCategory() {
		for (BlockContentCategory category : MAIN_CATEGORIES_ORDER) {
			if (this.getBlockContent(category, 0) != null) {
				return category;
			}
		}

		return null;
	}

	public BlockContent getMainBlockContent() {
		final BlockContentCategory mainCategory = this.getMainCategory();
		return mainCategory != null ? this.getBlockContent(mainCategory, 0) : null;
	}

	/**
	 * The index-th block of the given class (0 is the first), null when there are fewer.
	 */
	public <T> T getBlock(Class<T> blockClass, int index) {
		final List<T> blocks = this.getBlocks(blockClass);
		return index >= 0 && index < blocks.size() ? blocks.get(index) : null;
	}

	public <T> List<T> getBlocks(Class<T> blockClass) {
		final List<T> blocks = new ArrayList<T>();
		for (BlockContent blockContent : mBlocks) {
			if (blockClass.isInstance(blockContent)) {
				blocks.add(blockClass.cast(blockContent));
			}
		}

		return blocks;
	}

	public BlockContent getBlockContent(BlockContentType type, int index) {
		int count = 0;
		for (BlockContent blockContent : mBlocks) {
			if (blockContent.getContentBlockType() == type && count++ == index) {
				return blockContent;
			}
		}

		return null;
	}

	public BlockContent getBlockContent(BlockContentCategory category, int index) {
		final BlocksContent blocks = this.getBlocksContent(category);
		return index >= 0 && index < blocks.size() ? blocks.get(index) : null;
	}

	public BlocksContent getBlocksContent(BlockContentCategory category) {
		final BlocksContent blocks = new BlocksContent();
		for (BlockContent blockContent : mBlocks) {
			if (blockContent.getContentBlockType().getCategory() == category) {
				blocks.add(blockContent);
			}
		}

		return blocks;
	}

	/*** State Methods ***/

	/**
	 * A card needs an id and a mnemonic: the server addresses it by both.
	 */
	public boolean isValid() {
		return mId > 0 && !StringUtils.isBlank(mMnemonic);
	}

	/**
	 * Loaded cards hold everything the details screen shows; others are fetched when opened.
	 */
	public boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * Local cards come from the app's assets and are complete without the server.
	 */
	public boolean isLocal() {
		return isLocal;
	}

	/**
	 * Marks the card loaded as it is (local cards), with empty related cards and comments when it
	 * has none.
	 */
	public Card loadCard() {
		if (mRelatedCards == null) {
			mRelatedCards = new Bucket();
		}

		if (mComments == null) {
			mComments = new Comments(this);
		}

		isLoaded = true;
		return this;
	}

	/**
	 * Marks the card to be fetched again before it is shown complete (e.g. before editing).
	 */
	public Card unloadCard() {
		isLoaded = false;
		return this;
	}

	/*** Permissions Methods ***/

	/**
	 * The author, or a moderator, may edit a server card the create screen can edit: a text or
	 * photo card.
	 */
	public boolean isEditable(User user) {
		final BlockContentCategory mainCategory = this.getMainCategory();
		return this.isDeletable(user) && (mainCategory == BlockContentCategory.Text || mainCategory == BlockContentCategory.Image);
	}

	/**
	 * The author, or a moderator, may delete a server card.
	 */
	public boolean isDeletable(User user) {
		return user != null && this.isValid() && !isLocal && (this.isOwner(user) || user.isModerator());
	}

	private boolean isOwner(User user) {
		final Long personId = user.getPersonId();
		return mAuthor != null && personId != null && personId == mAuthor.getId();
	}

	/*** Business Methods ***/

	/**
	 * Returns this card when the screen can show it, else null: deleted or invalid cards and cards
	 * without blocks are dropped, and a calendar only lists events. The category is not needed to
	 * decide.
	 */
	public Card filterAndFormatCard(Category category, Category.ScreenType screenType) {
		final BlockContentCategory mainCategory = this.getMainCategory();

		if (this.isDeleted() || !this.isValid() || mainCategory == null) {
			return null;
		}

		if (screenType == Category.ScreenType.CALENDAR_EVENTS && mainCategory != BlockContentCategory.Event) {
			return null;
		}

		return this;
	}

	/*** Overridden Methods ***/

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Card card = (Card) o;
		return mId == card.mId && StringUtils.equals(mMnemonic, card.mMnemonic);
	}

	@Override
	public int hashCode() {
		return (int) (mId ^ (mId >>> 32));
	}
}
