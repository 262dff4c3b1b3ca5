package br.com.lanlelio.smartcanvas.models.user;

import android.util.Base64;

import br.com.lanlelio.smartcanvas.models.cards.Person.PersonTrack;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the backend's auth token says about the signed-in person. The token has the JWT layout
 * (header.payload.signature, each base64url); only the payload's JSON is read here, the backend
 * checks the signature and the expiry.
 */
public class AuthUser implements Serializable {
	private static final long serialVersionUID = -7021529740531361307L;

	private String mPersonId;
	private List<String> mScopes = new ArrayList<String>();
	private String mDefaultTag;

	/*** Constructors ***/

	/**
	 * Throws when the token has no payload part or the payload is not JSON. Absent claims leave a
	 * null id and tag and no scopes.
	 */
	public AuthUser(String authToken) throws Exception {
		final String[] tokenParts = authToken.split("\\.");
		final byte[] payload = Base64.decode(tokenParts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		final JSONObject payloadJson = new JSONObject(new String(payload, "UTF-8"));

		if (!payloadJson.isNull("personId")) {
			mPersonId = payloadJson.getString("personId");
		}

		if (!payloadJson.isNull("scopes")) {
			final JSONArray scopesJson = payloadJson.getJSONArray("scopes");
			for (int i = 0; i < scopesJson.length(); i++) {
				mScopes.add(scopesJson.getString(i));
			}
		}

		if (!payloadJson.isNull("defaultTag")) {
			mDefaultTag = payloadJson.getString("defaultTag");
		}
	}

	/*** Getters Methods ***/

	/**
	 * The person id as the token gives it: a number in a string.
	 */
	public String getPersonId() {
		return mPersonId;
	}

	/**
	 * Roles such as MODERATOR and PUBLISHER.
	 */
	public List<String> getScopes() {
		return mScopes;
	}

	/**
	 * The person's track by its display name (as in a person's tags).
	 */
	public String getDefaultTag() {
		return mDefaultTag;
	}

	/**
	 * The track named by the default tag, null when no track has that name.
	 */
	public PersonTrack getDefaultTrack() {
		return mDefaultTag != null ? PersonTrack.getTrackByName(mDefaultTag) : null;
	}
}
