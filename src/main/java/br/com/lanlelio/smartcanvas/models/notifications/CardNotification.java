/*
 * Parses a push's card data into plain fields: the card's id and mnemonic, its unescaped title and
 * text, an Author with its Image, and a list of typed Attachments, each with its own Images. The
 * nested types parse the same way, reading each key only when it is present and not null. The two
 * formatted getters then pick the notification's title and text, falling back from the push's own
 * fields to the author or the first attachment.
 */
package br.com.lanlelio.smartcanvas.models.notifications;

import android.content.Context;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A card announced by a push (the "card" data of the message): enough to show the notification
 * and to open the card, which is then loaded by its mnemonic. Keys that are absent or null leave
 * null values.
 */
public class CardNotification implements Serializable {
	private static final long serialVersionUID = 4432874112580513279L;

	private Long mId;
	private String mMnemonic;
	private String mTitle;
	private String mText;
	private Author mAuthor;
	private List<Attachment> mAttachments = new ArrayList<Attachment>();

	/*** Constructors ***/

	public CardNotification(JSONObject notificationJson) throws Exception {
		// isNull is true both for a missing key and for a JSON null, so either case leaves mId
		// null. A present value that isn't a number makes getLong throw, and the whole
		// notification fails to parse.
		if (!notificationJson.isNull("id")) {
			mId = notificationJson.getLong("id");
		}

		if (!notificationJson.isNull("mnemonic")) {
			mMnemonic = notificationJson.getString("mnemonic");
		}

		if (!notificationJson.isNull("title")) {
			mTitle = TextUtils.unescapeText(notificationJson.getString("title"));
		}

		if (!notificationJson.isNull("text")) {
			mText = TextUtils.unescapeText(notificationJson.getString("text"));
		}

		if (!notificationJson.isNull("author")) {
			mAuthor = new Author(notificationJson.getJSONObject("author"));
		}

		// A present "attachments" value must be an array of objects. An absent one keeps the list
		// empty, which hasAttachments and getAttachment rely on.
		if (!notificationJson.isNull("attachments")) {
			final JSONArray attachmentsJson = notificationJson.getJSONArray("attachments");
			for (int i = 0; i < attachmentsJson.length(); i++) {
				mAttachments.add(new Attachment(attachmentsJson.getJSONObject(i)));
			}
		}
	}

	/*** Getters Methods ***/

	public Long getId() {
		return mId;
	}

	public String getMnemonic() {
		return mMnemonic;
	}

	public Author getAuthor() {
		return mAuthor;
	}

	public boolean hasAttachments() {
		return !mAttachments.isEmpty();
	}

	/**
	 * An out-of-range index gives null rather than throwing; for example, index 0 on an empty
	 * list.
	 */
	public Attachment getAttachment(int index) {
		return index >= 0 && index < mAttachments.size() ? mAttachments.get(index) : null;
	}

	/**
	 * The push's title, else the author's name, else the app's name.
	 */
	public String getFormattedNotificationTitle(Context context) {
		if (!StringUtils.isBlank(mTitle)) {
			return mTitle;
		} else if (mAuthor != null && !StringUtils.isBlank(mAuthor.getDisplayName())) {
			return mAuthor.getDisplayName();
		} else {
			return context.getString(R.string.app_name);
		}
	}

	/**
	 * The push's text, else the first attachment's name, else an empty text.
	 */
	public String getFormattedNotificationText(Context context) {
		if (!StringUtils.isBlank(mText)) {
			return mText;
		} else if (hasAttachments() && !StringUtils.isBlank(getAttachment(0).getDisplayName())) {
			return getAttachment(0).getDisplayName();
		} else {
			return "";
		}
	}

	/*** Inner Classes ***/

	public static class Image implements Serializable {
		private static final long serialVersionUID = -437006640313546613L;

		private String mUrl;

		public Image(JSONObject imageJson) throws Exception {
			if (!imageJson.isNull("url")) {
				mUrl = imageJson.getString("url");
			}
		}

		public String getUrl() {
			return mUrl;
		}
	}

	public static class Author implements Serializable {
		private static final long serialVersionUID = 6602806330557102870L;

		/**
		 * Stays 0 when the author JSON has no id, unlike the card's id, which stays null.
		 */
		private long mId;
		private String mDisplayName;
		private Image mImage;

		public Author(JSONObject authorJson) throws Exception {
			if (!authorJson.isNull("id")) {
				mId = authorJson.getLong("id");
			}

			if (!authorJson.isNull("displayName")) {
				mDisplayName = TextUtils.unescapeText(authorJson.getString("displayName"));
			}

			if (!authorJson.isNull("image")) {
				mImage = new Image(authorJson.getJSONObject("image"));
			}
		}

		public long getId() {
			return mId;
		}

		public String getDisplayName() {
			return mDisplayName;
		}

		public Image getImage() {
			return mImage;
		}
	}

	public static class Attachment implements Serializable {
		private static final long serialVersionUID = 2319750843373208853L;

		/**
		 * The kinds a notification is laid out for; any other attachment is OTHER.
		 */
		public enum Type {
			ARTICLE, PHOTO, VIDEO, DRIVE, LOCATION, OTHER;

			/**
			 * Matching ignores case, so "photo" and "Photo" both give PHOTO. Null or an unknown
			 * word gives OTHER.
			 */
			public static Type getType(String typeStr) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(typeStr)) {
						return type;
					}
				}

				return OTHER;
			}
		}

		private Type mType;
		private String mDisplayName;
		private List<Image> mImages = new ArrayList<Image>();

		public Attachment(JSONObject attachmentJson) throws Exception {
			// optString gives an empty text for a missing type, which getType maps to OTHER, so
			// mType is never null.
			mType = Type.getType(attachmentJson.optString("type"));

			if (!attachmentJson.isNull("displayName")) {
				mDisplayName = TextUtils.unescapeText(attachmentJson.getString("displayName"));
			}

			if (!attachmentJson.isNull("image")) {
				// Here "image" holds an array of image objects, unlike the single object Author
				// reads under the same key.
				final JSONArray imagesJson = attachmentJson.getJSONArray("image");
				for (int i = 0; i < imagesJson.length(); i++) {
					mImages.add(new Image(imagesJson.getJSONObject(i)));
				}
			}
		}

		public Type getType() {
			return mType;
		}

		public String getDisplayName() {
			return mDisplayName;
		}

		/**
		 * Null when the attachment has fewer images.
		 */
		public Image getImage(int index) {
			return index >= 0 && index < mImages.size() ? mImages.get(index) : null;
		}
	}
}
