package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;

import org.json.JSONArray;

/**
 * The people the user matched with, as the co-cast service lists them (an array of co-cast
 * persons), in one bucket.
 */
public class MatchesCardsHelper {

	/**
	 * Id of the bucket that holds the matched people.
	 */
	private static final String MATCHES_BUCKET_ID = "matches";

	private final Buckets mBuckets = new Buckets();

	/*** Business Methods ***/

	/**
	 * Replaces the matched people with the given list; a null list gives null.
	 */
	public MatchesCardsHelper update(JSONArray personsJson) throws Exception {
		if (personsJson == null) {
			return null;
		}

		final Bucket bucket = new Bucket(MATCHES_BUCKET_ID, null);
		for (int i = 0; i < personsJson.length(); i++) {
			bucket.addCard(MatchCardHelper.getCardFromCoCastPerson(bucket, personsJson.getJSONObject(i)));
		}

		mBuckets.clear();
		mBuckets.add(bucket);
		mBuckets.setDate(null, true);

		return this;
	}

	/*** Getters Methods ***/

	public Buckets getBuckets() {
		return mBuckets;
	}
}
