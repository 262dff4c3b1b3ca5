package com.zendabex.routing;

/**
 * A measured value with its display text, e.g. {"value": 120, "text": "2 mins"}: metres for a
 * distance, seconds for a duration.
 */
public class RouteProperty {
    private float value;

    public float getValue() {
        return value;
    }
}
