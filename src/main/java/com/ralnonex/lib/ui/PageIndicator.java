/*
 * Contract for an indicator bound to a ViewPager: as an OnPageChangeListener it receives page
 * events, and implementations can be bound with or without a start position, moved to an item,
 * given another listener and told that the data changed.
 */
package com.ralnonex.lib.ui;

import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;

public interface PageIndicator extends OnPageChangeListener
{
    
    void setViewPager(ViewPager view);
    
    void setViewPager(ViewPager view, int initialPosition);
    
    void setCurrentItem(int item);
    
    void setOnPageChangeListener(OnPageChangeListener listener);
    
    void notifyDataSetChanged();
}
