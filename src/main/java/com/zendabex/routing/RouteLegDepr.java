package com.zendabex.routing;

import com.zendabex.models.Point;

import java.util.List;

/**
 * A leg of a RouteDepr: its floor, its points and the actions along it.
 */
public class RouteLegDepr {
    private int zLevel;
    private List<Point> points;
    private List<RouteAction> actions;

    public int getZLevel() {
        return zLevel;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<RouteAction> getActions() {
        return actions;
    }
}
