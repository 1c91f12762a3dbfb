package com.example.android.wizardpager.wizard.model;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The pages of a wizard, in order.
 */
public class PageList extends ArrayList<Page> {
    public PageList(Page... pages) {
        super(Arrays.asList(pages));
    }
}
