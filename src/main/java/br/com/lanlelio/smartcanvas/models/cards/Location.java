/*
 * Represents a place attached to a card. The constructor reads an id, an image URL with its pixel
 * height and width, and an unescaped display name from optional JSON. The thumbnail is that image
 * URL with sizing options for the current window width, or a placeholder when there is no image.
 * toPostCardJson writes the same fields back under the names used for posting. The block has no
 * link URL.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Location extends BlockContentAttachment implements Serializable {

	private String mLocationId;

	private String mImageUrl;

	private int mImageHeight;

	private int mImageWidth;

	private String mDisplayName;

	public Location(final Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Location(final Card card, final String locationJsonStr) throws Exception {
		this(card, locationJsonStr != null ? new JSONObject(locationJsonStr) : null);
	}

	public Location(final Card card, final JSONObject locationJson) throws Exception {
		super(card, locationJson);
		if (locationJson != null) {

			if (!locationJson.isNull("locationId")) {
				this.setLocationId(locationJson.getString("locationId"));
			}

			if (!locationJson.isNull("imageURL")) {
				this.setImageUrl(locationJson.getString("imageURL"));
			}

			if (!locationJson.isNull("displayName")) {
				this.setDisplayName(TextUtils.unescapeText(locationJson.getString("displayName")));
			}

			if (!locationJson.isNull("imageHeight")) {
				// An absent height or width stays 0 and is posted as 0.
				this.setImageHeight(locationJson.getInt("imageHeight"));
			}

			if (!locationJson.isNull("imageWidth")) {
				this.setImageWidth(locationJson.getInt("imageWidth"));
			}

		}

	}

	/**
	 * For example, with a window width of 720 the options "k" and "w720" are added through
	 * ImagesLoaderHelper.appendAppEngineOptionsInImageUrl; a null, empty or whitespace-only URL
	 * gets the placeholder instead.
	 */
	@Override
	public String getThumbnailUrl() {

		// Request the image scaled to the window width
		return !StringUtils.isBlank(mImageUrl) ? (ImagesLoaderHelper.appendAppEngineOptionsInImageUrl(mImageUrl, "k",
				String.format("w%d", WindowUtils.getInstance().getWidth()))) : (ResourceUtils.getInstance()
				.getPlaceholderUrlForContent(this));

	}

	@Override
	public String getDescription() {
		return mDisplayName;
	}

	@Override
	public String getUrlLink() {
		return null;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Location;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		final JSONObject locationJson = new JSONObject();

		locationJson.put("type", "location");
		// The name is taken through getDescription, which returns mDisplayName, already unescaped
		// when it was read.
		locationJson.put("displayName", this.getDescription());
		// The raw stored image URL is posted, not the sized thumbnail URL built by
		// getThumbnailUrl; if it is null, org.json leaves the key out.
		locationJson.put("originalImageURL", this.getImageUrl());
		locationJson.put("locationId", this.getLocationId());
		locationJson.put("height", this.getImageHeight());
		locationJson.put("width", this.getImageWidth());

		return locationJson;
	}

	public String getLocationId() {
		return mLocationId;
	}

	public void setLocationId(String locationId) {
		mLocationId = locationId;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(final String displayName) {
		mDisplayName = displayName;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setImageHeight(int mImageHeight) {
		this.mImageHeight = mImageHeight;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public void setImageWidth(int mImageWidth) {
		this.mImageWidth = mImageWidth;
	}

}
