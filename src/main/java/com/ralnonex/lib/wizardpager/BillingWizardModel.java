/*
 * Wizard model whose root page list is the billing info page followed by the shipping address
 * page, each titled from a string resource.
 */
package com.ralnonex.lib.wizardpager;

import android.content.Context;

import com.example.android.wizardpager.wizard.model.AbstractWizardModel;
import com.example.android.wizardpager.wizard.model.PageList;
import com.ralnonex.lib.R;

public class BillingWizardModel extends AbstractWizardModel {
    public BillingWizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        return new PageList(
                new BillingInfoPage(mContext, this, mContext.getString(R.string.billing_info)),
                new ShippingAddressPage(mContext, this, mContext.getString(R.string.shipping_address))
                );
    }
}
