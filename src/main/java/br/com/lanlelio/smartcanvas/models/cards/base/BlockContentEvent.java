/*
 * Abstract base for event blocks: subclasses read the JSON and give the location, start and end
 * dates, a formatted date, a time zone, a thumbnail and a link.
 */
package br.com.lanlelio.smartcanvas.models.cards.base;

import br.com.lanlelio.smartcanvas.models.cards.Card;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Base entity of block content event for card.
 */
public abstract class BlockContentEvent extends BlockContent implements Serializable {
	private static final long serialVersionUID = -6646285460187066470L;

	public BlockContentEvent(Card card, JSONObject eventJson) throws Exception {
		super(card, eventJson);
	}

	public abstract String getEventLocation();

	public abstract Date getEventStartDate();

	public abstract Date getEventEndDate();

	public abstract String getEventFormattedDate();

	/**
	 * Kept apart from the dates because a java.util.Date carries no time zone of its own.
	 */
	public abstract TimeZone getEventTimeZone();

	public abstract String getThumbnailUrl();

	public abstract String getUrlLink();
}
