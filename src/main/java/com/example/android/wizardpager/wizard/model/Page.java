package com.example.android.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

/**
 * One step of a wizard: its title is its key, and its input is kept in mData.
 */
public abstract class Page {
    protected Context mContext;
    protected ModelCallbacks mCallbacks;
    protected Bundle mData = new Bundle();
    protected String mTitle;

    protected Page(Context context, ModelCallbacks callbacks, String title) {
        mContext = context;
        mCallbacks = callbacks;
        mTitle = title;
    }

    public String getKey() {
        return mTitle;
    }

    public Bundle getData() {
        return mData;
    }

    public void notifyDataChanged() {
        mCallbacks.onPageDataChanged(this);
    }

    public abstract Fragment createFragment();

    public abstract void getReviewItems(ArrayList<ReviewItem> dest);

    public boolean isCompleted() {
        return true;
    }
}
