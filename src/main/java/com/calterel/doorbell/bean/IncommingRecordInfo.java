/*
 * Public-field holder for stutas, usename and date, plus two byte-sized page fields.
 */
package com.calterel.doorbell.bean;

public class IncommingRecordInfo {
    public int stutas;
    public String usename;
    public String date;
    public byte toatlPageNm;
    public byte curPage;
}
