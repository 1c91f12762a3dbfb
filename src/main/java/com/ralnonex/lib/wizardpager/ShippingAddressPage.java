/*
 * Wizard page for the shipping address. It keeps address, city, state, zip code and a country
 * index in its data bundle, builds its fragment from the page key, and lists the values as review
 * items numbered 4–8 after the billing page.
 */
package com.ralnonex.lib.wizardpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.android.wizardpager.wizard.model.ModelCallbacks;
import com.example.android.wizardpager.wizard.model.Page;
import com.example.android.wizardpager.wizard.model.ReviewItem;
import com.ralnonex.lib.R;
import com.ralnonex.lib.fragment.ShippingAddressFragment;

import java.util.ArrayList;

public class ShippingAddressPage extends Page {
    public static final String ADDRESS_DATA_KEY = "address";

    public static final String CITY_DATA_KEY = "city";

    public static final String COUNTRY_DATA_KEY = "country";
    
    public static final String STATE_DATA_KEY = "state";
    
    public static final String ZIP_CODE_DATA_KEY = "zip_code";

    public ShippingAddressPage(Context context, ModelCallbacks callbacks, String title) {
        super(context, callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return ShippingAddressFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        dest.add(new ReviewItem(mContext.getString(R.string.address), mData.getString(ADDRESS_DATA_KEY), getKey(), 4));
        dest.add(new ReviewItem(mContext.getString(R.string.city), mData.getString(CITY_DATA_KEY), getKey(), 5));
        // The country is stored as an int index into country_array. A missing key reads as 0, the
        // first country, and an index past the array throws ArrayIndexOutOfBoundsException.
        String[] countries = mContext.getResources().getStringArray(R.array.country_array);
        dest.add(new ReviewItem(mContext.getString(R.string.country), countries[mData.getInt(COUNTRY_DATA_KEY)], getKey(), 6));
        dest.add(new ReviewItem(mContext.getString(R.string.state_or_province), mData.getString(STATE_DATA_KEY), getKey(), 7));
        dest.add(new ReviewItem(mContext.getString(R.string.zip_code), mData.getString(ZIP_CODE_DATA_KEY), getKey(), 8));
    }

    /**
     * All five fields must be filled in (the country is an index into country_array) before the
     * page counts as completed.
     */
    @Override
    public boolean isCompleted() {
        return (!TextUtils.isEmpty(mData.getString(ADDRESS_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(CITY_DATA_KEY))
                && mData.containsKey(COUNTRY_DATA_KEY)
                && !TextUtils.isEmpty(mData.getString(STATE_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(ZIP_CODE_DATA_KEY)));
    }
}
