/*
 * A point-of-interest type; Solution.getDisplayRule maps each name to its displayRule.
 */
package com.zendabex.models;

public class POIType {
  public String name;
  public String icon;
  public DisplayRule displayRule;
}
