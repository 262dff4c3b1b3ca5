package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Base entity of block content text for card
 * 
 */
public abstract class BlockContentText extends BlockContent implements Serializable {

	private static final long serialVersionUID = -3293979614044341104L;
	
	/**
	 * Contructor
	 * @param card
	 * @param contentPhotoJson
	 * @throws Exception
	 */
	public BlockContentText(Card card, JSONObject contentPhotoJson) throws Exception {
		super(card, contentPhotoJson);
	}
	
	/**
	 * Indicates if the content is blank
	 * @return
	 */
	public boolean isBlank() {
		// This is true only when all three parts are blank. Null, empty and whitespace-only each
		// count as blank, so any one non-blank part makes the content non-blank.
		return StringUtils.isBlank(getContentTitle()) && StringUtils.isBlank(getContentSummary())
				&& StringUtils.isBlank(getContentText());
	}
	
	/**
	 * Get content title
	 * @return
	 */
	public abstract String getContentTitle();
	
	/**
	 * Get content summary
	 * @return
	 */
	public abstract String getContentSummary();
	
	/**
	 * Get content text
	 * @return
	 */
	public abstract String getContentText();

}
