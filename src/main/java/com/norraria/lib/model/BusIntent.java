/*
 * A lightweight Intent-like message carrying an action string and a Bundle of extras, read and
 * written through typed wrappers. It can be built from an action, from another BusIntent, or from
 * an Android Intent. The copy constructor shares the source's Bundle, while getExtras hands out a
 * separate Bundle.
 */
package com.norraria.lib.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

public class BusIntent {

    /**
     * Stays the empty Bundle when the Intent constructor is given an intent without extras.
     */
    private Bundle mExtraBundle = new Bundle();
    private String mAction;

    public BusIntent(String action) {
        this.mAction = action;
    }

    /**
     * The Bundle reference is shared, not copied, so an extra put on either object is seen by the
     * other.
     */
    public BusIntent(BusIntent intent) {
        this.mAction = intent.mAction;
        this.mExtraBundle = intent.mExtraBundle;
    }

    /**
     * A null intent leaves the action null and keeps the empty Bundle. An intent without extras
     * also keeps the empty Bundle, since its getExtras() returns null.
     */
    public BusIntent(Intent intent) {
        if (intent != null) {
            this.mAction = intent.getAction();
            if (intent.getExtras() != null)
                this.mExtraBundle = intent.getExtras();
        }
    }


    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public void putExtra(String key, String data) {
        mExtraBundle.putString(key, data);
    }

    public void putExtra(String key, int data) {
        mExtraBundle.putInt(key, data);
    }

    public void putExtra(String key, boolean data) {
        mExtraBundle.putBoolean(key, data);
    }

    public void putExtra(String key, Parcelable data) {
        mExtraBundle.putParcelable(key, data);
    }

    public String getStringExtra(String key) {
        return mExtraBundle.getString(key);
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public int getIntExtra(String key, int defaultValue) {
        return mExtraBundle.getInt(key, defaultValue);
    }

    /**
     * Returns defaultValue when the key is absent.
     */
    public boolean getBooleanExtra(String key, boolean defaultValue) {
        return mExtraBundle.getBoolean(key, defaultValue);
    }

    public <T extends Parcelable> T getParcelableExtra(String key) {
        return mExtraBundle == null ? null : mExtraBundle.<T>getParcelable(key);
    }

    public <T extends Parcelable> ArrayList<T> getParcelableArrayListExtra(String key) {
        return mExtraBundle == null ? null : mExtraBundle.<T>getParcelableArrayList(key);
    }

    /**
     * Returns a new Bundle holding the same entries, so adding or removing keys in the result
     * leaves this message's extras unchanged.
     */
    public Bundle getExtras() {
        return mExtraBundle == null ? null : new Bundle(mExtraBundle);
    }

    @Override
    public String toString() {
        return "BusIntent{" +
                "mExtraBundle=" + mExtraBundle +
                ", mAction='" + mAction + '\'' +
                '}';
    }
}
