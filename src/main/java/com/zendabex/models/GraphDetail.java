/*
 * Describes a venue's routing graph with a bounding box, entry points and a convex hull, and tests
 * whether a point lies inside that hull. contains converts the hull's first ring into Points once,
 * caches them, and applies an even-odd ray-casting test.
 */
package com.zendabex.models;

import java.util.ArrayList;
import java.util.List;

public class GraphDetail {
	/**
	 * coordinates is a list of rings, each a list of coordinate pairs; contains reads only the
	 * first ring.
	 */
	public class Polygon {
		public double[] bbox;
		public List<List<double[]>> coordinates;
	}

	private String venueId;
	private String graphId;
	private Double[] bbox;
	private Polygon convexhull;
	private List<Point> entryPoints;
	private List<Point> chList; // for convex hull check

	public String getVenueId() {
		return venueId;
	}

	public void setVenueId(String venueId) {
		this.venueId = venueId;
	}

	public String getGraphId() {
		return graphId;
	}

	public void setGraphId(String graphId) {
		this.graphId = graphId;
	}

	public Double[] getBbox() {
		return bbox;
	}

	public List<Point> getEntryPoints() {
		return entryPoints;
	}

	public boolean contains(Point source) {
		if (source == null) {
			return false;
		}
		// Built on first use and then kept. Each pair is passed to Point second value first. A
		// later change to convexhull is not picked up.
		if (chList == null && convexhull != null && convexhull.coordinates.size() > 0) {
			chList = new ArrayList<Point>();
			for (double[] row : this.convexhull.coordinates.get(0)) {
				chList.add(new Point(row[1], row[0]));
			}
		}

		// check convex hull
		boolean isIn = false;
		if (convexhull != null && convexhull.coordinates.size() > 0) {
			// j trails i by one vertex, starting at the last, so the closing edge is checked too.
			// isIn flips at each edge that a ray from the point crosses: one crossing means
			// inside, two mean outside.
			for (int i = 0, j = chList.size() - 1; i < chList.size(); j = i++) {
				// The first test holds only when the edge spans the point's latitude, so the
				// division below never sees two equal latitudes.
				if (((chList.get(i).lat() > source.lat()) != (chList.get(j)
						.lat() > source.lat()))
						&& (source.lng() < (chList.get(j).lng() - chList.get(i)
								.lng())
								* (source.lat() - chList.get(i).lat())
								/ (chList.get(j).lat() - chList.get(i).lat())
								+ chList.get(i).lng())) {
					if (!isIn) {
						isIn = true;
					} else {
						isIn = false;
					}
				}
			}
		}
		return isIn;
	}
}
