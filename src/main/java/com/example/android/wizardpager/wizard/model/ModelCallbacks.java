package com.example.android.wizardpager.wizard.model;

/**
 * What a page tells its wizard model.
 */
public interface ModelCallbacks {
    void onPageDataChanged(Page page);

    void onPageTreeChanged();
}
