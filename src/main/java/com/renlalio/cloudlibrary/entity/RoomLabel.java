/*
 * Collects a room's tags parsed from its tag XML. Base tags accumulate in a list that callers
 * fetch and fill; the other four values are single strings set one by one.
 */
package com.renlalio.cloudlibrary.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A room's tags from its tag XML: the base tags (several), price, style, material and a comment.
 */
public class RoomLabel {

    /**
     * Final and created eagerly, so callers add base tags straight into the returned list; no
     * setter replaces it.
     */
    private final List<String> tag_r = new ArrayList<String>();
    private String tag_p;
    private String tag_s;
    private String tag_m;
    private String tag_comment;

    public List<String> getTag_r() {
        return tag_r;
    }

    public void setTag_p(String tag_p) {
        this.tag_p = tag_p;
    }

    public void setTag_s(String tag_s) {
        this.tag_s = tag_s;
    }

    public void setTag_m(String tag_m) {
        this.tag_m = tag_m;
    }

    public void setTag_comment(String tag_comment) {
        this.tag_comment = tag_comment;
    }
}
