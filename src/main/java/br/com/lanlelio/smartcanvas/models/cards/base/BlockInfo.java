package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base of the info blocks of a card (who posted it and where from); they are not content.
 */
public abstract class BlockInfo implements Serializable {
	private static final long serialVersionUID = 8205925470392167530L;

	public enum BlockInfoType {
		Author,
		Source
	}

	protected final Card mCard;

	public BlockInfo(Card card, JSONObject infoJson) throws Exception {
		mCard = card;
	}

	public abstract BlockInfoType getInfoBlockType();
}
