/*
 * Wizard page for billing details: it keeps first name, last name, email and a quantity in its
 * data bundle under the key constants below. It builds its editing fragment from the page key,
 * lists the values for the review step, and counts as completed once the three text fields are
 * non-empty.
 */
package com.ralnonex.lib.wizardpager;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.example.android.wizardpager.wizard.model.ModelCallbacks;
import com.example.android.wizardpager.wizard.model.Page;
import com.example.android.wizardpager.wizard.model.ReviewItem;
import com.ralnonex.lib.R;
import com.ralnonex.lib.fragment.BillingInfoFragment;

import java.util.ArrayList;

public class BillingInfoPage extends Page {
    public static final String FIRST_NAME_DATA_KEY = "first_name";

    public static final String LAST_NAME_DATA_KEY = "last_name";

    public static final String EMAIL_DATA_KEY = "email";
    
    public static final String QUANTITY_DATA_KEY = "quantity";

    public BillingInfoPage(Context context, ModelCallbacks callbacks, String title) {
        super(context, callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return BillingInfoFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // The stored quantity is zero-based: the total is 19.99 times (quantity + 1), so 0 means
        // one unit. A missing key also reads as 0, because Bundle.getInt defaults to 0. The label
        // is the total string cut at its first colon.
        dest.add(new ReviewItem(mContext.getString(R.string.total).split(":")[0], "$" + 19.99f * (mData.getInt(QUANTITY_DATA_KEY) + 1)
                + " USD", getKey(), 0));
        // The numbers 0–3 passed here run on as 4–8 on the shipping page.
        dest.add(new ReviewItem(mContext.getString(R.string.first_name), mData.getString(FIRST_NAME_DATA_KEY), getKey(), 1));
        dest.add(new ReviewItem(mContext.getString(R.string.last_name), mData.getString(LAST_NAME_DATA_KEY), getKey(), 2));
        dest.add(new ReviewItem(mContext.getString(R.string.hint_email), mData.getString(EMAIL_DATA_KEY), getKey(), 3));
    }


    /**
     * Quantity is not required. A page without it still completes and shows the one-unit total.
     */
    @Override
    public boolean isCompleted() {
        return (!TextUtils.isEmpty(mData.getString(FIRST_NAME_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(LAST_NAME_DATA_KEY))
                && !TextUtils.isEmpty(mData.getString(EMAIL_DATA_KEY)));
    }
}
