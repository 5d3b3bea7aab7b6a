package com.valtenor.bcreveal;

import com.valtenor.sdk.BCBeacon;

/**
 * A row of a beacon list: type 0 holds a beacon, type 1 is a section header with a label.
 * colorIndex picks the section's colour and extra is the row's position in the whole list.
 */
public class SnifferItem {

    /**
     * 0 marks a beacon row and 1 a header. The adapter pins type 1 and binds beacon for the rest.
     */
    public int type;

    public BCBeacon beacon;

    public String label;

    public int colorIndex;

    public int extra;

    /**
     * For headers, where beacon stays null.
     */
    public SnifferItem(int type, String label) {
        this.type = type;
        this.label = label;
    }

    /**
     * For beacon rows, where label stays null.
     */
    public SnifferItem(int type, BCBeacon beacon) {
        this.type = type;
        this.beacon = beacon;
    }
}
