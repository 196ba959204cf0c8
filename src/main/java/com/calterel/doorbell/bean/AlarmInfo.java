/*
 * Mutable holder pairing an int eventType with a date string.
 */
package com.calterel.doorbell.bean;

public class AlarmInfo {
  public int eventType;
  public String date;
  
}
