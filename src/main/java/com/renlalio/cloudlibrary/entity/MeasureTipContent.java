/*
 * Immutable holder for one measuring tip. The constructor sets all four final fields once, and
 * nothing shown changes them afterwards.
 */
package com.renlalio.cloudlibrary.entity;

/**
 * One measuring tip from the server: its catalog name and the page it links to.
 */
public class MeasureTipContent {

    private final int id;
    private final String catalog;
    private final String url;
    private final int status;

    public MeasureTipContent(int id, String catalog, String url, int status) {
        this.id = id;
        this.catalog = catalog;
        this.url = url;
        this.status = status;
    }
}
