/*
 * Abstract base for person blocks: subclasses read the JSON and give the photo and cover URLs,
 * name, title with company, phone, email, location and skills that person cards show.
 */
package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Base entity of block content person for card.
 */
public abstract class BlockContentPerson extends BlockContent implements Serializable {
	private static final long serialVersionUID = 2714493063215407746L;

	/**
	 * Only the card is kept here; every person field is read by the subclass from the same JSON.
	 */
	public BlockContentPerson(Card card, JSONObject personJson) throws Exception {
		super(card, personJson);
	}

	public abstract String getPersonPhotoUrl(int size);

	public abstract String getPersonCoverUrl();

	public abstract String getPersonName();

	public abstract String getPersonTitleAndCompany(String separator);

	public abstract String getPersonPhone();

	public abstract String getPersonEmail();

	public abstract String getPersonLocation();

	public abstract String getPersonSkills();
}
