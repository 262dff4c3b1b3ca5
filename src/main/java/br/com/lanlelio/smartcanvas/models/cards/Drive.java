/*
 * Represents a drive document attached to a card. The constructor reads a content URL and a
 * document type id from optional JSON. The attachment getters expose the URL as the link and the
 * enum constant as the description, and toPostCardJson writes both back out for posting. The
 * thumbnail is always a placeholder looked up for this content.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class Drive extends BlockContentAttachment implements Serializable {

	public static enum DocumentType {
		Document("document"),
		Drawing("drawing"),
		File("file"),
		Form("form"),
		Spreadsheet("spreadsheet"),
		Presentation("presentation"),
		Site("site");

		private final String mId;

		private DocumentType(String id) {
			mId = id;
		}

		/**
		 * Scans the constants in order and compares ids exactly, case included, so an unknown or
		 * null id gives null; for example "Spreadsheet" returns null while "spreadsheet" returns
		 * Spreadsheet.
		 */
		public static DocumentType getDocumentTypeById(String id) {
			for (DocumentType current : DocumentType.values()) {
				if (current.getId().equals(id)) {
					return current;
				}
			}
			return null;
		}

		public String getId() {
			return mId;
		}

	}

	private static final long serialVersionUID = -2698516890654854854L;

	private String mContentUrl;

	private DocumentType mDocumentType;

	public Drive(final Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Drive(final Card card, final String driveJsonStr) throws Exception {
		this(card, driveJsonStr != null ? new JSONObject(driveJsonStr) : null);
	}

	public Drive(final Card card, final JSONObject driveJson) throws Exception {
		super(card, driveJson);

		if (driveJson != null) {

			if (!driveJson.isNull("contentUrl")) {
				this.setContentUrl(driveJson.getString("contentUrl"));
			}

			if (!driveJson.isNull("documentType")) {
				this.setDocumentType(driveJson.getString("documentType"));
			}
		}

	}

	@Override
	public String getThumbnailUrl() {
		return (ResourceUtils.getInstance().getPlaceholderUrlForContent(this));
	}

	@Override
	public String getDescription() {
		// Uses the enum constant's name rather than its id, so id "spreadsheet" is described as
		// "Spreadsheet".
		return mDocumentType != null ? mDocumentType.toString() : null;
	}

	@Override
	public String getUrlLink() {
		return mContentUrl;
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Drive;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		final JSONObject driveJson = new JSONObject();

		driveJson.put("type", "drive");
		driveJson.put("contentURL", this.getContentUrl());
		// With no type set, the null value makes org.json leave the documentType key out of the
		// object.
		driveJson.put("documentType", this.getDocumentType() != null ? this.getDocumentType().getId() : null);

		return driveJson;
	}

	public String getContentUrl() {
		return mContentUrl;
	}

	public void setContentUrl(final String contentUrl) {
		mContentUrl = contentUrl;
	}

	public DocumentType getDocumentType() {
		return mDocumentType;
	}

	public void setDocumentType(final String documentTypeId) {
		// An unrecognized id clears any previously set type instead of keeping it.
		mDocumentType = DocumentType.getDocumentTypeById(documentTypeId);
	}

}
