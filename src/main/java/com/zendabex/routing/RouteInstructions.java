package com.zendabex.routing;

/**
 * The instructions of a RouteDepr. No member of it is read.
 */
public class RouteInstructions {
}
