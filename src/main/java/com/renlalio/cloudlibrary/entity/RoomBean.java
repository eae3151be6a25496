/*
 * Serializable model of one room. It holds identity, naming and type fields, the list of the
 * room's files, and a private sync status in which only "2" marks the room deleted.
 */
package com.renlalio.cloudlibrary.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One room of a customer's house with its files. room_status: "0" changed, "1" synced,
 * "2" deleted.
 */
public class RoomBean implements Serializable {

    private static final long serialVersionUID = 1L;

    public String room_id;
    public String room_name;
    public String room_type;
    public String room_style;
    public String created_by;
    public String update_time;
    /**
     * Starts as an empty list, so a freshly built room has no files rather than null, whichever
     * constructor was used.
     */
    public List<RoomResourceBean> resource = new ArrayList<RoomResourceBean>();
    /**
     * Private, unlike the other fields, and left null by both constructors; isDelete treats null
     * as not deleted.
     */
    private String room_status;

    public RoomBean() {
    }

    /** A new room: style is the room type's name, typeCode its code (room_id array). */
    public RoomBean(String id, String name, String style, String typeCode) {
        this.room_id = id;
        this.room_name = name;
        this.room_style = style;
        this.room_type = typeCode;
    }

    public String getRoom_id() {
        return room_id;
    }

    public String getRoom_type() {
        return room_type;
    }

    public List<RoomResourceBean> getResource() {
        return resource;
    }

    public String getRoom_status() {
        return room_status;
    }

    public void setRoom_status(String room_status) {
        this.room_status = room_status;
    }

    public boolean isDelete() {
        return "2".equals(room_status);
    }
}
