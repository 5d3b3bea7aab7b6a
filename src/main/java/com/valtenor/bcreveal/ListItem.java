package com.valtenor.bcreveal;

/**
 * A row of a sectioned list: type 0 holds a value, type 1 is a section header with a label.
 * colorIndex picks the section's colour and extra is the row's position in the whole list.
 */
public class ListItem<T> {

    /**
     * 0 marks a value row and 1 a header. label, colorIndex and extra are left for the caller to
     * set.
     */
    public int type;

    public T value;

    public String label;

    public int colorIndex;

    public int extra;

    public ListItem(int type, T value) {
        this.type = type;
        this.value = value;
    }
}
