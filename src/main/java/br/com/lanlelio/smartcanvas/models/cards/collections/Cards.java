package br.com.lanlelio.smartcanvas.models.cards.collections;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Event;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;

import org.json.JSONArray;

/**
 * The cards of a bucket, or any list of cards. Building a list from cards does not change the
 * cards' own bucket; setBucket does.
 */
public class Cards extends ArrayList<Card> implements Serializable {
	private static final long serialVersionUID = -2282645373017396718L;

	/**
	 * Orders events by start time; cards without an event go last.
	 */
	private static final Comparator<Card> EVENT_START_COMPARATOR = new EventStartComparator();

	private Bucket mBucket;

	/*** Constructors ***/

	public Cards() {
	}

	public Cards(Bucket bucket) {
		mBucket = bucket;
	}

	public Cards(Bucket bucket, JSONArray cardsJson) throws Exception {
		this(bucket);

		if (cardsJson != null) {
			for (int i = 0; i < cardsJson.length(); i++) {
				this.add(new Card(bucket, cardsJson.getJSONObject(i)));
			}
		}
	}

	public Cards(Bucket bucket, Card... cards) {
		this(bucket);
		Collections.addAll(this, cards);
	}

	public Cards(Card... cards) {
		Collections.addAll(this, cards);
	}

	/*** Getters and Setters Methods ***/

	/**
	 * Points the list and each of its cards at the bucket.
	 */
	public Cards setBucket(Bucket bucket) {
		mBucket = bucket;

		for (Card card : this) {
			card.setBucket(bucket);
		}

		return this;
	}

	public boolean isInRange(int position) {
		return position >= 0 && position < this.size();
	}

	/**
	 * The first card with the id, null when none has it.
	 */
	public Card findById(long id) {
		for (Card card : this) {
			if (card.getId() == id) {
				return card;
			}
		}

		return null;
	}

	/*** Business Methods ***/

	/**
	 * Keeps the same list instance and fills it with the given cards.
	 */
	public void replaceAll(Cards cards) {
		this.clear();

		if (cards != null) {
			this.addAll(cards);
		}
	}

	/**
	 * Merges newer copies into this list: a card already here takes the new data in place, any
	 * other card is appended.
	 */
	public void updatedCards(Cards cards) {
		if (cards != null) {
			for (Card newCard : cards) {
				final int index = this.indexOf(newCard);
				if (index >= 0) {
					this.get(index).updateCard(newCard, true);
				} else {
					this.add(newCard);
				}
			}
		}
	}

	/**
	 * Drops the cards the screen can't show (see Card.filterAndFormatCard); a calendar gets its
	 * events in start order, so cards of one start time sit together.
	 */
	public Cards filterAndFormatCards(Category category, Category.ScreenType screenType) throws Exception {
		final ListIterator<Card> iterator = this.listIterator();
		while (iterator.hasNext()) {
			final Card card = iterator.next();
			final Card formattedCard = card != null ? card.filterAndFormatCard(category, screenType) : null;

			if (formattedCard == null) {
				iterator.remove();
			} else if (formattedCard != card) {
				iterator.set(formattedCard);
			}
		}

		if (screenType == Category.ScreenType.CALENDAR_EVENTS) {
			Collections.sort(this, EVENT_START_COMPARATOR);
		}

		return this;
	}

	private static class EventStartComparator implements Comparator<Card>, Serializable {
		private static final long serialVersionUID = 2640954409862208154L;

		@Override
		public int compare(Card card1, Card card2) {
			final Event event1 = card1.getBlock(Event.class, 0);
			final Event event2 = card2.getBlock(Event.class, 0);
			final long start1 = event1 != null ? event1.getStartTimestamp() : Long.MAX_VALUE;
			final long start2 = event2 != null ? event2.getStartTimestamp() : Long.MAX_VALUE;
			return start1 < start2 ? -1 : (start1 == start2 ? 0 : 1);
		}
	}
}
