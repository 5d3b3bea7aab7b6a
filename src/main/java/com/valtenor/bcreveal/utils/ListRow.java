/*
 * Holds one row of a sectioned list, which is either a section header with a label or an item
 * carrying a value of type T.
 */
package com.valtenor.bcreveal.utils;

public class ListRow<T> {
    private ListRowType type;
    private T value;
    private String label;

    public T getValue() {
        return this.value;
    }

    public String getLabel() {
        return this.label;
    }

    public ListRowType getType() { return this.type; }

    public enum ListRowType {
        TYPE_ITEM,
        TYPE_SECTION
    }

    /**
     * Builds a header row; its value stays null.
     */
    public ListRow(ListRowType type, String label) {
        this.type = type;
        this.label = label;
    }

    /**
     * Builds an item row; its label stays null, so getLabel returns null.
     */
    public ListRow(ListRowType type, T value)  {
        this.type = type;
        this.value = value;
    }
}
