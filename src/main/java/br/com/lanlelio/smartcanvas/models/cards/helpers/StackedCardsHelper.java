package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people of the matches game, fetched page by page from the co-cast service
 * ({"data": [co-cast person, ...]}); an empty page means there are no more.
 */
public class StackedCardsHelper {

	private final Bucket mBucket;
	private boolean isLoading;
	private boolean hasMoreAvailable = true;

	/*** Constructors ***/

	/**
	 * The type (e.g. "attendees") names the bucket of the people.
	 */
	public StackedCardsHelper(String type) {
		mBucket = new Bucket(type, null);
	}

	/*** Business Methods ***/

	/**
	 * Adds the people of the next page.
	 */
	public StackedCardsHelper append(JSONObject pageJson) throws Exception {
		final JSONArray personsJson = pageJson.optJSONArray("data");
		final int count = personsJson != null ? personsJson.length() : 0;

		for (int i = 0; i < count; i++) {
			mBucket.addCard(MatchCardHelper.getCardFromCoCastPerson(mBucket, personsJson.getJSONObject(i)));
		}

		hasMoreAvailable = count > 0;
		return this;
	}

	/*** Getters and Setters Methods ***/

	/**
	 * How many people were fetched, so where the next page starts.
	 */
	public int getCurrentOffset() {
		return mBucket.getCardsCount();
	}

	public Cards getCards() {
		return mBucket.getCards();
	}

	public boolean isEmpty() {
		return mBucket.isEmpty();
	}

	public boolean hasMoreAvailable() {
		return hasMoreAvailable;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
}
