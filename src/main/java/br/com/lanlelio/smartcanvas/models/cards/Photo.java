/*
 * Builds an image content block from JSON, storing its URL, type, dimensions and original URL.
 * Display URLs are produced by adding image options to the stored URL, or come from the
 * ResourceUtils placeholder when the URL is blank. toPostCardJson writes the fields back under
 * different key names for posting a card.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentImage;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The ContentBlock implementation for an Image and some related methods.
 */
public class Photo extends BlockContentImage implements Serializable {

	private static final long serialVersionUID = 3237276773643903578L;

	private int mImageHeight;
	private int mImageWidth;
	private String mImageType;
	private String mImageUrl;
	private String mOriginalImageUrl;

	public Photo(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Photo(Card card, String photoJsonStr) throws Exception {
		this(card, (photoJsonStr != null ? new JSONObject(photoJsonStr) : null));
	}

	public Photo(Card card, JSONObject photoJson) throws Exception {
		super(card, photoJson);

		// Absent keys leave the dimensions at 0 and the strings null, which getAspectRatio and the
		// URL getters must tolerate.
		if (photoJson != null) {
			if (!photoJson.isNull("imageURL")) {
				setImageUrl(photoJson.getString("imageURL"));
			}

			if (!photoJson.isNull("imageType")) {
				setImageType(photoJson.getString("imageType"));
			}

			if (!photoJson.isNull("imageHeight")) {
				setImageHeight(photoJson.getInt("imageHeight"));
			}

			if (!photoJson.isNull("imageWidth")) {
				setImageWidth(photoJson.getInt("imageWidth"));
			}
			
			if (!photoJson.isNull("originalImageURL")) {
				setOriginalImageUrl(photoJson.getString("originalImageURL"));
			}
		}
	}

	@Override
	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	@Override
	public String getThumbnailUrl() {
		// Sizes the thumbnail to the WindowUtils width with the options "k" and "w" plus that
		// width, for example "w720" for a width of 720.
		return (!StringUtils.isBlank(mImageUrl) ? getImageUrlWithOptions("k",
				String.format("w%d", WindowUtils.getInstance().getWidth()))
				: ResourceUtils.getInstance()
						.getPlaceholderUrlForContent(this));
	}

	@Override
	public String getFullImageUrl() {
		// Uses the single option "s0" instead of a width, and falls back to the same placeholder
		// as the thumbnail.
		return (!StringUtils.isBlank(mImageUrl) ? getImageUrlWithOptions("s0")
				: ResourceUtils.getInstance()
						.getPlaceholderUrlForContent(this));
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Photo;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		JSONObject photoJson = new JSONObject();

		photoJson.put("type", "photo");
		// The value posted as originalImageURL is the imageURL field; mOriginalImageUrl is not
		// included in the posted JSON.
		photoJson.put("originalImageURL", getImageUrl());
		photoJson.put("contentType", getImageTypeStr());
		photoJson.put("width", getImageWidth());
		photoJson.put("height", getImageHeight());

		return photoJson;
	}

	@Override
	public String getImageTypeStr() {
		return mImageType;
	}

	public void setImageType(String imageType) {
		this.mImageType = imageType;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.mImageHeight = imageHeight;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.mImageWidth = imageWidth;
	}

	public float getAspectRatio() {
		// Float division, so 1920 by 1080 gives about 1.778. With the height still at 0 the result
		// is Infinity, or NaN when the width is also 0.
		return ((float) mImageWidth / mImageHeight);
	}

	public String getOriginalImageUrl() {
		return mOriginalImageUrl;
	}

	public void setOriginalImageUrl(String originalImageUrl) {
		this.mOriginalImageUrl = originalImageUrl;
	}
}
