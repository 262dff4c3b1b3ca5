package br.com.lanlelio.smartcanvas.models.cards.helpers;

import br.com.lanlelio.smartcanvas.managers.jobs.MatchesJob.MatchAction;
import br.com.lanlelio.smartcanvas.models.cards.Bucket;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A person card of the matches game: the action the user took on it, whether it made a match and
 * how long the action took to be answered.
 */
public class MatchCardHelper implements Serializable {
	private static final long serialVersionUID = -1542302418155913035L;

	private final Card mCard;
	private MatchAction mMatchAction;
	private Boolean mIsMatch;
	private long mActionStartTime;
	private Long mExecutionTime = 0L;

	/*** Constructors ***/

	/**
	 * A match push: the matched person as the co-cast service describes them.
	 */
	public MatchCardHelper(JSONObject personJson) throws Exception {
		mCard = getCardFromCoCastPerson(null, personJson);
		mIsMatch = true;
	}

	public MatchCardHelper(Card card) {
		mCard = card;
	}

	/**
	 * A person card from a co-cast person ({"id"?, "email", "displayName", "tags", ...}); its
	 * mnemonic is made from the email, as the person's own card is.
	 */
	static Card getCardFromCoCastPerson(Bucket bucket, JSONObject personJson) throws Exception {
		final JSONObject cardJson = new JSONObject()
				.put("id", personJson.optLong("id"))
				.put("mnemonic", TextUtils.generateMnemonic(personJson.getString("email")))
				.put("personName", personJson.getString("displayName"));
		final Card card = new Card(bucket, cardJson);
		card.getBlock(Person.class, 0).parsePersonFromCoCastWS(personJson);
		return card;
	}

	/*** Business Methods ***/

	/**
	 * Marks the moment the user acted on the card.
	 */
	public MatchCardHelper performAction() {
		mActionStartTime = System.currentTimeMillis();
		return this;
	}

	/**
	 * Records how long it has been since the action (called at each step of the action's job).
	 */
	public void processAction() {
		mExecutionTime = System.currentTimeMillis() - mActionStartTime;
	}

	/*** Getters and Setters Methods ***/

	public Card getCard() {
		return mCard;
	}

	public long getCardId() {
		return mCard.getId();
	}

	public String getCardMnemonic() {
		return mCard.getMnemonic();
	}

	/**
	 * The card as a short text, id and mnemonic (job groups and logs).
	 */
	public String getCardStr() {
		return String.format("%d - %s", mCard.getId(), mCard.getMnemonic());
	}

	public Person getPerson() {
		return mCard.getBlock(Person.class, 0);
	}

	public MatchAction getMatchAction() {
		return mMatchAction;
	}

	public void setMatchAction(MatchAction matchAction) {
		this.mMatchAction = matchAction;
	}

	/**
	 * Null until the service answered the action.
	 */
	public Boolean getIsMatch() {
		return mIsMatch;
	}

	public void setIsMatch(boolean isMatch) {
		this.mIsMatch = isMatch;
	}

	/**
	 * Milliseconds from the action to its latest job step.
	 */
	public Long getExecutionTime() {
		return mExecutionTime;
	}
}
