package com.renlalio.cloudlibrary.drawing;

/**
 * Pairs an index with a Wire. The no-argument form has index 0 and a null opening.
 */
class RoomEntry {

    int index;
    Wire opening;

    RoomEntry() {
        this.index = 0;
        this.opening = null;
    }

    RoomEntry(int index, Wire opening) {
        this.index = index;
        this.opening = opening;
    }
}
