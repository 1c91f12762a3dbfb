/*
 * Shows a retro phone product page whose button leads to a billing screen, and runs two A/B tests
 * on it. On create, testStrings lets the "retrostringstest" test change the buy and shipping
 * labels and log which variant was shown. On click, the handler builds a default billing intent,
 * lets the "layouttestbilling" test replace it, starts the result and then reports the goal. Any
 * exception from an A/B call is logged and ignored, so the page goes on with the intent or labels
 * already set.
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bellelin.ClutchAB;
import com.bellelin.ClutchABTest;
import com.ralnonex.lib.activity.BillingWizardActivity;
import com.ralnonex.lib.utils.RalnonexFlurry;

public class RetroPhoneProductActivity extends Activity {

	private View buyNow;
	private Intent intent;

	private TextView buy;
	private TextView shipping;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.retro_phone_display_layout);

		// The view may be missing from the layout, so the click handler is only attached when it
		// was found.
		buyNow = (View) findViewById(R.id.enter_billing_page);

		testStrings();

		if (buyNow != null) {
			buyNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The intent is a field rather than a local because the anonymous test
					// callbacks below must reassign it; this BillingInfoActivity intent is what
					// starts if the test picks neither variant or throws first.
					intent = new Intent(RetroPhoneProductActivity.this,
							BillingInfoActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					try {
						ClutchAB.test("layouttestbilling", new ClutchABTest() {
							public void A() {
								intent = new Intent(
										RetroPhoneProductActivity.this,
										BillingInfoPersonalDetActivity.class);
							}

							public void B() {
								intent = new Intent(
										RetroPhoneProductActivity.this,
										BillingWizardActivity.class);
							}
						});
					} catch (Exception e) {
						Log.d("In Retro Product", "Exception in A/B test");
					}
					startActivity(intent);
					// The goal is reported under "retrostringstest", so a purchase attempt counts
					// toward the label test, not the layout test.
					logGoalReached();
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		RalnonexFlurry.onStartSession(this);
		RalnonexFlurry.logRetroPhoneProductActivityEvent("entered");
	}

	@Override
	protected void onStop() {
		super.onStop();
		RalnonexFlurry.onEndSession(this);
	}

	/**
	 * Variant A changes only the buy text, B only the shipping text size, and C does both; each
	 * one logs its own label pair.
	 */
	protected void testStrings() {
		buy = (TextView) findViewById(R.id.txt_buy_now);
		shipping = (TextView) findViewById(R.id.txt_free_shipping);

		try {
			ClutchAB.test("retrostringstest", new ClutchABTest() {
				public void A() {
					buy.setText(R.string.purchase_now);
					RalnonexFlurry.logRetroPhoneProductActivityEvent(
							"buy_now_button_pressed", "purchasenow", "small");
				}
				
				public void B() {
					shipping.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.ralnonex_retro_purchase));
					RalnonexFlurry.logRetroPhoneProductActivityEvent(
							"buy_now_button_pressed", "buynow", "large");
				}
				
				public void C() {
					buy.setText(R.string.purchase_now);
					RalnonexFlurry.logRetroPhoneProductActivityEvent(
							"buy_now_button_pressed", "purchasenow", "large");
					shipping.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources().getDimension(R.dimen.ralnonex_retro_purchase));
				}
			});
		} catch(Exception e) {
			Log.d("In Retro Product", "Exception in A/B test");
		}
	}

	protected void logGoalReached() {
		try {
			ClutchAB.goalReached("retrostringstest");
		} catch (Exception e) {
			Log.d("In Retro Product", "Exception in logging Goal Reached");
		}
	}
}
