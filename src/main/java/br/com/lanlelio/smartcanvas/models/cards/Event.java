/*
 * Models an event block on a card, reading start and end times as millisecond timestamps, a
 * location text and an optional time zone from JSON. The display methods turn these into dates and
 * one formatted line through DateHelper, using the event's zone or a default. The thumbnail is
 * borrowed from the card's Location block when there is one. Posting this block type is not
 * supported.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentEvent;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Event extends BlockContentEvent implements Serializable {

	private static final long serialVersionUID = -3194056576061067543L;

	private String mLocation;

	private long mStartTime;

	private long mEndTime;

	private TimeZone mTimeZone;

	public Event(final Card card) throws Exception {
		this(card, (JSONObject) null);
	}

	public Event(final Card card, final String eventJsonStr) throws Exception {
		this(card, eventJsonStr != null ? new JSONObject(eventJsonStr) : null);
	}

	public Event(final Card card, final JSONObject eventJson) throws Exception {
		super(card, eventJson);

		if (eventJson != null) {

			if (!eventJson.isNull("eventStartTime")) {
				// Absent times stay 0, and getEventStartDate and getEventEndDate pass that 0 to
				// DateHelper.parseTimestamp unchanged.
				this.setStartTime(eventJson.getLong("eventStartTime"));
			}

			if (!eventJson.isNull("eventEndTime")) {
				this.setEndTime(eventJson.getLong("eventEndTime"));
			}

			if (!eventJson.isNull("eventLocation")) {
				this.setLocation(eventJson.getString("eventLocation"));
			}

			if (!eventJson.isNull("eventTimeZone")) {
				// TimeZone.getTimeZone returns GMT for an id it does not recognize, so a bad id
				// gives GMT rather than the default event zone.
				this.setTimeZone(TimeZone.getTimeZone(eventJson.getString("eventTimeZone")));
			}

		}

	}

	@Override
	public String getUrlLink() {
		return null;
	}

	@Override
	public String getThumbnailUrl() {
		// Takes the Location block at index 0 from the owning card; with no card or no such block,
		// the placeholder for this content is used.
		final Location location = mCard != null ? mCard.getBlock(Location.class, 0) : null;
		return (location != null ? location.getThumbnailUrl() : ResourceUtils.getInstance()
				.getPlaceholderUrlForContent(this));
	}

	@Override
	public String getEventLocation() {
		return getLocation();
	}

	@Override
	public Date getEventStartDate() {
		return DateHelper.parseTimestamp(mStartTime);
	}

	@Override
	public Date getEventEndDate() {
		return DateHelper.parseTimestamp(mEndTime);
	}

	@Override
	public String getEventFormattedDate() {
		String formattedDate;
		try {

			// All three pieces are printed in getEventTimeZone, so the line reflects the event's
			// zone rather than the device's.
			final String formattedFullDate = DateHelper.printSmartDate(mStartTime, 2, this.getEventTimeZone());
			final String formattedStartTime = DateHelper.printSmartTime(mStartTime, 3, this.getEventTimeZone());
			final String formattedEndTime = DateHelper.printSmartTime(mEndTime, 3, this.getEventTimeZone());

			formattedDate = String.format("%s   %s - %s", formattedFullDate, formattedStartTime, formattedEndTime);

			// Keep only the last AM/PM marker when both times share it
			if (StringUtils.countMatches(formattedDate, "AM") == 2) {
				// For example, "10:00 AM - 11:30 AM" has two AM markers, and dropping the first
				// gives "10:00  - 11:30 AM". A mixed pair such as "11:00 AM - 1:00 PM" has one of
				// each and is left alone. The count covers the date part too.
				formattedDate = StringUtils.replaceOnce(formattedDate, "AM", "");
			}

			if (StringUtils.countMatches(formattedDate, "PM") == 2) {
				formattedDate = StringUtils.replaceOnce(formattedDate, "PM", "");
			}

			// The abbreviation from string resources is appended straight onto the end, with no
			// separator added here.
			formattedDate += AppHelper.getResources().getString(R.string.general_pacific_standard_time_abbreviation);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in formatting or resource lookup returns this marker text instead of
			// null.
			formattedDate = "### NULL ###";
		}
		return formattedDate;
	}

	@Override
	public TimeZone getEventTimeZone() {
		return (mTimeZone != null ? mTimeZone : ConstantsHelper.DEFAULT_EVENT_TIMEZONE);
	}

	@Override
	public BlockContent.BlockContentType getContentBlockType() {
		return BlockContent.BlockContentType.Event;
	}

	@Override
	public JSONObject toPostCardJson() throws Exception {
		throw new NotImplementedException(String.format("Content Type '%s' Not Supported!", getContentBlockType()
				.getId()));
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(final String location) {
		mLocation = location;
	}

	public long getStartTimestamp() {
		return mStartTime;
	}

	public void setStartTime(final long startTime) {
		mStartTime = startTime;
	}

	public long getEndTimestamp() {
		return mEndTime;
	}

	public void setEndTime(final long endTime) {
		mEndTime = endTime;
	}

	public TimeZone getTimeZone() {
		return mTimeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.mTimeZone = timeZone;
	}

}
