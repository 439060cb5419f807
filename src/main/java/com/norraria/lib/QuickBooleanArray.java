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

    public QuickBooleanArray(int i)
    {
        super(i);
    }

    /**
     * Checks keys 0 through size()-1 with get(key), which returns false for keys not present.
     */
    public ArrayList<Integer> getSelection()
        {
        ArrayList<Integer> selection = new ArrayList<>();

        for(int i = 0; i < this.size(); i++)
        {
            if(this.get(i))
                selection.add(i);
        }
    
        return selection;
    }

    /**
     * Counts true values over the same key range, logging the first ten.
     */
    public int getSelectionCount()
    {
        int counter = 0;

    for(int i = 0; i < this.size(); i++)
    {
        if(i < 10) {
            ALog.out(i+" : "+this.get(i));
        }
        if(this.get(i))
            counter++;
    }
    return counter;
}
}
