/*
 * Attachment content block for a Tableau worksheet, filled from JSON keys through setters. The
 * thumbnail is built from tableauImageUrl sized to the window width, with a placeholder when that
 * URL is blank. The description prefers the worksheet name over the source, and the link is
 * tableauUrl. Posting this content type is not supported.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * The ContentBlock implementation for Tableau and some related methods.
 */
public class Tableau extends BlockContentAttachment implements Serializable {

	private static final long serialVersionUID = -8900707080068354215L;

	private String mTableauImageUrl;
	private String mTableauOriginalImageUrl;
	private String mTableauSource;
	private String mTableauUrl;
	private String mWorksheetName;

	public Tableau(Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Tableau(Card card, String tableauJsonStr) throws Exception {
		this(card, (tableauJsonStr != null ? new JSONObject(tableauJsonStr)
				: null));
	}

	public Tableau(Card card, JSONObject tableauJson) throws Exception {
		super(card, tableauJson);

		// Keys are read only when present and non-null; absent ones leave their fields null.
		if (tableauJson != null) {
			if (!tableauJson.isNull("tableauUrl")) {
				setTableauUrl(tableauJson.getString("tableauUrl"));
			}

			if (!tableauJson.isNull("tableauSource")) {
				setTableauSource(tableauJson.getString("tableauSource"));
			}

			if (!tableauJson.isNull("worksheetName")) {
				// Only the worksheet name is unescaped; the URLs and the source are stored as
				// received.
				setWorksheetName(TextUtils.unescapeText(tableauJson
						.getString("worksheetName")));
			}

			if (!tableauJson.isNull("tableauImageUrl")) {
				setTableauImageUrl(tableauJson.getString("tableauImageUrl"));
			}

			if (!tableauJson.isNull("tableauOriginalImageUrl")) {
				setTableauOriginalImageUrl(tableauJson
						.getString("tableauOriginalImageUrl"));
			}
		}
	}

	@Override
	public String getThumbnailUrl() {
		// Passes "k" and a width option such as "w1080" for a width of 1080. A blank image URL
		// gives the placeholder from ResourceUtils rather than null.
		return (!StringUtils.isBlank(mTableauImageUrl) ? ImagesLoaderHelper
				.appendAppEngineOptionsInImageUrl(mTableauImageUrl, "k", String
						.format("w%d", WindowUtils.getInstance().getWidth()))
				: ResourceUtils.getInstance()
						.getPlaceholderUrlForContent(this));
	}

	@Override
	public String getDescription() {
		// Only null triggers the fallback, so an empty worksheet name is returned as it is instead
		// of the source. The result is null when both are null.
		return (mWorksheetName != null ? mWorksheetName : mTableauSource);
	}

	@Override
	public String getUrlLink() {
		// May be null when the JSON had no tableauUrl.
		return mTableauUrl;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Tableau;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		// Always throws NotImplementedException, with the content type id in the message.
		throw new NotImplementedException(String.format(
				"Content Type '%s' Not Supported!", getContentBlockType()
						.getId()));
	}

	public String getTableauImageUrl() {
		return mTableauImageUrl;
	}

	public void setTableauImageUrl(String tableauImageUrl) {
		this.mTableauImageUrl = tableauImageUrl;
	}

	public String getTableauOriginalImageUrl() {
		return mTableauOriginalImageUrl;
	}

	public void setTableauOriginalImageUrl(String tableauOriginalImageUrl) {
		this.mTableauOriginalImageUrl = tableauOriginalImageUrl;
	}

	public String getTableauSource() {
		return mTableauSource;
	}

	public void setTableauSource(String tableauSource) {
		this.mTableauSource = tableauSource;
	}

	public String getTableauUrl() {
		return mTableauUrl;
	}

	public void setTableauUrl(String tableauUrl) {
		this.mTableauUrl = tableauUrl;
	}

	public String getWorksheetName() {
		return mWorksheetName;
	}

	public void setWorksheetName(String worksheetName) {
		this.mWorksheetName = worksheetName;
	}
}
