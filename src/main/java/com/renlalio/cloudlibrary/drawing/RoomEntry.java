package com.renlalio.cloudlibrary.drawing;

/**
 * Pairs an index with a Wire. The no-argument form has index 0 and a null config.
 */
class RoomEntry {

    int index;
    Wire config;

    RoomEntry() {
        this.index = 0;
        this.config = null;
    }

    RoomEntry(int index, Wire config) {
        this.index = index;
        this.config = config;
    }
}
