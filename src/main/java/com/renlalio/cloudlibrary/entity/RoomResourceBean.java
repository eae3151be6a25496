/*
 * Serializable model of one file of a room, with plain accessors and three checks: whether the
 * file is deleted, whether it is uploaded, and whether a given path names this file.
 */
package com.renlalio.cloudlibrary.entity;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One file of a room. type: "1" drawing (.xtd), "4" picture. status: "0" and "3" not yet
 * uploaded, "4" and "5" uploaded, "2" deleted. path is stored relative to the customer's folder
 * ("/room_id/file") or absolute.
 */
public class RoomResourceBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String md5;
    private String update_time;
    private String status;
    private String path;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDelete() {
        return "2".equals(status);
    }

    /**
     * Status "0", "3" and null all count as not uploaded, which is what the one-key upload scan
     * picks, unless the file is also deleted.
     */
    public boolean isUploaded() {
        return "4".equals(status) || "5".equals(status);
    }

    /** Whether other names the same file: equal, or one path ends with the other (relative form). */
    public boolean isEquals(String other) {
        // Returns false when either side is empty or null. This also stops endsWith("") from
        // matching every path.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(other)) {
            return false;
        }
        // Tests the suffix in both directions, so a relative "/r1/a.jpg" matches an absolute
        // "/x/c1/r1/a.jpg" whichever side holds which.
        return other.endsWith(path) || path.endsWith(other);
    }
}
