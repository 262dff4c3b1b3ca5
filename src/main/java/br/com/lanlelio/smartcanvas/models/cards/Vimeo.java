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
 * Content Vimeo
 * 
 */
public class Vimeo extends BlockContentAttachment implements Serializable {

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
	private static final long serialVersionUID = 3137276883743901582L;

	/**
	 * Constructor
	 * @param card
	 * @throws Exception
	 */
	public Vimeo(Card card) throws Exception {
		// The cast picks the JSONObject constructor over the String one. With no JSON, every
		// string field stays null and both image sizes stay 0.
		this(card, (JSONObject) null);
	}

	/**
	 * Constructor
	 * @param card
	 * @param vimeoJsonStr
	 * @throws Exception
	 */
	public Vimeo(Card card, String vimeoJsonStr) throws Exception {
		// A null string takes the same path as no JSON. A non-null string that is not valid JSON
		// throws from the JSONObject constructor before any field is set.
		this(card, vimeoJsonStr != null ? new JSONObject(vimeoJsonStr) : null);
	}

	/**
	 * Constructor
	 * 
	 * @param card
	 * @param vimeoJson
	 * @throws Exception
	 */
	public Vimeo(Card card, JSONObject vimeoJson) throws Exception {
		super(card, vimeoJson);

		// isNull is true for a missing key and for a JSON null, so absent keys leave their fields
		// at the defaults. getInt throws if a present size is not numeric.
		if (vimeoJson != null) {
			if (!vimeoJson.isNull("embedType")) {
				this.setEmbedType(vimeoJson.getString("embedType"));
			}

			if (!vimeoJson.isNull("embedURL")) {
				this.setEmbedUrl(vimeoJson.getString("embedURL"));
			}

			if (!vimeoJson.isNull("url")) {
				this.setUrl(vimeoJson.getString("url"));
			}

			if (!vimeoJson.isNull("imageType")) {
				this.setImageType(vimeoJson.getString("imageType"));
			}

			if (!vimeoJson.isNull("imageHeight")) {
				this.setImageHeight(vimeoJson.getInt("imageHeight"));
			}

			if (!vimeoJson.isNull("imageWidth")) {
				this.setImageWidth(vimeoJson.getInt("imageWidth"));
			}

			if (!vimeoJson.isNull("imageUrl")) {
				this.setImageUrl(vimeoJson.getString("imageUrl"));
			}

			if (!vimeoJson.isNull("displayName")) {
				// The name is stored unescaped, and that unescaped form is what getDescription
				// returns and toPostCardJson posts.
				this.setDisplayName(TextUtils.unescapeText(vimeoJson.getString("displayName")));
			}
		}
	}

	@Override
	public String getThumbnailUrl() {
		// A null or blank image URL falls back to the placeholder. Otherwise the URL gets the "k"
		// option and a width option sized to the window, e.g. a 1080 px wide window gives "w1080".
		return !StringUtils.isBlank(this.mImageUrl) ? ImagesLoaderHelper.appendAppEngineOptionsInImageUrl(this.mImageUrl,
				"k", String.format("w%d", WindowUtils.getInstance().getWidth())) : ResourceUtils.getInstance()
				.getPlaceholderUrlForContent(this);
	}

	@Override
	public String getDescription() {
		// Only null falls back to the localized default text. An empty display name is returned as
		// is.
		return this.mDisplayName != null ? this.mDisplayName : AppHelper.getResources().getString(	R.string.description_video_vimeo);
	}

	@Override
	public String getUrlLink() {
		// The page URL wins. The embed URL is the fallback and may also be null.
		return this.mUrl != null ? this.mUrl : this.mEmbedUrl;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Vimeo;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		JSONObject videoJson = new JSONObject();
		videoJson.put("type", "video");
		// getDescription is used so the default text is posted when no display name was parsed.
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
