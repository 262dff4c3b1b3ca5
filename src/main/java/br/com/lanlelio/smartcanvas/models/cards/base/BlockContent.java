package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of every content block of a card. The block type tells how the block is shown and its
 * category groups the types a card view lays out alike.
 */
public abstract class BlockContent implements Serializable {
	private static final long serialVersionUID = 5873296112908365021L;

	/**
	 * Groups of block types. The ordinal is a view type in CardsListAdapter (ordinal + 1), so every
	 * category a card can have needs an entry in its layout map.
	 */
	public enum BlockContentCategory {
		Person,
		Image,
		Attachment,
		Text,
		Event,
		Company
	}

	/**
	 * Block types, each with its lowercase id (used in messages and placeholder names) and its
	 * category.
	 */
	public enum BlockContentType {
		Content("content", BlockContentCategory.Text),
		Photo("photo", BlockContentCategory.Image),
		Person("person", BlockContentCategory.Person),
		Event("event", BlockContentCategory.Event),
		Company("company", BlockContentCategory.Company),
		Article("article", BlockContentCategory.Attachment),
		Youtube("youtube", BlockContentCategory.Attachment),
		Vimeo("vimeo", BlockContentCategory.Attachment),
		Drive("drive", BlockContentCategory.Attachment),
		Location("location", BlockContentCategory.Attachment),
		Iframe("iframe", BlockContentCategory.Attachment),
		Tableau("tableau", BlockContentCategory.Attachment);

		private final String mId;
		private final BlockContentCategory mCategory;

		private BlockContentType(String id, BlockContentCategory category) {
			mId = id;
			mCategory = category;
		}

		public String getId() {
			return mId;
		}

		public BlockContentCategory getCategory() {
			return mCategory;
		}
	}

	protected final Card mCard;

	/*** Constructors ***/

	/**
	 * The JSON is read by the subclasses; a null card is allowed (blocks built before their card).
	 */
	public BlockContent(Card card, JSONObject blockJson) throws Exception {
		mCard = card;
	}

	/*** Abstract Methods ***/

	public abstract BlockContentType getContentBlockType();

	/**
	 * The block as it is sent in the body of a post (see PostCardHelper.toJson). Types that cannot
	 * be posted throw NotImplementedException.
	 */
	public abstract JSONObject toPostCardJson() throws Exception;

	/*** Getters and Setters Methods ***/

	public Card getCard() {
		return mCard;
	}
}
