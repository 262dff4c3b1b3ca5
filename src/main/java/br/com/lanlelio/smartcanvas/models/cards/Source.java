/*
 * Info block holding a community identifier and its display name, both read from JSON, with the
 * display name unescaped. getCommunitySourceName reads through the owning card's source rather
 * than this instance's own fields.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The ContentBlock implementation for a Source and some related methods.
 */
public class Source extends BlockInfo implements Serializable {

	private String mCommunity;
	private String mCommunityDisplayName;

	public Source(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Source(Card card, String sourceJsonStr) throws Exception {
		this(card, sourceJsonStr != null ? new JSONObject(sourceJsonStr) : null);
	}

	public Source(Card card, JSONObject sourceJson) throws Exception {
		super(card, sourceJson);

		if (sourceJson != null) {
			if (!sourceJson.isNull("community")) {
				setCommunity(sourceJson.getString("community"));
			}

			if (!sourceJson.isNull("communityDisplayName")) {
				setCommunityDisplayName(TextUtils.unescapeText(sourceJson
						.getString("communityDisplayName")));
			}
		}
	}

	@Override
	public BlockInfo.BlockInfoType getInfoBlockType() {
		return BlockInfo.BlockInfoType.Source;
	}

	public String getCommunityDisplayName() {
		return mCommunityDisplayName;
	}

	public void setCommunityDisplayName(String communityDisplayName) {
		this.mCommunityDisplayName = communityDisplayName;
	}

	public String getCommunity() {
		return mCommunity;
	}

	public void setCommunity(String community) {
		this.mCommunity = community;
	}

	/**
	 * Returns the card source's community display name if present or its
	 * community name
	 */
	public String getCommunitySourceName() {
		// mCard comes from the base class, and its source may be a different Source from this one.
		// A non-null display name wins even when it is empty. The result is null when the card has
		// no source.
		Source source = mCard.getSource();
		return source != null ? (source.getCommunityDisplayName() != null ? source
				.getCommunityDisplayName() : source.getCommunity()) : null;
	}
}
