package br.com.lanlelio.smartcanvas.models.cards.collections;

import android.util.Pair;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.menus.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

/**
 * The buckets of one reply, with the date the reply arrived (the age of cached data).
 */
public class Buckets extends ArrayList<Bucket> implements Serializable {
	private static final long serialVersionUID = -1833458014418046652L;

	private Date mDate;

	/*** Constructors ***/

	public Buckets() {
	}

	public Buckets(JSONArray bucketsJson) throws Exception {
		if (bucketsJson != null) {
			for (int i = 0; i < bucketsJson.length(); i++) {
				this.add(new Bucket(bucketsJson.getJSONObject(i)));
			}
		}
	}

	/*** Getters and Setters Methods ***/

	public Date getDate() {
		return mDate;
	}

	/**
	 * A null date means now. With updateBuckets each bucket gets the date too.
	 */
	public void setDate(Date date, boolean updateBuckets) {
		mDate = date != null ? date : new Date();

		if (updateBuckets) {
			for (Bucket bucket : this) {
				bucket.setDate(mDate);
			}
		}
	}

	/**
	 * Keeps the received (second) date of the pair, here and in each bucket; a null pair means
	 * now.
	 */
	public Buckets updateDate(Pair<Date, Date> sentAndReceivedDates) {
		this.setDate(sentAndReceivedDates != null ? sentAndReceivedDates.second : null, false);

		for (Bucket bucket : this) {
			bucket.updateDate(sentAndReceivedDates);
		}

		return this;
	}

	/**
	 * The first bucket with the id, null when none has it.
	 */
	public Bucket findById(String id) {
		for (Bucket bucket : this) {
			if (bucket.getId() != null && bucket.getId().equals(id)) {
				return bucket;
			}
		}

		return null;
	}

	/**
	 * True when no bucket holds a card.
	 */
	public boolean isVoid() {
		for (Bucket bucket : this) {
			if (!bucket.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	/*** Business Methods ***/

	/**
	 * Keeps the same list instance and fills it with the given buckets.
	 */
	public void replaceAll(Buckets buckets) {
		this.clear();

		if (buckets != null) {
			this.addAll(buckets);
		}
	}

	/**
	 * Merges newer copies into this list: a bucket already here (same id) takes the new name and
	 * cards in place, any other bucket is appended.
	 */
	public void updateBuckets(Buckets buckets) throws Exception {
		if (buckets != null) {
			for (Bucket newBucket : buckets) {
				final Bucket bucket = this.findById(newBucket.getId());
				if (bucket != null) {
					bucket.updateBucket(newBucket, true);
				} else {
					this.add(newBucket);
				}
			}
		}
	}

	/**
	 * The cards of every bucket in bucket order; with skipRepeated a card found in an earlier
	 * bucket is not listed again.
	 */
	public Cards getAllCards(boolean skipRepeated) {
		final Cards allCards = new Cards();

		for (Bucket bucket : this) {
			if (bucket.getCards() != null) {
				for (Card card : bucket.getCards()) {
					if (!skipRepeated || !allCards.contains(card)) {
						allCards.add(card);
					}
				}
			}
		}

		return allCards;
	}

	public Buckets filterAndFormatBuckets(Category category) {
		return this.filterAndFormatBuckets(category, category != null ? category.getScreenType() : null);
	}

	public Buckets filterAndFormatBuckets(Category category, Category.ScreenType screenType) {
		for (Bucket bucket : this) {
			if (bucket.getCards() != null) {
				bucket.filterAndFormatBucket(category, screenType);
			}
		}

		return this;
	}
}
