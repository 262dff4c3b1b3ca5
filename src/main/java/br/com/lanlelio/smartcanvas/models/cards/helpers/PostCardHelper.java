package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Content;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.GCSUploadImageUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card to create or edit, as the create screen hands it to CardJob. Each helper gets its own
 * provider content id, sent with the post, so the server can tell a retried post from a new one
 * and the screen can tell its own post's result from another's.
 */
public class PostCardHelper implements Serializable {
	private static final long serialVersionUID = -4630529466233818393L;

	private final Category.PostCardConfiguration mPostCardConfiguration;
	private final String mProviderContentId = UUID.randomUUID().toString();
	private Card mCard;

	/*** Constructors ***/

	/**
	 * A new card by the user, in the configuration's categories, with the uploaded image (may be
	 * null), title and text. Throws when there is nothing to post.
	 */
	public PostCardHelper(Category.PostCardConfiguration postCardConfiguration, User user,
						  GCSUploadImageUtils.GCSImage image, String title, String content) throws Exception {
		if (image == null && StringUtils.isBlank(title) && StringUtils.isBlank(content)) {
			throw new IllegalArgumentException("Nothing To Post!");
		}

		mPostCardConfiguration = postCardConfiguration;

		// The signed-in user is the author, now
		final JSONObject cardJson = new JSONObject();
		cardJson.put("authorId", user.getPersonId());
		cardJson.put("authorDisplayName", user.getDisplayName());
		cardJson.put("authorImageURL", user.getPhotoUrl());
		cardJson.put("publishDate", System.currentTimeMillis());

		if (postCardConfiguration != null && postCardConfiguration.hasHashtags()) {
			cardJson.put("categories", new JSONArray(postCardConfiguration.getHashtags()));
		}

		mCard = new Card((Bucket) null, cardJson).updateCard(image, title, content);
	}

	/**
	 * An existing card to edit.
	 */
	public PostCardHelper(Category.PostCardConfiguration postCardConfiguration, Card card) {
		mPostCardConfiguration = postCardConfiguration;
		mCard = card;
	}

	/*** Getters Methods ***/

	public Card getCard() {
		return mCard;
	}

	/**
	 * 0 until the server has stored the card.
	 */
	public long getCardId() {
		return mCard != null ? mCard.getId() : 0;
	}

	/**
	 * True for a card the server already has (an edit), false for a new one.
	 */
	public boolean hasCardDefined() {
		return mCard != null && mCard.isValid();
	}

	public Category.PostCardConfiguration getPostCardConfiguration() {
		return mPostCardConfiguration;
	}

	public String getProviderContentId() {
		return mProviderContentId;
	}

	/*** Business Methods ***/

	/**
	 * The body of PUT /cards: the card's id and mnemonic (edits only), the provider content id,
	 * the categories, the first text block's fields at the top level and every other block under
	 * "attachments". A block that can't be posted throws NotImplementedException.
	 */
	public JSONObject toJson() throws Exception {
		final JSONObject cardJson = new JSONObject();

		if (this.hasCardDefined()) {
			cardJson.put("id", mCard.getId());
			cardJson.put("mnemonic", mCard.getMnemonic());
		}

		cardJson.put("providerContentId", mProviderContentId);

		final List<String> categories = mPostCardConfiguration != null && mPostCardConfiguration.hasHashtags()
				? mPostCardConfiguration.getHashtags() : mCard.getCategoryNames();
		cardJson.put("categories", new JSONArray(categories));

		final Content content = mCard.getBlock(Content.class, 0);
		if (content != null) {
			final JSONObject contentJson = content.toPostCardJson();
			final Iterator<String> keys = contentJson.keys();
			while (keys.hasNext()) {
				final String key = keys.next();
				cardJson.put(key, contentJson.get(key));
			}
		}

		final JSONArray attachmentsJson = new JSONArray();
		for (BlockContent blockContent : mCard.getBlocks(BlockContent.class)) {
			if (blockContent != content) {
				attachmentsJson.put(blockContent.toPostCardJson());
			}
		}
		cardJson.put("attachments", attachmentsJson);

		return cardJson;
	}

	/**
	 * Takes the server's reply to the post, {"data": card}, into the card (its id, mnemonic and
	 * anything the server set).
	 */
	public void updateCard(JSONObject postCardResponse) throws Exception {
		final Card savedCard = new Card(mCard.getBucket(), postCardResponse.getJSONObject("data"));
		mCard.updateCard(savedCard, true);
	}

	/**
	 * Edits the given card from now on (the loaded copy of the card being edited).
	 */
	public PostCardHelper updateCard(Card card) {
		mCard = card;
		return this;
	}
}
