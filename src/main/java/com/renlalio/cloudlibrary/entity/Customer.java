package com.renlalio.cloudlibrary.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One customer (a house owner to measure). The field names are the keys of the server's customer
 * JSON, which Gson maps onto them.
 */
public class Customer implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cid;
    private String cname;
    private String ctel;
    private String csex;
    private String caddr;
    private String ctime;
    private String lctime0;
    private String loupan;
    private String gps;
    private String cstatus;
    private String username;
    private boolean temp;
    private boolean saveCon;
    private long lastAccessTime;
    /** true once the customer has been opened. */
    public boolean read;

    public Customer() {
    }

    public Customer(String cid) {
        this.cid = cid;
    }

    public String getCid() {
        return cid;
    }

    public boolean isCidEmpty() {
        return TextUtils.isEmpty(cid);
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public String getCtel() {
        return ctel;
    }

    public void setCtel(String ctel) {
        this.ctel = ctel;
    }

    public String getCsex() {
        return csex;
    }

    public void setCsex(String csex) {
        this.csex = csex;
    }

    public boolean isWomen() {
        return "女".equals(csex);
    }

    public String getCaddr() {
        return caddr;
    }

    public String getCtime() {
        return ctime;
    }

    public String getLctime0() {
        return lctime0;
    }

    public void setLctime0(String lctime0) {
        this.lctime0 = lctime0;
    }

    public String getLoupan() {
        return loupan;
    }

    public void setLoupan(String loupan) {
        this.loupan = loupan;
    }

    public String getGps() {
        return gps;
    }

    public String getCstatus() {
        return cstatus;
    }

    public void setCstatus(String cstatus) {
        this.cstatus = cstatus;
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    public void setSaveCon(boolean saveCon) {
        this.saveCon = saveCon;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }
}
