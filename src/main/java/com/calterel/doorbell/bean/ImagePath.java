/*
 * Mutable holder for a single path string, with no behavior.
 */
package com.calterel.doorbell.bean;

public class ImagePath {
    public String path;
}
