package com.zendabex.routing;

import java.util.List;

/**
 * A distance matrix: one row per origin, and in each row one element per destination.
 */
public class DistanceMatrixResponse {
    public List<Row> rows;

    public static class Row {
        public List<Element> elements;
    }

    public static class Element {
        private RouteProperty duration;

        /**
         * Travel time in seconds.
         */
        public double getDuration() {
            return duration.getValue();
        }
    }
}
