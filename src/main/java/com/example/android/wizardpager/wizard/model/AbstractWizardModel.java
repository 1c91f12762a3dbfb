package com.example.android.wizardpager.wizard.model;

import android.content.Context;

/**
 * A wizard's pages, built by the subclass's onNewRootPageList.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
    protected Context mContext;
    protected PageList mRootPageList;

    public AbstractWizardModel(Context context) {
        mContext = context;
        mRootPageList = onNewRootPageList();
    }

    protected abstract PageList onNewRootPageList();

    public PageList getPages() {
        return mRootPageList;
    }

    public void onPageDataChanged(Page page) {
    }

    public void onPageTreeChanged() {
    }
}
