package com.zendabex.routing;

/**
 * Turn directions of a route action, by the maneuvers RoutingControl reads.
 */
public enum TurnDirections {
    STRAIGHT(0),
    LEFT(1),
    RIGHT(2);

    private final int value;

    TurnDirections(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
