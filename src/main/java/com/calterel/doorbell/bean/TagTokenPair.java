/*
 * Pairs a tag string with a token string, both set by the constructor.
 */
package com.calterel.doorbell.bean;

public class TagTokenPair {
  public String tag;
  public String token;
  public TagTokenPair(String tag, String token) {
    super();
    this.tag = tag;
    this.token = token;
  }
  
}
