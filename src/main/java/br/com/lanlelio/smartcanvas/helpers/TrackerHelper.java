/*
 * Holds the names of analytics events and property keys, and builds the standard property map for
 * a card. Events and Property are constant-only interfaces that callers reference directly.
 */
package br.com.lanlelio.smartcanvas.helpers;

import android.text.TextUtils;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.util.HashMap;

public class TrackerHelper {
	public static final String SOURCE = "Teamwork 2016";

	/**
	 * The card must be non-null. A missing author becomes an empty string, and category names are
	 * joined with ", ", so ["A","B"] gives "A, B". The title is stored as returned and may be
	 * null.
	 */
	public static HashMap<String, String> getCardProperties(Card card) {
		HashMap<String, String> properties = new HashMap<>();
		properties.put(Property.ID, String.valueOf(card.getId()));
		properties.put(Property.TITLE, card.getTitle());
		properties.put(Property.AUTHOR, card.getAuthor() != null ? card.getAuthor().getAuthorName() : "");
		properties.put(Property.CARD_TAGS, card.hasCategoryNames() ? TextUtils.join(", ", card.getCategoryNames()) : "");
		return properties;
	}

	/**
	 * All event names share the same bracketed prefix, so they group together in the analytics
	 * tool.
	 */
	public interface Event {
		String LOGIN = "[TW16] Login";
		String SEARCH = "[TW16] Search";
		String MENU_ITEM_CLICKED = "[TW16] Menu Item Clicked";
		String CARD_OPENED = "[TW16] Card Opened";
		String CARD_CREATED = "[TW16] Card Created";
		String CARD_LOVED = "[TW16] Card Loved";
		String CARD_BOOKMARKED = "[TW16] Card Bookmarked";
		String CARD_SHARED = "[TW16] Card Shared";
		String CARD_COMMENTED = "[TW16] Card Commented";
		String ATTENDEE_CONNECT_MATCHES_VIEWED = "[TW16] Matches Viewed";
		String ATTENDEE_CONNECT_MATCH_ACTION = "[TW16] Match Action";
		String MAPS_INDOORS_MAP_OPENED = "[TW16] Map Opened";
	}

	/**
	 * Keys are case-sensitive, so MAPS_INDOORS_LOCATION_ID ("ID") and ID ("Id") are separate
	 * entries in one map.
	 */
	public interface Property {
		String EMAIL = "Email";
		String NAME = "Name";
		String FIRST_NAME = "First Name";
		String LAST_NAME = "Last Name";
		String USER_ID = "User ID";
		String COMPANY_NAME = "Company Name";
		String COMPANY_DOMAIN = "Company Domain";
		String POSITION = "Position";
		String GENDER = "Gender";
		String BIRTHDAY = "Date of Birth";
		String ENVIRONMENT = "Environment";
		String SOURCE = "Source";
		String TYPE = "Type";
		String FROM_PUSH_NOTIFICATION = "From push notification";
		String FROM_SEARCH = "From search";
		String FROM_MATCHES = "From matches";
		String ID = "Id";
		String TITLE = "Title";
		String AUTHOR = "Author";
		String HAS_IMAGE = "Has Image";
		String CONTENT_LENGTH = "Content length";
		String COMMENT_LENGTH = "Comment length";
		public static final String CARD_TAGS = "Card Tags";
		String TERMS = "Terms";
		String TERM_LENGTH = "Term length";
		String NUMBER_RESULTS = "# Results";
		String CARD_STATE = "Card State";
		String CARD_STATE_OPENED = "Opened";
		String CARD_STATE_CLOSED = "Closed";
		String IS_MODERATOR = "Is Moderator";
		String MAPS_INDOORS_LOCATION_ID = "ID";
		String ATTENDEE_CONNECT_HAS_MATCH = "Has Match?";
		String ATTENDEE_CONNECT_CONNECTED_EMAIL = "Person Email";
	}
}
