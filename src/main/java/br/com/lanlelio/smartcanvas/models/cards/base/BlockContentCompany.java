/*
 * Abstract base for company blocks: subclasses read the JSON and give card views a logo URI, a
 * subtitle and a link, while the constructor only passes the card to BlockContent.
 */
package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base entity of block content company for card.
 */
public abstract class BlockContentCompany extends BlockContent implements Serializable {
	private static final long serialVersionUID = 4153007286170524633L;

	public BlockContentCompany(Card card, JSONObject companyJson) throws Exception {
		super(card, companyJson);
	}

	public abstract String getCompanyLogoUri();

	public abstract String getCompanySubtitle();

	public abstract String getCompanyUrl();
}
