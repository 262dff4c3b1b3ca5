/*
 * Builds the comment list of one card from a JSON array. The card is fixed at construction and
 * shared with every parsed Comment. A null array leaves the list empty.
 */
package br.com.lanlelio.smartcanvas.models.cards.collections;

import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Comment;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The comments of one card, oldest first.
 */
public class Comments extends ArrayList<Comment> implements Serializable {
	private static final long serialVersionUID = 6120694426370436154L;

	private final Card mCard;

	/*** Constructors ***/

	public Comments(Card card) {
		mCard = card;
	}

	public Comments(Card card, JSONArray commentsJson) throws Exception {
		this(card);

		if (commentsJson != null) {
			for (int i = 0; i < commentsJson.length(); i++) {
				// Each element must be a JSON object; a malformed one throws and aborts the whole
				// list.
				this.add(new Comment(card, commentsJson.getJSONObject(i)));
			}
		}
	}

	/*** Getters and Setters Methods ***/

	public Card getCard() {
		return mCard;
	}
}
