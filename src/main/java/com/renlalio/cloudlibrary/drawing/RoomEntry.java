package com.renlalio.cloudlibrary.drawing;

/**
 * Pairs an index with an Opening. The no-argument form has index 0 and a null config.
 */
class RoomEntry {

    int index;
    Opening config;

    RoomEntry() {
        this.index = 0;
        this.config = null;
    }

    RoomEntry(int index, Opening config) {
        this.index = index;
        this.config = config;
    }
}
