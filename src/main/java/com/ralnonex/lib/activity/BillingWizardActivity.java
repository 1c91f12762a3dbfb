package com.ralnonex.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.bellelin.ClutchAB;
import com.elnerio.android.lib.CheckoutActivity;
import com.example.android.wizardpager.wizard.model.Page;
import com.example.android.wizardpager.wizard.model.ReviewItem;
import com.ralnonex.lib.R;
import com.ralnonex.lib.wizardpager.BillingInfoPage;
import com.ralnonex.lib.wizardpager.BillingWizardModel;
import com.ralnonex.lib.wizardpager.ShippingAddressPage;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The billing details as a wizard (layout activity_main): the pages of BillingWizardModel in a
 * pager, then a review of what was entered; prev and next move between them, and next on the
 * review hands the order to CheckoutActivity as BillingInfoActivity does.
 */
public class BillingWizardActivity extends FragmentActivity {
	private static final String TAG = BillingWizardActivity.class.getSimpleName();
	private static final int CHECKOUT_REQUEST = 1;
	private static final String ARG_KEY = "key";

	private BillingWizardModel model;
	private ViewPager pager;
	private Button nextButton, prevButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		model = new BillingWizardModel(this);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return position < model.getPages().size() ? model.getPages().get(position).createFragment()
						: new ReviewFragment();
			}

			@Override
			public int getCount() {
				return model.getPages().size() + 1;
			}

			@Override
			public int getItemPosition(Object object) {
				// the review is rebuilt whenever it is shown
				return object instanceof ReviewFragment ? POSITION_NONE : POSITION_UNCHANGED;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButtons();
			}
		});

		nextButton = (Button) findViewById(R.id.next_button);
		prevButton = (Button) findViewById(R.id.prev_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = pager.getCurrentItem();
				if (position == model.getPages().size()) {
					checkout();
				} else if (!model.getPages().get(position).isCompleted()) {
					Toast.makeText(BillingWizardActivity.this, R.string.pls_fill_all_fields, Toast.LENGTH_LONG).show();
				} else {
					if (position + 1 == model.getPages().size())
						pager.getAdapter().notifyDataSetChanged();
					pager.setCurrentItem(position + 1);
				}
			}
		});
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		updateButtons();
	}

	@Override
	protected void onStart() {
		super.onStart();
		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logBillingActivityLaunched("wizard");
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
	}

	private void updateButtons() {
		int position = pager.getCurrentItem();
		nextButton.setText(position == model.getPages().size() ? R.string.finish
				: position + 1 == model.getPages().size() ? R.string.review : R.string.next);
		prevButton.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
	}

	/** A page's fragment, told its page's key. */
	public static Fragment withKey(Fragment fragment, String key) {
		Bundle args = new Bundle();
		args.putString(ARG_KEY, key);
		fragment.setArguments(args);
		return fragment;
	}

	/** The page of a fragment made by withKey. */
	public Page getPage(Fragment fragment) {
		String key = fragment.getArguments().getString(ARG_KEY);
		for (Page page : model.getPages())
			if (page.getKey().equals(key))
				return page;
		return null;
	}

	private void checkout() {
		Bundle billing = model.getPages().get(0).getData();
		Bundle shipping = model.getPages().get(1).getData();
		String[] countries = getResources().getStringArray(R.array.country_array);
		String state = shipping.getString(ShippingAddressPage.STATE_DATA_KEY);

		Intent intent = new Intent(this, CheckoutActivity.class);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_APP_KEY", getString(R.string.zooz_key));
		intent.putExtra("com.elnerio.android.lib.ZOOZ_AMOUNT",
				(billing.getInt(BillingInfoPage.QUANTITY_DATA_KEY) + 1) * 19.99);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE", "USD");
		intent.putExtra("com.elnerio.android.lib.ZOOZ_IS_SANDBOX", false);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_FIRST_NAME", billing.getString(BillingInfoPage.FIRST_NAME_DATA_KEY));
		intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_LAST_NAME", billing.getString(BillingInfoPage.LAST_NAME_DATA_KEY));
		intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_EMAIL", billing.getString(BillingInfoPage.EMAIL_DATA_KEY));
		intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STREET", shipping.getString(ShippingAddressPage.ADDRESS_DATA_KEY));
		intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_CITY", shipping.getString(ShippingAddressPage.CITY_DATA_KEY));
		if (state != null && state.trim().length() > 0)
			intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STATE", state);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_COUNTRY", countries[shipping.getInt(ShippingAddressPage.COUNTRY_DATA_KEY)]);
		intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_ZIP_CODE", shipping.getString(ShippingAddressPage.ZIP_CODE_DATA_KEY));
		startActivityForResult(intent, CHECKOUT_REQUEST);

		RalnonexFlurry.logZoozActivityLaunched("wizard");
		try {
			ClutchAB.goalReached("layouttestbilling");
		} catch (Exception e) {
			Log.d(TAG, "Exception in Goal Reached");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CHECKOUT_REQUEST)
			return;
		if (resultCode == Activity.RESULT_OK) {
			Log.i(TAG, "paid, transaction " + data.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_ID"));
			RalnonexFlurry.logPostPaymentEvent("Payment Successful");
			finish();
		} else if (resultCode == Activity.RESULT_CANCELED) {
			RalnonexFlurry.logPostPaymentEvent("Payment failed");
		}
	}

	/** Keeps an EditText and a text of the page's data the same; the data starts from initial. */
	public static void bindText(final Page page, View root, int id, final String key, String initial) {
		EditText edit = (EditText) root.findViewById(id);
		if (page.getData().getString(key) == null && initial != null)
			page.getData().putString(key, initial);
		edit.setText(page.getData().getString(key));
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				page.getData().putString(key, s.toString());
				page.notifyDataChanged();
			}
		});
	}

	/** Keeps a Spinner of an array's entries and an index of the page's data the same. */
	public static void bindSpinner(final Page page, View root, int id, final String key, int arrayId, String initial) {
		Spinner spinner = (Spinner) root.findViewById(id);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(root.getContext(), arrayId,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (!page.getData().containsKey(key))
			page.getData().putInt(key, initial == null ? 0 : Math.max(adapter.getPosition(initial), 0));
		spinner.setSelection(page.getData().getInt(key));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
				page.getData().putInt(key, position);
				page.notifyDataChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** What was entered on every page, in the pages' order. */
	public static class ReviewFragment extends ListFragment {
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			ArrayList<ReviewItem> items = new ArrayList<ReviewItem>();
			for (Page page : ((BillingWizardActivity) getActivity()).model.getPages())
				page.getReviewItems(items);
			Collections.sort(items, new Comparator<ReviewItem>() {
				public int compare(ReviewItem a, ReviewItem b) {
					return a.getWeight() - b.getWeight();
				}
			});
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (ReviewItem item : items) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("title", item.getTitle());
				row.put("value", item.getDisplayValue());
				rows.add(row);
			}
			setListAdapter(new SimpleAdapter(getActivity(), rows, R.layout.list_item_review,
					new String[] { "title", "value" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}
}
