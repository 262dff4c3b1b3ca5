package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * A comment on a card. A non-null mKey means it is persisted (see isPersisted) and a non-null
 * mLocalKey means it is local (see isLocal). The two are independent, so a comment can be both.
 */
public class Comment extends BaseCardModel implements Serializable {

	private static final long serialVersionUID = -4461592954652238707L;

	protected final Card mCard;

	private String mKey;

	private String mLocalKey;

	private long mAuthorId;

	private String mAuthorAvatarUrl;

	private String mAuthorName;

	private long mDate;

	private String mBody;

	public Comment(final Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Comment(final Card card, final String commentJsonStr) throws Exception {
		this(card, new JSONObject(commentJsonStr));
	}

	/**
	 * Each field is copied only when its key is present and not JSON null. Missing keys leave
	 * strings null and the author id and date at 0. A null JSON gives a comment with only the card
	 * set.
	 */
	public Comment(final Card card, final JSONObject commentJson) throws Exception {
		super();

		mCard = card;

		if (commentJson != null) {

			if (!commentJson.isNull("body")) {
				// Only the body is unescaped; author name and avatar URL are stored as received.
				this.setBody(TextUtils.unescapeText(commentJson.getString("body")));
			}

			if (!commentJson.isNull("key")) {
				this.setKey(commentJson.getString("key"));
			}

			if (!commentJson.isNull("commentDate")) {
				this.setDate(commentJson.getLong("commentDate"));
			}

			if (!commentJson.isNull("authorId")) {
				this.setAuthorId(commentJson.getLong("authorId"));
			}

			if (!commentJson.isNull("authorName")) {
				this.setAuthorName(commentJson.getString("authorName"));
			}

			if (!commentJson.isNull("authorAvatarUrl")) {
				this.setAuthorAvatarUrl(commentJson.getString("authorAvatarUrl"));
			}

		}

	}

	/**
	 * Builds a new comment by the session user, dated now in epoch milliseconds. It has no key, so
	 * isPersisted() is false until one is set.
	 */
	public Comment(final Card card, final String commentBody, final User sessionUser) throws Exception {
		super();

		mCard = card;

		mAuthorId = Long.valueOf(sessionUser.getAuthUser().getPersonId());
		mAuthorAvatarUrl = sessionUser.getPhotoUrl();
		mAuthorName = sessionUser.getDisplayName();
		mDate = System.currentTimeMillis();
		mBody = commentBody;
	}

	/**
	 * Overwrites every field except mCard and mLocalKey, copying nulls as well. It returns this,
	 * so the caller keeps the same instance. If newComment has a key, a local comment is then both
	 * local and persisted.
	 */
	public Comment updateComment(final Comment newComment) {

		mKey = newComment.mKey;
		mAuthorId = newComment.mAuthorId;
		mAuthorAvatarUrl = newComment.mAuthorAvatarUrl;
		mAuthorName = newComment.mAuthorName;
		mDate = newComment.getDate();
		mBody = newComment.mBody;

		return this;
	}

	public Card getCard() {
		return mCard;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(final String mBody) {
		this.mBody = mBody;
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(String mKey) {
		this.mKey = mKey;
	}

	public String getLocalKey() {
		return mLocalKey;
	}

	public void setLocalKey(String mLocalKey) {
		this.mLocalKey = mLocalKey;
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(final long date) {
		this.mDate = date;
	}

	public long getAuthorId() {
		return mAuthorId;
	}

	public void setAuthorId(final long authorId) {
		mAuthorId = authorId;
	}

	public String getAuthorName() {
		return mAuthorName;
	}

	public void setAuthorName(final String authorName) {
		mAuthorName = authorName;
	}

	public String getAuthorAvatarUrl() {
		return mAuthorAvatarUrl;
	}

	public void setAuthorAvatarUrl(final String authorAvatarUrl) {
		mAuthorAvatarUrl = authorAvatarUrl;
	}

	public String getFormattedCommentDate() {
		String formattedDate = null;
		try {

			// Formatted in the device's default time zone. Returns null if formatting throws.
			formattedDate = DateHelper.printSmartDate(mDate, 1, TimeZone.getDefault());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return formattedDate;
	}

	/**
	 * The method will check if the {@link Comment} information is valid.
	 * 
	 * For a valid {@link Comment} the minimum implementation is:<br />
	 * - {@link #mCard} must not be null and must be valid.<br />
	 * - {@link #mBody} must not be blank.
	 * 
	 * @return - true if this {@link Comment} is valid.<br />
	 *         - false if this {@link Comment} is not valid.
	 */
	public boolean isValid() {
		return (mCard != null && mCard.isValid() && !StringUtils.isBlank(mBody));
	}

	/**
	 * The method will check if the comment was already persisted.
	 * 
	 * @return - true if this comment was already persisted.<br />
	 *         - false if this comment was not persisted.
	 */
	public boolean isPersisted() {
		return (mKey != null);
	}

	/**
	 * The method will check if this comment is local.
	 * 
	 * @return - true if this comment is a local comment.<br />
	 *         - false if this comment is not a local comment.
	 */
	public boolean isLocal() {
		return (mLocalKey != null);
	}

	/**
	 * The method will check if informed user logged is the comment owner.
	 * 
	 * @return - true if session user is the comment owner.<br />
	 *         - false if session user is not the comment owner.
	 */
	public boolean isOwner(User sessionUser) {
		// A null session user is never the owner.
		if (sessionUser != null) {
			return sessionUser.getPersonId().equals(Long.valueOf(this.getAuthorId()));
		} else {
			return false;
		}
	}

}
