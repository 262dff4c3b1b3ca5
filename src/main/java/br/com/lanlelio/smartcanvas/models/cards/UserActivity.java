package br.com.lanlelio.smartcanvas.models.cards;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * What the signed-in user did on a card (like, dislike, pin) and the card's totals. Adding an
 * action the user already took, or removing one not taken, changes nothing, so the counters follow
 * the flags. Keeping a like and a dislike apart is the caller's job (CardActivityJob).
 */
public class UserActivity implements Serializable {
	private static final long serialVersionUID = -5035601236207786215L;

	private boolean isLike;
	private boolean isDislike;
	private boolean isPin;
	private int mLikeCounter;
	private int mDislikeCounter;
	private int mPinCounter;
	private int mCommentsCounter;

	/*** Constructors ***/

	/**
	 * Keys that are absent or null leave false flags and 0 counters.
	 */
	public UserActivity(JSONObject userActivityJson) throws Exception {
		if (userActivityJson != null) {
			if (!userActivityJson.isNull("like")) {
				isLike = userActivityJson.getBoolean("like");
			}

			if (!userActivityJson.isNull("dislike")) {
				isDislike = userActivityJson.getBoolean("dislike");
			}

			if (!userActivityJson.isNull("pin")) {
				isPin = userActivityJson.getBoolean("pin");
			}

			if (!userActivityJson.isNull("likeCounter")) {
				mLikeCounter = userActivityJson.getInt("likeCounter");
			}

			if (!userActivityJson.isNull("dislikeCounter")) {
				mDislikeCounter = userActivityJson.getInt("dislikeCounter");
			}

			if (!userActivityJson.isNull("pinCounter")) {
				mPinCounter = userActivityJson.getInt("pinCounter");
			}

			if (!userActivityJson.isNull("commentsCounter")) {
				mCommentsCounter = userActivityJson.getInt("commentsCounter");
			}
		}
	}

	/*** Business Methods ***/

	public void addLike() {
		if (!isLike) {
			isLike = true;
			mLikeCounter++;
		}
	}

	public void removeLike() {
		if (isLike) {
			isLike = false;
			mLikeCounter--;
		}
	}

	public void addDislike() {
		if (!isDislike) {
			isDislike = true;
			mDislikeCounter++;
		}
	}

	public void removeDislike() {
		if (isDislike) {
			isDislike = false;
			mDislikeCounter--;
		}
	}

	public void pin() {
		if (!isPin) {
			isPin = true;
			mPinCounter++;
		}
	}

	public void unpin() {
		if (isPin) {
			isPin = false;
			mPinCounter--;
		}
	}

	/*** Getters and Setters Methods ***/

	public boolean isLike() {
		return isLike;
	}

	public boolean isDislike() {
		return isDislike;
	}

	public boolean isPin() {
		return isPin;
	}

	public int getLikeCounter() {
		return mLikeCounter;
	}

	public int getDislikeCounter() {
		return mDislikeCounter;
	}

	public int getPinCounter() {
		return mPinCounter;
	}

	public int getCommentsCounter() {
		return mCommentsCounter;
	}

	public void setCommentsCounter(int commentsCounter) {
		this.mCommentsCounter = commentsCounter;
	}
}
