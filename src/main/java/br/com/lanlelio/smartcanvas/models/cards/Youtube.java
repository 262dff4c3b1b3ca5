package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Content Youtube.
 *
 */
public class Youtube extends BlockContentAttachment implements Serializable {

	// Embed Type
	private String mEmbedType;

	// Embed Url
	private String mEmbedUrl;

	// Url
	private String mUrl;

	private String mImageType;

	private int mImageHeight;

	private int mImageWidth;

	private String mImageUrl;

	// Display Name
	private String mDisplayName;

	/**
	 * Changing this value makes instances serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 3137276883743901581L;

	/**
	 * Constructor
	 * @param card
	 * @throws Exception
	 */
	public Youtube(Card card) throws Exception {
		// The cast picks the JSONObject constructor over the String one. With no JSON, every
		// string field stays null and both image sizes stay 0.
		this(card, (JSONObject) null);
	}

	/**
	 * Constructor
	 * @param card
	 * @param youtubeJsonStr
	 * @throws Exception
	 */
	public Youtube(Card card, String youtubeJsonStr) throws Exception {
		// A null string takes the same path as no JSON. Invalid JSON throws from the JSONObject
		// constructor before any field is set.
		this(card, youtubeJsonStr != null ? new JSONObject(youtubeJsonStr) : null);
	}

	/**
	 * Constructor
	 *
	 * @param card
	 * @param youtubeJson
	 * @throws Exception
	 */
	public Youtube(Card card, JSONObject youtubeJson) throws Exception {
		super(card, youtubeJson);

		// isNull is true for a missing key and for a JSON null, so absent keys keep their
		// defaults. getInt throws if a present size is not numeric.
		if (youtubeJson != null) {
			if (!youtubeJson.isNull("embedType")) {
				this.setEmbedType(youtubeJson.getString("embedType"));
			}

			if (!youtubeJson.isNull("embedURL")) {
				this.setEmbedUrl(youtubeJson.getString("embedURL"));
			}

			if (!youtubeJson.isNull("url")) {
				this.setUrl(youtubeJson.getString("url"));
			}

			if (!youtubeJson.isNull("imageType")) {
				this.setImageType(youtubeJson.getString("imageType"));
			}

			if (!youtubeJson.isNull("imageHeight")) {
				this.setImageHeight(youtubeJson.getInt("imageHeight"));
			}

			if (!youtubeJson.isNull("imageWidth")) {
				this.setImageWidth(youtubeJson.getInt("imageWidth"));
			}

			if (!youtubeJson.isNull("imageUrl")) {
				this.setImageUrl(youtubeJson.getString("imageUrl"));
			}

			if (!youtubeJson.isNull("displayName")) {
				// The name is stored unescaped, and that form is what getDescription returns and
				// what gets posted.
				this.setDisplayName(TextUtils.unescapeText(youtubeJson.getString("displayName")));
			}
		}
	}

	@Override
	public String getThumbnailUrl() {
		// A null or blank image URL falls back to the placeholder. Otherwise the "k" option and a
		// window-sized width are appended, e.g. a 720 px window gives "w720".
		return !StringUtils.isBlank(this.mImageUrl) ? ImagesLoaderHelper.appendAppEngineOptionsInImageUrl(this.mImageUrl,
				"k", String.format("w%d", WindowUtils.getInstance().getWidth())) : ResourceUtils.getInstance()
				.getPlaceholderUrlForContent(this);
	}

	@Override
	public String getDescription() {
		// Only null triggers the localized default. An empty display name is kept.
		return this.mDisplayName != null ? this.mDisplayName : AppHelper.getResources().getString(	R.string.description_video_youtube);
	}

	@Override
	public String getUrlLink() {
		// The page URL is preferred over the embed URL, and both may be null.
		return this.mUrl != null ? this.mUrl : this.mEmbedUrl;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Youtube;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		JSONObject videoJson = new JSONObject();
		videoJson.put("type", "video");
		videoJson.put("displayName", getDescription());
		videoJson.put("embedURL", getEmbedUrl());
		videoJson.put("embedType", getEmbedType());
		videoJson.put("originalImageURL", getImageUrl());
		videoJson.put("contentType", getImageType());
		videoJson.put("height", getImageHeight());
		videoJson.put("width", getImageWidth());
		return videoJson;
	}

	// Getters and Setters

	/**
	 * @return the embedType
	 */
	public String getEmbedType() {
		return mEmbedType;
	}

	/**
	 * @param embedType
	 *            the embedType to set
	 */
	public void setEmbedType(String embedType) {
		this.mEmbedType = embedType;
	}

	/**
	 * @return the embedUrl
	 */
	public String getEmbedUrl() {
		return mEmbedUrl;
	}

	/**
	 * @param embedUrl
	 *            the embedUrl to set
	 */
	public void setEmbedUrl(String embedUrl) {
		this.mEmbedUrl = embedUrl;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.mUrl = url;
	}

	/**
	 * @return the mImageType
	 */
	public String getImageType() {
		return mImageType;
	}

	/**
	 * @param imageType
	 *            the imageType to set
	 */
	public void setImageType(String imageType) {
		this.mImageType = imageType;
	}

	/**
	 * @return the mImageHeight
	 */
	public int getImageHeight() {
		return mImageHeight;
	}

	/**
	 * @param imageHeight
	 *            the imageHeight to set
	 */
	public void setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
	}

	/**
	 * @return the mImageWidth
	 */
	public int getImageWidth() {
		return mImageWidth;
	}

	/**
	 * @param imageWidth
	 *            the imageWidth to set
	 */
	public void setImageWidth(int imageWidth) {
		this.mImageWidth = imageWidth;
	}

	/**
	 * @return the mImageUrl
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	/**
	 * @return the mDisplayName
	 */
	public String getDisplayName() {
		return mDisplayName;
	}

	/**
	 * @param displayName
	 *            the displayName to set
	 */
	public void setDisplayName(String displayName) {
		this.mDisplayName = displayName;
	}
}
