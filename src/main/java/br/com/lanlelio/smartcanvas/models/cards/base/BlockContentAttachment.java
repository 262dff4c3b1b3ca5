package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base entity of block content attachment for card: a link with a thumbnail and a description.
 */
public abstract class BlockContentAttachment extends BlockContent implements Serializable {
	private static final long serialVersionUID = -2519433709148553610L;

	public BlockContentAttachment(Card card, JSONObject attachmentJson) throws Exception {
		super(card, attachmentJson);
	}

	public abstract String getThumbnailUrl();

	public abstract String getDescription();

	public abstract String getUrlLink();
}
