package com.zendabex.routing;

import com.zendabex.models.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * A path in the encoded polyline format: each coordinate is the difference from the previous one
 * in 1e-5 degrees, zig-zag signed and written in 5-bit groups as characters from 63 on.
 */
public class RoutePolyline {
    private String points;

    public List<Point> getPoints() {
        List<Point> result = new ArrayList<Point>();
        if (points == null) {
            return result;
        }
        int index = 0;
        int lat = 0;
        int lng = 0;
        while (index < points.length()) {
            int[] delta = new int[2];
            for (int c = 0; c < 2; c++) {
                int shift = 0;
                int value = 0;
                int b;
                do {
                    b = points.charAt(index++) - 63;
                    value |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                delta[c] = (value & 1) != 0 ? ~(value >> 1) : (value >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            result.add(new Point(lat / 1e5, lng / 1e5));
        }
        return result;
    }
}
