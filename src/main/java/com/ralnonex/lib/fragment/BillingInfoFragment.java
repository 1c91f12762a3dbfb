package com.ralnonex.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.wizardpager.wizard.model.Page;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.activity.BillingWizardActivity;
import com.ralnonex.lib.wizardpager.BillingInfoPage;

/**
 * The billing wizard's first page (fragment_page_billing_info): name, email and quantity, the
 * name and email prefilled from the user's account.
 */
public class BillingInfoFragment extends Fragment {

	public static Fragment create(String key) {
		return BillingWizardActivity.withKey(new BillingInfoFragment(), key);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_page_billing_info, container, false);
		Page page = ((BillingWizardActivity) getActivity()).getPage(this);
		RalnonexApplication app = (RalnonexApplication) getActivity().getApplication();
		((TextView) view.findViewById(R.id.title)).setText(page.getKey());
		BillingWizardActivity.bindText(page, view, R.id.first_name, BillingInfoPage.FIRST_NAME_DATA_KEY, app.getUserFirstName());
		BillingWizardActivity.bindText(page, view, R.id.last_name, BillingInfoPage.LAST_NAME_DATA_KEY, app.getUserLastName());
		BillingWizardActivity.bindText(page, view, R.id.email, BillingInfoPage.EMAIL_DATA_KEY, app.getUserEmail());
		BillingWizardActivity.bindSpinner(page, view, R.id.quantity_spinner, BillingInfoPage.QUANTITY_DATA_KEY,
				R.array.quantity_array, null);
		return view;
	}
}
