/*
 * Holds one routing instruction: the floors and z levels it moves between, its distance, duration,
 * bearing, angle and radius, and a point kept as a raw coordinate array. type and direction are
 * stored as ints and mapped back to enum constants by matching each constant's getValue.
 */
package com.zendabex.routing;

import com.zendabex.models.Point;

public class RouteAction {
    protected double bearing;
    protected String fromFloor;
    protected String toFloor;
    protected int fromZLevel;
    protected int tozLevel;
    protected double duration;
    protected double distance;
    protected double radius;
    protected int type;
    /**
     * Raw coordinate array; getCoordinates returns it as is, while getPoint wraps it in a new
     * Point on each call.
     */
    protected double[] point;
    protected double angle;
    protected int direction;

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public int getToZLevel() {
        return tozLevel;
    }

    public void setToZLevel(int tozLevel) {
        this.tozLevel = tozLevel;
    }

    public int getFromZLevel() {
        return fromZLevel;
    }

    public void setFromZLevel(int fromZLevel) {
        this.fromZLevel = fromZLevel;
    }

    public String getToFloor() {
        return toFloor;
    }

    public void setToFloor(String toFloor) {
        this.toFloor = toFloor;
    }

    public String getFromFloor() {
        return fromFloor;
    }

    public void setFromFloor(String fromFloor) {
        this.fromFloor = fromFloor;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    /**
     * Linear search over the enum constants; returns null when no constant's value matches the
     * stored int, for example an unset field of 0 when no constant has value 0.
     */
    public RouteActionTypes getType() {

        for (RouteActionTypes type : RouteActionTypes.values()) {
            if (type.getValue() == this.type) {
                return type;
            }
        }

        return null;
    }

    public void setType(RouteActionTypes type) {
        this.type = type.ordinal();
    }

    public double[] getCoordinates() {
        return point;
    }

    public Point getPoint() {
        return new Point(point);
    }

    public void setPoint(double[] point) {
        this.point = point;
    }

    /**
     * Same lookup as getType, for the turn direction; returns null when no constant matches.
     */
    public TurnDirections getDirection() {

        for (TurnDirections direction : TurnDirections.values()) {
            if (direction.getValue() == this.direction) {
                return direction;
            }
        }
        return null;
    }
}
