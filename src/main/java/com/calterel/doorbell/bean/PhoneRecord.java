/*
 * Holds the same three fields as IncommingRecordInfo, without its two page bytes.
 */
package com.calterel.doorbell.bean;

public class PhoneRecord {
    public int stutas;
    public String usename;
    public String date;
}
