/*
 * Builds a company content block for a card from optional JSON. The superclass constructor reads
 * from the same JSON object first, and this class then adds the logo, subtitle and url. The logo
 * value passes through setLogoUri, so a name beginning with "logo" is stored as a drawable
 * resource path. The company getters return the stored fields unchanged. Posting this block type
 * is not supported.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentCompany;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;
import org.json.JSONObject;

public class Company extends BlockContentCompany implements Serializable {

	private static final long serialVersionUID = 7258830114924666067L;

	private String mLogoUri;
	private String mSubtitle;
	private String mUrl;

	public Company(final Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Company(final Card card, final String personJsonStr) throws Exception {
		// A null string skips parsing and gives a block with only superclass state; malformed JSON
		// text makes the JSONObject constructor throw.
		this(card, personJsonStr != null ? new JSONObject(personJsonStr) : null);
	}

	public Company(final Card card, final JSONObject personJson) throws Exception {
		super(card, personJson);

		if (personJson != null) {

			if (!personJson.isNull("logo")) {
				this.setLogoUri(personJson.getString("logo"));
			}

			if (!personJson.isNull("subtitle")) {
				this.setSubtitle(personJson.getString("subtitle"));
			}

			if (!personJson.isNull("url")) {
				this.setUrl(personJson.getString("url"));
			}

		}

	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Company;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		// Always throws, with the block type id in the message, so a card carrying this block
		// cannot be turned into post JSON.
		throw new NotImplementedException(String.format("Content Type '%s' Not Supported!", getContentBlockType().getId()));
	}

	@Override
	public String getCompanyLogoUri() {
		return mLogoUri;
	}

	@Override
	public String getCompanySubtitle() {
		return mSubtitle;
	}

	@Override
	public String getCompanyUrl() {
		return mUrl;
	}

	public String getLogoUri() {
		return mLogoUri;
	}

	/**
	 * The conversion runs on every set, so getLogoUri and getCompanyLogoUri both return the
	 * resolved path; null or any other value is kept as given.
	 */
	public void setLogoUri(final String logoUri) {
		// Logos named "logo..." refer to bundled drawable resources
		mLogoUri = logoUri != null && logoUri.startsWith("logo") ? ResourceUtils.getInstance()
				.getResourcePath(logoUri, "drawable").toString() : logoUri;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public void setSubtitle(final String subtitle) {
		mSubtitle = subtitle;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(final String url) {
		mUrl = url;
	}
}
