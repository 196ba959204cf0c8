/*
 * Pairs an array position with an index, both set by the constructor.
 */
package com.calterel.doorbell.bean;

public class TimeZone {
  public TimeZone(int arrayPos, int index) {
    super();
    this.arrayPos = arrayPos;
    this.index = index;
  }
  public int arrayPos;
  public int index;
}
