package com.zendabex.routing;

/**
 * Kinds of route action, by the level-changing ways RoutingControl marks on a route.
 */
public enum RouteActionTypes {
    ELEVATOR(0),
    ESCALATOR(1),
    STEPS(2),
    TRAVELATOR(3);

    private final int value;

    RouteActionTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
