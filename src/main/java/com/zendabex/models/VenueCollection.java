package com.zendabex.models;

import java.util.ArrayList;
import java.util.List;

public class VenueCollection {

	private List<Venue> venues;

	public VenueCollection() {
	}

	public List<Venue> getVenues() {
		return venues;
	}

	public void setVenues(ArrayList<Venue> venues) {
		this.venues = venues;
	}

	/**
	 * The first venue, or null when there is none.
	 */
	public Venue getDefaultVenue() {
		return venues != null && venues.size() > 0 ? venues.get(0) : null;
	}
}
