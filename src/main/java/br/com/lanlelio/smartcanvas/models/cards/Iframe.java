/*
 * Holds an embedded frame block whose src, read from optional JSON, serves as both its link and
 * its description; the thumbnail is always a placeholder, and posting this block type is not
 * supported.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

public class Iframe extends BlockContentAttachment implements Serializable {

	private String mIframeSrc;

	public Iframe(final Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Iframe(final Card card, final String iframeJsonStr) throws Exception {
		this(card, iframeJsonStr != null ? new JSONObject(iframeJsonStr) : null);
	}

	/**
	 * A missing or null "src" leaves mIframeSrc null, so getDescription and getUrlLink then both
	 * return null.
	 */
	public Iframe(Card card, JSONObject iframeJson) throws Exception {
		super(card, iframeJson);

		if (iframeJson != null) {

			if (!iframeJson.isNull("src")) {
				this.setIframeSrc(iframeJson.getString("src"));
			}

		}

	}

	@Override
	public String getThumbnailUrl() {
		return (ResourceUtils.getInstance().getPlaceholderUrlForContent(this));
	}

	@Override
	public String getDescription() {
		return mIframeSrc;
	}

	@Override
	public String getUrlLink() {
		return mIframeSrc;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Iframe;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		// Always throws, with the block type id in the message.
		throw new NotImplementedException(String.format("Content Type '%s' Not Supported!", this.getContentBlockType()
				.getId()));
	}

	public String getIframeSrc() {
		return mIframeSrc;
	}

	public void setIframeSrc(String iframeSrc) {
		mIframeSrc = iframeSrc;
	}

}
