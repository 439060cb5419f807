/*
 * Mutable section and row pair that only code in this package can construct.
 */
package com.norraria.lib.view;

public class ListPosition {
    public static final int HEADER_INDEX = -1;
    public int section;
    public int row;

    ListPosition(int section, int row) {
        this.section = section;
        this.row = row;
    }
}
