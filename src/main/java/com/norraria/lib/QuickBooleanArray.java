package com.norraria.lib;

import android.util.SparseBooleanArray;

import com.norraria.util.ALog;

import java.util.ArrayList;

public class QuickBooleanArray extends SparseBooleanArray
{
    public QuickBooleanArray()
    {
        super();
    }

    public QuickBooleanArray(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Gives the keys whose value is true, in ascending key order.
     */
    public ArrayList<Integer> getSelection()
        {
        ArrayList<Integer> selection = new ArrayList<>();

        for(int i = 0; i < this.size(); i++)
        {
            if(this.valueAt(i))
                selection.add(this.keyAt(i));
        }
    
        return selection;
    }

    /**
     * Counts true values over the stored entries, logging the first ten.
     */
    public int getSelectionCount()
    {
        int counter = 0;

    for(int i = 0; i < this.size(); i++)
    {
        if(i < 10) {
            ALog.out(this.keyAt(i)+" : "+this.valueAt(i));
        }
        if(this.valueAt(i))
            counter++;
    }
    return counter;
}
}
