package com.ralnonex.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.wizardpager.wizard.model.Page;
import com.ralnonex.lib.R;
import com.ralnonex.lib.activity.BillingWizardActivity;
import com.ralnonex.lib.wizardpager.ShippingAddressPage;

/**
 * The billing wizard's second page (fragment_page_shipping_address): street address, city,
 * country (USA at first), state and zip code.
 */
public class ShippingAddressFragment extends Fragment {

	public static Fragment create(String key) {
		return BillingWizardActivity.withKey(new ShippingAddressFragment(), key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_shipping_address, container, false);
		Page page = ((BillingWizardActivity) getActivity()).getPage(this);
		((TextView) view.findViewById(R.id.title)).setText(page.getKey());
		BillingWizardActivity.bindText(page, view, R.id.address, ShippingAddressPage.ADDRESS_DATA_KEY, null);
		BillingWizardActivity.bindText(page, view, R.id.city, ShippingAddressPage.CITY_DATA_KEY, null);
		BillingWizardActivity.bindSpinner(page, view, R.id.country, ShippingAddressPage.COUNTRY_DATA_KEY,
				R.array.country_array, "USA");
		BillingWizardActivity.bindText(page, view, R.id.state, ShippingAddressPage.STATE_DATA_KEY, null);
		BillingWizardActivity.bindText(page, view, R.id.zip_code, ShippingAddressPage.ZIP_CODE_DATA_KEY, null);
		return view;
	}
}
