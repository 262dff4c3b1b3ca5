/*
 * Builds a person content block from a JSON object, copying each non-null field through its
 * setter, and exposes the values through the BlockContentPerson getters used for display. There
 * are two parsing paths. The constructors read one key layout. parsePersonFromCoCastWS reads a
 * different layout into an instance that already exists, taking the first tag as a track and the
 * rest as skills. Tracks are matched by their localized display names, so the lookup depends on
 * the string resources of the app Context. The skill and track lists stay null until the first add
 * creates them.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import android.content.Context;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ContentBlock implementation for Person and some related methods.
 */
public class Person extends BlockContentPerson implements Serializable {

	private static final long serialVersionUID = 9007281274753624415L;

	private String mCompany;
	private String mCoverImageUrl;
	private String mImageUrl;
	private String mName;
	private String mTitle;
	private String mEmail;
	private String mLocation;
	private String mPhone;
	private List<String> mSkills;
	/**
	 * Ordered list of tracks; its first element is what getDefaultTrack returns.
	 */
	private List<PersonTrack> mTracks; // PERSONS TRACKS

	/**
	 * Each constant pairs a string resource for its display name with a color resource; getName
	 * and getColor resolve them against a Context.
	 */
	public enum PersonTrack {
		GOOGLER(R.string.track_googler, R.color.track_googler_color), APPS(
				R.string.track_apps, R.color.track_apps_color), MAPS(
				R.string.track_maps, R.color.track_maps_color), CLOUD(
				R.string.track_cloud, R.color.track_cloud_color), DEVICES(
				R.string.track_devices, R.color.track_devices_color);
		private final int mNameRes;
		private final int mColorRes;

		private PersonTrack(int nameRes, int colorRes) {
			mNameRes = nameRes;
			mColorRes = colorRes;
		}

		/**
		 * Compares trackStr with each constant's resolved name from AppHelper.getContext(), using
		 * an exact, case-sensitive match. Returns null when nothing matches, and addTrack drops
		 * that null. Because the match is on resolved text, a tag in a language other than the
		 * active resources finds no track.
		 */
		public static PersonTrack getTrackByName(String trackStr) {
			for (PersonTrack track : values()) {
				if (track.getName(AppHelper.getContext()).equals(trackStr)) {
					return track;
				}
			}

			return null;
		}

		/**
		 * Only GOOGLER returns false; every other constant falls through to true.
		 */
		public boolean isSearchable() {
			switch (this) {
			case GOOGLER:
				return false;
			}
			return true;
		}

		public int getColorRes() {
			return mColorRes;
		}

		public int getColor(Context context) {
			return context.getResources().getColor(mColorRes);
		}

		public int getNameRes() {
			return mNameRes;
		}

		public String getName(Context context) {
			return context.getResources().getString(this.mNameRes);
		}
	}

	public Person(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Person(Card card, String personJsonStr) throws Exception {
		// A null string yields a Person with only the base fields set. A malformed string makes
		// the JSONObject constructor throw before the base constructor runs.
		this(card, (personJsonStr != null ? new JSONObject(personJsonStr)
				: null));
	}

	public Person(Card card, JSONObject personJson) throws Exception {
		super(card, personJson);

		// Each key is read only when present and non-null, so absent keys leave their fields null.
		if (personJson != null) {
			if (!personJson.isNull("personName")) {
				// The name is unescaped first, then fully capitalized with space and apostrophe as
				// delimiters. For example "ALPHA BETA-GAMMA" becomes "Alpha Beta-gamma", because
				// the hyphen is not a delimiter.
				setName(WordUtils.capitalizeFully(TextUtils.unescapeText(personJson
						.getString("personName")), ' ', '\''));
			}

			if (!personJson.isNull("personTitle")) {
				setTitle(TextUtils.unescapeText(personJson
						.getString("personTitle")));
			}

			if (!personJson.isNull("companyName")) {
				setCompany(TextUtils.unescapeText(personJson
						.getString("companyName")));
			}

			if (!personJson.isNull("personCoverImageUrl")) {
				setCoverImageUrl(personJson.getString("personCoverImageUrl"));
			}

			if (!personJson.isNull("personImageUrl")) {
				setImageUrl(personJson.getString("personImageUrl"));
			}

			if (!personJson.isNull("email")) {
				setEmail(personJson.getString("email"));
			}

			if (!personJson.isNull("phone")) {
				setPhone(personJson.getString("phone"));
			}

			// mobilePhone is read after phone, so when both are present the mobile number replaces
			// the phone number.
			if (!personJson.isNull("mobilePhone")) {
				setPhone(personJson.getString("mobilePhone"));
			}

			if (!personJson.isNull("skills")) {
				final JSONArray skillsJson = personJson.getJSONArray("skills");
				for (int i = 0; i < skillsJson.length(); i++) {
					addSkill(skillsJson.getString(i));
				}
			}

			if (!personJson.isNull("tags")) {
				final JSONArray tracksJson = personJson.getJSONArray("tags");
				for (int i = 0; i < tracksJson.length(); i++) {
					// Tag names that match no track produce null, and addTrack skips it. Even so,
					// the track list is created once any tag is seen, so unknown tags leave it
					// empty rather than null.
					addTrack(PersonTrack.getTrackByName(tracksJson
							.getString(i)));
				}
			}
		}
	}

	/**
	 * email, displayName and tags are read with get*, so this throws if any of them is missing.
	 * The optional keys use optString, which gives an empty string rather than null. Unlike the
	 * constructor, the name is neither unescaped nor capitalized. Scalar fields are overwritten,
	 * while tracks and skills are appended to the existing lists. The method returns this for
	 * chaining.
	 */
	public Person parsePersonFromCoCastWS(JSONObject personJson)
			throws Exception {

		setEmail(personJson.getString("email"));
		setName(personJson.getString("displayName"));
		setTitle(personJson.optString("position"));
		setImageUrl(personJson.optString("imageURL"));
		setCoverImageUrl(personJson.optString("backgroundImageURL"));
		setCompany(personJson.optString("companyName"));

		final JSONArray tagsJson = personJson.getJSONArray("tags");

		// The first tag is the track, the remaining ones are skills
		for (int i = 0; i < tagsJson.length(); i++) {
			if (!tagsJson.isNull(i)) {
				// Only index 0 is tried as a track. If that element is null, no track is added,
				// and later elements are still treated as skills.
				if (i == 0) {
					addTrack(PersonTrack.getTrackByName(tagsJson.getString(i)));
				} else {
					addSkill(tagsJson.getString(i));
				}
			}
		}

		return this;
	}

	@Override
	public String getPersonPhotoUrl(int size) {
		// Returns null for a blank URL. Otherwise it adds a size option through
		// ImagesLoaderHelper, for example "sz=96" when size is 96.
		return !StringUtils.isBlank(mImageUrl) ? ImagesLoaderHelper
				.appendAppEngineOptionsInImageUrl(mImageUrl,
						String.format("sz=%d", size)) : null;
	}

	@Override
	public String getPersonCoverUrl() {
		// A blank cover URL gives an empty string, not null as the photo URL does. Otherwise it
		// passes "k" and a width option from WindowUtils, for example "w1080" for a width of 1080.
		return !StringUtils.isBlank(mCoverImageUrl) ? ImagesLoaderHelper
				.appendAppEngineOptionsInImageUrl(mCoverImageUrl, "k",
						String.format("w%d",
								WindowUtils.getInstance().getWidth())) : "";
	}

	@Override
	public String getPersonName() {
		return mName;
	}

	@Override
	public String getPersonTitleAndCompany(String separator) {
		// Returns null when both parts are blank and returns either part alone when the other is
		// blank. When both are present it joins them and collapses repeated spaces, so title
		// "Engineer", company "Sales" and separator " at " give "Engineer at Sales".
		if (StringUtils.isBlank(mTitle) && StringUtils.isBlank(mCompany)) {
			return null;
		} else if (!StringUtils.isBlank(mTitle) && StringUtils.isBlank(mCompany)) {
			return mTitle;
		} else if (StringUtils.isBlank(mTitle) && !StringUtils.isBlank(mCompany)) {
			return mCompany;
		} else {
			return TextUtils.removeMultipleSpaces(StringUtils.join(new String[] {
					mTitle, mCompany }, separator));
		}
	}

	@Override
	public String getPersonPhone() {
		return getPhone();
	}

	@Override
	public String getPersonEmail() {
		return getEmail();
	}

	@Override
	public String getPersonLocation() {
		return getLocation();
	}

	@Override
	public String getPersonSkills() {
		// Skills are joined with ", " in insertion order; the result is an empty string when no
		// skill was ever added.
		return mSkills != null ? StringUtils.join(mSkills, ", ") : "";
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Person;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		// Posting a person card is not supported, so this always throws, naming the content type
		// id in the message.
		throw new NotImplementedException(String.format(
				"Content Type '%s' Not Supported!", getContentBlockType()
						.getId()));
	}

	public String getCompany() {
		return mCompany;
	}

	public void setCompany(String company) {
		this.mCompany = company;
	}

	public String getCoverImageUrl() {
		return mCoverImageUrl;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.mCoverImageUrl = coverImageUrl;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		this.mLocation = location;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String phone) {
		this.mPhone = phone;
	}

	public List<String> getSkills() {
		return mSkills;
	}

	public void setSkills(List<String> skills) {
		this.mSkills = skills;
	}

	/**
	 * The list is created before the null check, so a null skill still leaves an empty, non-null
	 * list.
	 */
	public void addSkill(String skill) {
		if (mSkills == null) {
			mSkills = new ArrayList<String>();
		}

		if (skill != null) {
			mSkills.add(skill);
		}
	}

	public List<PersonTrack> getTracks() {
		return mTracks;
	}

	public void setTracks(List<PersonTrack> tracks) {
		this.mTracks = tracks;
	}

	/**
	 * As with addSkill, the list is created even for a null track, and null tracks are never
	 * stored.
	 */
	public void addTrack(PersonTrack track) {
		if (mTracks == null) {
			mTracks = new ArrayList<PersonTrack>();
		}

		if (track != null) {
			mTracks.add(track);
		}
	}

	public void removeTrack(PersonTrack track) {
		if (mTracks != null) {
			// List.remove(Object) removes only the first occurrence of a duplicated track.
			mTracks.remove(track);
		}
	}

	public void addTracks(List<PersonTrack> tracks) {
		if (mTracks == null) {
			mTracks = new ArrayList<PersonTrack>();
		}

		// tracks must be non-null or addAll throws. Unlike addTrack, null elements inside the list
		// are added as they are.
		mTracks.addAll(tracks);
	}

	public void removeTracks(List<PersonTrack> tracks) {
		if (mTracks != null) {
			mTracks.removeAll(tracks);
		}
	}

	public void clearTracks() {
		if (mTracks != null) {
			mTracks.clear();
		}
	}

	/**
	 * Returns the first (default) track
	 */
	public PersonTrack getDefaultTrack() {
		return !(mTracks == null || mTracks.isEmpty()) ? mTracks.get(0) : null;
	}

	/**
	 * Return true if the name does not contain any of the values in the
	 * PERSONS_NAME_BLACKLIST
	 */
	public boolean isValidName() {
		// A null name is invalid. Otherwise each blacklist entry is checked as a case-insensitive
		// substring, so an entry "abc" rejects the name "xABCy".
		if (mName != null) {
			for (String blacklistedName : ConstantsHelper.PERSONS_NAME_BLACKLIST) {
				if (StringUtils.containsIgnoreCase(mName, blacklistedName)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}
}
