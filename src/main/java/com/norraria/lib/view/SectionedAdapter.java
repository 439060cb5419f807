/*
 * Flattens sections and their rows into the single index range a list adapter exposes, optionally
 * putting a header item before each section's rows. getCount sizes that range, and
 * getListPositionForIndex turns a flat index back into a section and row. getItemViewType and
 * getView both use that mapping to choose header or row rendering.
 */
package com.norraria.lib.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedAdapter extends BaseAdapter {

    private static final int SECTION_VIEW_TYPE = 0;
    private static final int ROW_VIEW_TYPE = 1;

    public abstract int getNumberOfSections();

    public abstract int getRowCountForSection(int section);

    public abstract View getSectionView(
            int section, View convertView,
            ViewGroup parent,
            boolean selected);

    public abstract View getRowView(
            ListPosition listPosition,
            View convertView,
            ViewGroup parent,
            boolean selected);

    public abstract boolean itemSelectedAtPosition(int position);

    public abstract boolean showHeaders();

    /**
     * Final so the count always agrees with the mapping below; e.g. sections of 2 and 3 rows give
     * 5 items, or 7 with headers.
     */
    @Override
    public final int getCount() {
        int result = 0;
        for (int i = 0; i < getNumberOfSections(); ++i) {
            int rowCount = getRowCountForSection(i);
            result += rowCount;
            if (showHeaders()) {
                result++;
            }
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Headers map to row -1. With rows 2 and 3 plus headers: index 0 → (0,-1), 2 → (0,1), 3 →
     * (1,-1), 4 → (1,0). Past the end gives (-1,-1), which getItemViewType counts as a header.
     */
    public final ListPosition getListPositionForIndex(int index) {
        int offset = 0;
        for (int i = 0; i < getNumberOfSections(); ++i) {
            // showHeaders is asked once per section here and in getCount, so it must answer the
            // same way throughout a pass or the count and the mapping will disagree.
            if (showHeaders()) {
                if (index == offset) {
                    // this is the section header
                    return new ListPosition(i, ListPosition.HEADER_INDEX);
                } else {
                    offset++;
                }
            }

            int rowCount = getRowCountForSection(i);
            // Without headers the index maps straight through, e.g. with rows 2 and 3, index 3
            // becomes section 1, row 1.
            if (offset + rowCount > index) {
                return new ListPosition(i, index - offset);
            }
            offset += rowCount;
        }

        return new ListPosition(-1, -1);
    }

    @Override
    public int getViewTypeCount() {
        // The two types match the header and row constants, so a recycled convertView handed to
        // getSectionView or getRowView came from an item of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        ListPosition listPosition = getListPositionForIndex(position);
        if (listPosition.row == ListPosition.HEADER_INDEX) {
            return SECTION_VIEW_TYPE;
        } else {
            return ROW_VIEW_TYPE;
        }
    }

    @Override
    public View getView(
            int position, View convertView, ViewGroup parent) {
        ListPosition listPosition = getListPositionForIndex(position);
        if (listPosition.row == ListPosition.HEADER_INDEX) {
            return getSectionView(listPosition.section, convertView, parent, itemSelectedAtPosition(position));
        } else {
            return getRowView(listPosition, convertView, parent, itemSelectedAtPosition(position));
        }
    }

}
