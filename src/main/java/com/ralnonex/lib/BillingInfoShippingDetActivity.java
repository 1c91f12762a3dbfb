/*
 * Collects a billing address for a purchase, fills in city and country from the device location,
 * then passes name, email, address and amount to a checkout activity and waits for its result.
 * onCreate reads name, email, price and quantity from the launching intent's extras, sets up both
 * spinners and gets the location service. Each onResume calls fetchLocation, which puts
 * coordinates in the latitude and longitude fields and starts a SetCityAndCountryFields lookup.
 * The quantity spinner keeps quant and the shown total in step, and the country spinner keeps
 * country; the continue button reads both once validation passes.
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bellelin.ClutchAB;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.elnerio.android.lib.CheckoutActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillingInfoShippingDetActivity extends Activity{

	private static final String TAG = BillingInfoShippingDetActivity.class
			.getSimpleName();
	/**
	 * Unit price used for the total shown when the quantity spinner changes.
	 */
	public static final float PRICE = 19.99f;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ZooZ_Activity_ID = 1;
	private View btnContinue;
	private Spinner spinner_secView;
	private TextView priceText;
	private String price = "";
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String street = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String zipCode = "";
	private String quantity = "";
	/**
	 * One-based item count, set from the quantity spinner position plus one.
	 */
	private int quant = 1;

	/**
	 * Coordinates shared by fetchLocation, the location listener and the background lookup, which
	 * reads them in doInBackground.
	 */
	private double latitude;
	private double longitude;
	private double lat;
	private double lng;
	private LocationManager locManager;
	/**
	 * Written by doInBackground and read by onPostExecute; when a lookup throws IOException it is
	 * not reassigned, so the previous lookup's result stays.
	 */
	private ArrayList<Address> addresses;
	private ArrayAdapter<CharSequence> countryAdapter;
	private Spinner countrySpinner;
	private EditText cityEdit;
	private EditText streetEdit;
	private EditText stateEdit;
	private EditText zipCodeEdit;
	
    /**
     * Each new fix overwrites the shared coordinates and starts a fresh address lookup;
     * fetchLocation registers this listener with the network provider.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
		public void onLocationChanged(Location location) {
			
        	if (location != null) {
				
				latitude = location.getLatitude();
				longitude = location.getLongitude();

				new SetCityAndCountryFields()
						.execute();

			}

        }

        @Override
		public void onProviderDisabled(String provider) {

        }

        @Override
		public void onProviderEnabled(String provider) {

        }

        @Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

        }

    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.billing_secondsplit_layout);
		initialize();

	}
	
	//initialize views and data within activity fields
	protected void initialize() {
		
		// Runs first, so the name and email fields are set before any click can use them.
		getPersonalDetails();
		
		cityEdit = ((EditText) findViewById(R.id.billing_city));
		streetEdit = ((EditText) findViewById(R.id.billing_street));
		stateEdit = ((EditText) findViewById(R.id.billing_state));
		zipCodeEdit = ((EditText) findViewById(R.id.billing_zip_code));
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws.
		price = getIntent().getExtras().getString("price");
		priceText = (TextView) findViewById(R.id.total_amount_second);
		priceText.setText(price);
		// Must be read before fillSpinner below, which selects the spinner entry whose text
		// matches this value.
		quantity = getIntent().getExtras().getString("quantity");

		btnContinue = findViewById(R.id.btn_continue);
		btnContinue.setOnClickListener(btnCheckout);

		spinner_secView = (Spinner) findViewById(R.id.quantity_spinner_second);
		fillSpinner(spinner_secView);
		countrySpinner = (Spinner) findViewById(R.id.billing_country);
		fillCountrySpinner(countrySpinner);
		// Set last; onResume runs after onCreate, so fetchLocation can rely on it being assigned.
		locManager = (LocationManager) this
		.getSystemService(Context.LOCATION_SERVICE);
	}

	//***Class that looks up the address of the current coordinates in the background
	public class SetCityAndCountryFields extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// English locale, so country names come back in English and can be matched by exact
			// text against the country spinner's entries.
			Geocoder gCoder = new Geocoder(
					getApplicationContext(), Locale.ENGLISH);
			try {
				// Asks for at most one address for the current coordinates.
				addresses = (ArrayList<Address>) gCoder
						.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		//after the address is loaded - set in the country combo & city field.
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (addresses != null && addresses.size() > 0) {
						
					// Leaves the city alone while the user is typing in it.
					if (!cityEdit.hasFocus()) {
						cityEdit.setText(addresses.get(0).getLocality());
					}
					// If the country name is null this throws, and the catch below swallows it,
					// leaving the spinner unchanged.
					if (!addresses.get(0).getCountryName().equals("")) {
						countrySpinner.setSelection(countryAdapter
								.getPosition(addresses.get(0).getCountryName()));
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	//***OnClick listener - launches the Zooz checkout to take the payment.
	private View.OnClickListener btnCheckout = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			if (validate()) {
				street = streetEdit.getText().toString();
				city = cityEdit.getText().toString();
				state = stateEdit.getText().toString();
				zipCode = zipCodeEdit.getText().toString();

				Intent intent = new Intent(
						BillingInfoShippingDetActivity.this,
						CheckoutActivity.class);

				intent.putExtra("com.elnerio.android.lib.ZOOZ_APP_KEY",
						getString(R.string.zooz_key));
				// Amount is quant times 19.99 as a double; for example, a quantity of 3 gives
				// about 59.97.
				intent.putExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", quant * 19.99);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE",
						"USD");
				intent.putExtra("com.elnerio.android.lib.ZOOZ_IS_SANDBOX", false); 
				intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_FIRST_NAME",
						firstName);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_LAST_NAME",
						lastName);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_EMAIL", email);
				intent.putExtra(
						"com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STREET",
						street);
				intent.putExtra(
						"com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_CITY", city);

				// State is optional and is sent only when it has non-blank text.
				if (state.trim().length() > 0)
					intent.putExtra(
							"com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STATE",
							state);

				// Comes from the country spinner listener, which fires for the default "USA"
				// selection as well as for user choices.
				intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_COUNTRY",
						country);
				intent.putExtra(
						"com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_ZIP_CODE",
						zipCode);

				Log.i(TAG, "start zooz activity");

				RalnonexFlurry
						.logZoozActivityLaunched("split");

				// The outcome arrives in onActivityResult under ZooZ_Activity_ID.
				startActivityForResult(intent, ZooZ_Activity_ID);
				
				// The goal is logged when checkout is launched, before the payment outcome is
				// known.
				logGoalReached();
			}
		}
	};

	//gather and set to be used for checkout first and last name and email.
	protected void getPersonalDetails() {

		firstName = getIntent().getExtras().getString("firstName");
		lastName = getIntent().getExtras().getString("lastName");
		email = getIntent().getExtras().getString("email");
	}

	//Fills the spinner which handles the quantity dropdown
	protected void fillSpinner(Spinner spinner) {

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.quantity_array,
						android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// The listener updates quant and the price text whenever the selection changes, including
		// the initial selection.
		spinner.setOnItemSelectedListener(new SpinnerActivity());
		spinner.setSelection(adapter.getPosition(quantity));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from checkout also starts a new location lookup.
		fetchLocation();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		RalnonexFlurry.logEvent("billing_info_splitstyle_shippingdetails_entered");
	}

	//get location to fill country and city by
	protected void fetchLocation() {
		Location loc = null;
		// Tries each provider in turn; every provider with a cached fix overwrites the coordinates
		// and starts its own lookup, so whichever lookup finishes last sets the fields.
		List<String> matchingProviders = locManager.getAllProviders();
		for (String provider : matchingProviders) {

			loc = locManager.getLastKnownLocation(provider);

			if (loc != null) {

				float accuracy = loc.getAccuracy();
				long timeLastFix = loc.getTime();
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				Date now = new Date();

				// A fix counts as stale if its accuracy radius is over 5000 m or it is older than
				// 2 h (7,200,000 ms). The cached fix is still used, and network updates (every
				// 1000 ms or 1000 m) are requested to refresh it.
				if (accuracy > 5000
						|| (now.getTime() - timeLastFix) > 2 * 60 * 60 * 1000) {

					locManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 1000, 1000,
							locationListener);
				}
				Log.d("Billinglocation",
						"latitude" + latitude + " " + longitude);
				new SetCityAndCountryFields().execute();

			}

		}
		// loc holds only the last provider's result, so this branch runs whenever the last
		// provider had no cached fix.
		if(loc==null){
			
			// Asks for network fixes at most every 10000 ms or 1000 m; each fix goes through
			// locationListener.
			locManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 10000, 1000,
					locationListener);
		}

	}

	//Fill the spinner with the coutry names.
	protected void fillCountrySpinner(Spinner spinner) {

		countryAdapter = ArrayAdapter.createFromResource(this,
				R.array.country_array, android.R.layout.simple_spinner_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(new SpinnerActivityCountry());
		// Defaults to "USA" until geocoding or the user picks another country.
		countrySpinner.setSelection(countryAdapter.getPosition("USA"));
	}

	protected void logGoalReached() {
		// Any failure from the goal call is caught and logged, so the checkout launch is not
		// affected.
		try {
			ClutchAB.goalReached("layouttestbilling");
		} catch (Exception e) {
			Log.d(TAG, "Exception in goal reached");
		}
	}

	public class SpinnerActivity extends Activity implements
			AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			//updates the price when selecting different quantities
			quant = pos + 1;
			priceText.setText((quant * PRICE) + " USD");
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	public class SpinnerActivityCountry implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// Stores the chosen entry's text; it is sent as the billing country.
			country = (String) countryAdapter.getItem(pos);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	//validate inputs from text fields
	protected boolean validate() {

		boolean isValid = true;
		street = streetEdit.getText().toString();
		city = cityEdit.getText().toString();
		state = stateEdit.getText().toString();
		zipCode = zipCodeEdit.getText().toString();

		// Street, city and zip are required, and text of only spaces counts as empty; state may be
		// left blank.
		if (street.trim().isEmpty() || city.trim().isEmpty()
				|| zipCode.trim().isEmpty()) {
			Toast.makeText(
					this,
					getResources()
							.getString(R.string.pls_fill_all_fields), Toast.LENGTH_LONG).show();
			isValid = false;
		}
		return isValid;
	}

	//Activity result from Zooz.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent responseIntent) {
		Log.i(TAG, "on activity result");
		// Results with any other request code are ignored.
		switch (requestCode) {
		case ZooZ_Activity_ID:
			switch (resultCode) {
			case RESULT_OK:
				String transactionId = responseIntent
						.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_ID");
				String displayId = responseIntent
						.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID");
				Log.i(TAG, "Succefuly paid. Your transaction id is: "
						+ transactionId + "\nDisplay ID: " + displayId);
				RalnonexFlurry.logPostPaymentEvent("Payment Successful");
				// Closes only after a successful payment; after a cancel or error the user stays
				// on this screen and can try again.
				finish();
				break;
			case RESULT_CANCELED:
				// The response may be null on cancel, so the error details are read only when it
				// is present; the error code defaults to 0.
				if (null != responseIntent) {
					int errorCode = responseIntent.getIntExtra(
							"com.elnerio.android.lib.ZOOZ_ERROR_CODE", 0);
					String errorMessage = responseIntent
							.getStringExtra("com.elnerio.android.lib.ZOOZ_ERROR_MSG");
					Log.e(TAG,
							"Error, cannot complete payment with ZooZ. Error code: "
									+ errorCode + "; Error Message: "
									+ errorMessage);
				}
				RalnonexFlurry.logPostPaymentEvent("Payment failed");
				break;
			}

			break;
		}
	}
}
