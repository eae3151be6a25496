/*
 * Holds one customer's parsed room list: the header values read from the list file and the rooms
 * in stored order. The measure report is the only field with both a getter and a setter.
 */
package com.renlalio.cloudlibrary.entity;

import java.util.List;

/**
 * A customer's room list, as stored in &lt;cid&gt;.roomlist.xml.
 */
public class HouseBean {

    public String customer_id;
    public String version;
    public String create_time;
    public String measureReport;
    public List<RoomBean> roomList;

    public List<RoomBean> getRoomList() {
        return roomList;
    }

    public String getMeasureReport() {
        return measureReport;
    }

    public void setMeasureReport(String measureReport) {
        this.measureReport = measureReport;
    }
}
