/*
 * Holds one signed-in person's profile and session tokens and derives their roles from the auth
 * token. Profile fields come from Google Plus through the two GoogleApiClient entry points, and
 * tokens come from a JSON response through the JSON constructor or updateUserToken. Role and
 * identity queries (publisher, moderator, attendee, scopes, person id) all go through getAuthUser,
 * which builds an AuthUser from mAuthToken and caches it in a static cache shared by every User
 * instance. Those queries swallow failures and return false, null or an empty string, so a user
 * with no auth token reads as having no roles.
 */
package br.com.lanlelio.smartcanvas.models.user;

import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Person.PersonTrack;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.common.base.Charsets;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.Hashing;

import java.io.Serializable;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
    /**
     * Keyed by the raw auth token, so all User objects with the same token share one AuthUser, and
     * a new token after refresh builds a new entry on first access.
     */
    private static final LoadingCache<String, AuthUser> sAuthUserCache = CacheBuilder.newBuilder()
            .build(new CacheLoader<String, AuthUser>() {
                @Override
                public AuthUser load(String authToken) throws Exception {
                    return new AuthUser(authToken);
                }
            });
    private String mFirstName;
    private String mLastName;
    private String mName;
    private String mEmail;
    private String mCover;
    private String mGPlusProfile;
    private String mPhotoUrl;
    private String mAuthToken;
    private String mRefreshToken;
    private String mGCMToken;
    private String mGender;
    private String mBirthday;

    public User() {

    }

    /**
     * Any failure reading the account or profile, including one thrown by parseGooglePerson,
     * surfaces as a LoginException carrying the original message.
     */
    public User(GoogleApiClient apiClient) throws LoginException {
        try {
            String email = Plus.AccountApi.getAccountName(apiClient);
            setEmail(email);

            Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
            parseGooglePerson(currentPerson);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Keys that are missing or JSON null are skipped, so the token field stays null and isLogged
     * stays false.
     */
    public User(JSONObject userToken) throws JSONException {
        if (userToken.has("authToken") && !userToken.isNull("authToken")) {
            setAuthToken(userToken.getString("authToken"));
        }
        if (userToken.has("refreshToken") && !userToken.isNull("refreshToken")) {
            setRefreshToken(userToken.getString("refreshToken"));
        }
    }

    /**
     * A null person leaves every profile field unchanged; an exception from a nested getter
     * propagates to the caller, which turns it into a LoginException.
     */
    private void parseGooglePerson(Person currentPerson) throws Exception {
        if (currentPerson != null) {
            setName(currentPerson.getDisplayName());
            setPhotoUrl(currentPerson.getImage().getUrl());
            setCover(currentPerson.getCover());
            setGPlusProfile(currentPerson.getUrl());

            if (currentPerson.hasName()) {
                Person.Name name = currentPerson.getName();
                // Missing name parts become "" rather than null, so first and last names are never
                // null once a person has been parsed.
                mFirstName = name.hasGivenName() ? name.getGivenName() : "";
                mLastName = name.hasFamilyName() ? name.getFamilyName() : "";
            } else {
                mFirstName = "";
                mLastName = "";
            }

            if (currentPerson.hasGender()) {
                // Any gender constant other than male or female maps to "other"; no gender at all
                // maps to "".
                switch (currentPerson.getGender()) {
                    case Person.Gender.MALE:
                        mGender = "male";
                        break;
                    case Person.Gender.FEMALE:
                        mGender = "female";
                        break;
                    default:
                        mGender = "other";
                        break;
                }
            } else {
                mGender = "";
            }

            // Strips the dashes, so a birthday "1990-05-20" is stored as "19900520".
            mBirthday = currentPerson.hasBirthday()
                        ? StringUtils.replace(currentPerson.getBirthday(), "-", "")
                        : "";
        }
    }

    /**
     * Does the same work as the GoogleApiClient constructor on an existing instance, keeping its
     * tokens, and returns this so calls can be chained.
     */
    public User updateUserWithGoogle(GoogleApiClient apiClient) throws LoginException {
        try {
            String email = Plus.AccountApi.getAccountName(apiClient);
            setEmail(email);

            Person currentPerson = Plus.PeopleApi.getCurrentPerson(apiClient);
            parseGooglePerson(currentPerson);
        } catch (Exception e) {
            throw new LoginException(e.getMessage());
        }

        return this;
    }

    /**
     * Overwrites only the tokens present and non-null in the JSON, so a response without
     * refreshToken keeps the previous one.
     */
    public User updateUserToken(JSONObject userToken) throws JSONException {
        if (userToken.has("authToken") && !userToken.isNull("authToken")) {
            setAuthToken(userToken.getString("authToken"));
        }
        if (userToken.has("refreshToken") && !userToken.isNull("refreshToken")) {
            setRefreshToken(userToken.getString("refreshToken"));
        }
        return this;
    }

    public boolean isLogged() {
        // Requires both tokens; an auth token alone does not count as logged in.
        return mAuthToken != null && mRefreshToken != null;
    }

    public boolean isAnonymous() {
        // True only when name, email and photo are all null, which holds for a User built from the
        // no-arg or JSON constructor before any Google update.
        return mName == null && mEmail == null && mPhotoUrl == null;
    }

    public boolean isPublisher() {
        boolean isPublisher = false;

        try {
            // With a null auth token the cache lookup throws, which is caught below, so the result
            // is false.
            isPublisher = getAuthUser()
                    .getScopes()
                    .contains("PUBLISHER");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isPublisher;
    }

    public boolean isModerator() {
        boolean isModerator = false;

        try {
            isModerator = getAuthUser()
                    .getScopes()
                    .contains("MODERATOR");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isModerator;
    }

    public boolean isAttendee() {
        boolean isAttendee = false;

        try {
            // The user is an attendee when their default tag names a known PersonTrack; an unknown
            // tag or any lookup failure gives false.
            String userDefaultTagStr = getAuthUser().getDefaultTag();
            PersonTrack userDefaultTrack = PersonTrack.getTrackByName(userDefaultTagStr);

            if (userDefaultTrack != null) {
                isAttendee = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAttendee;
    }

    /**
     * Returns null rather than an empty list when the AuthUser cannot be loaded.
     */
    public List<String> getScopes() {
        List<String> scopes = null;

        try {
            scopes = getAuthUser()
                    .getScopes();
        } catch (Exception e) {
        }

        return scopes;
    }

    public Long getPersonId() {
        Long personId = null;

        try {
            // A person id that is absent or not numeric makes valueOf throw, and the method
            // returns null.
            personId = Long.valueOf(getAuthUser().getPersonId());
        } catch (Exception e) {
        }

        return personId;
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    public void setAuthToken(String authToken) {
        this.mAuthToken = authToken;
    }

    /**
     * Throws when mAuthToken is null, since the cache rejects null keys, or when building the
     * AuthUser fails.
     */
    public AuthUser getAuthUser() throws Exception {
        return sAuthUserCache.get(mAuthToken);
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getGPlusProfile() {
        return mGPlusProfile;
    }

    public void setGPlusProfile(String GPlusProfile) {
        this.mGPlusProfile = GPlusProfile;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getCover() {
        return mCover;
    }

    /**
     * Any failure, such as a null cover or cover photo, clears the cover to null instead of
     * propagating.
     */
    private void setCover(Person.Cover cover) {
        try {
            mCover = cover.getCoverPhoto().getUrl();
        } catch (Exception e) {
            mCover = null;
        }
    }

    public void setCover(String cover) {
        this.mCover = cover;
    }

    public String getPhotoUrl() {
        return mPhotoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.mPhotoUrl = photoUrl;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public String getGCMToken() {
        return mGCMToken;
    }

    public void setGCMToken(String GCMToken) {
        this.mGCMToken = GCMToken;
    }

    public String getDisplayName() {
        // Falls back to the email only when the name is null; an empty name is still returned.
        return StringUtils.defaultString(getName(), getEmail());
    }

    public String getMnemonic() {
        return TextUtils.generateMnemonic(mEmail);
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGender() { return mGender; }

    public String getBirthday() { return mBirthday; }

    /**
     * A non-blank email gives the SHA-256 of its UTF-8 bytes as 64 hex characters; otherwise the
     * AuthUser person id is used, and "" if that lookup fails.
     */
    public String getTrackID() {
        String trackID = "";

        if (!StringUtils.isBlank(mEmail)) {
            trackID = Hashing.sha256().hashString(mEmail, Charsets.UTF_8).toString();
        } else {
            try {
                trackID = getAuthUser().getPersonId();
            } catch (Exception e) {
                // NOP
            }
        }

        return trackID;
    }

    /**
     * Registers this instance as the current user in the given UserManager.
     */
    public void save(UserManager userManager) {
        userManager.setCurrentUser(this);
    }
}
