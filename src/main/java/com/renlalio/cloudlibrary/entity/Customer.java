/*
 * A serializable customer record, filled either by JSON mapping or by fromXml from the server's
 * client XML, with local flags (temp, saveCon, lastAccessTime, read) beside the server fields.
 * equals and hashCode use cid alone, so in sets and maps a customer is identified only by its cid.
 * cid has no setter and keeps the value it got at construction or mapping.
 */
package com.renlalio.cloudlibrary.entity;

import android.text.TextUtils;

import com.renlalio.common.utils.XmlUtils;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * One customer (a house owner to measure). The field names are the keys of the server's customer
 * JSON, which Gson maps onto them. Two customers are the same customer when their cids are equal.
 * The texts start empty, as CustomerXmlWriter writes each of them as an attribute.
 */
public class Customer implements Serializable {

    /**
     * Fixed, so serialized customers still read back after compatible changes to the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * cid alone starts null, so isCidEmpty is true for a customer built with the no-argument
     * constructor.
     */
    private String cid;
    private String cname = "";
    private String ctel = "";
    private String csex = "";
    private String caddr = "";
    private String ctime = "";
    private String lctime0 = "";
    private String loupan = "";
    private String gps = "";
    private String cstatus = "";
    private String username = "";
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

    /**
     * The customer of the server's &lt;clientinfo .../&gt; XML: the attributes CustomerXmlWriter
     * writes, with the cid the server gives in client_id. Null when the XML does not parse.
     */
    public static Customer fromXml(String customerXml) {
        JSONObject json = XmlUtils.xmlToJson(customerXml);
        // optJSONObject gives null when the key is missing or is not an object, so XML of another
        // shape also returns null.
        JSONObject info = json == null ? null : json.optJSONObject("clientinfo");
        if (info == null) {
            return null;
        }
        // optString gives an empty string for a missing attribute, so every text field stays
        // non-null.
        Customer customer = new Customer(info.optString("client_id"));
        customer.cname = info.optString("client_name");
        customer.ctel = info.optString("client_tel");
        customer.csex = info.optString("client_sex");
        customer.caddr = info.optString("client_addr");
        customer.ctime = info.optString("visit_date");
        customer.lctime0 = info.optString("visit_time");
        customer.loupan = info.optString("house");
        customer.gps = info.optString("gps");
        customer.cstatus = info.optString("status");
        return customer;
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
        // True only when csex equals that one-character literal exactly; empty or any other text
        // gives false.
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

    @Override
    public boolean equals(Object other) {
        // TextUtils.equals treats two null cids as equal, so two customers without a cid are
        // equal.
        return other instanceof Customer && TextUtils.equals(cid, ((Customer) other).cid);
    }

    @Override
    public int hashCode() {
        // A null cid hashes to 0, consistent with equals treating all customers without a cid as
        // equal.
        return cid == null ? 0 : cid.hashCode();
    }
}
