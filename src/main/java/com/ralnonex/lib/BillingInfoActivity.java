/*
 * Collects a buyer's name, email, postal address, country and quantity on one screen, fills in the
 * stored user's names and email, and guesses city and country from the device location. onResume
 * reads each location provider and starts SetCityAndCountryFields, which geocodes latitude and
 * longitude in the background into the shared addresses field and then fills the city box and
 * country spinner; onPause stops location updates. The two spinner listeners keep quantity,
 * country and the shown total current. The finish button checks the fields and launches
 * CheckoutActivity for a result, which onActivityResult logs; analytics sessions open in onStart
 * and close in onStop.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bellelin.ClutchAB;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.elnerio.android.lib.CheckoutActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillingInfoActivity extends Activity{
	/**
	 * Request code given to startActivityForResult and matched in onActivityResult to recognise
	 * the checkout's answer.
	 */
	private static final int ZooZ_Activity_ID = 1;
	private static final String TAG = BillingInfoActivity.class.getSimpleName();
	/**
	 * Unit price in USD; onCreate shows it as the total for the starting quantity of 1.
	 */
	public static final float PRICE = 19.99F;
	private ViewFlipper MyViewFlipper;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private String contactNumber = "";
	private String street = "";
	private String city = "";
	private String state = "";
	private String country = "";
	private String zipCode = "";
	/**
	 * Set to the quantity spinner position plus one, so it starts at 1; it multiplies the unit
	 * price in both the shown total and the checkout amount.
	 */
	private int quantity = 1;

	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private EditText streetEdit;
	private EditText stateEdit;
	private EditText cityEdit;
	private EditText zipCodeEdit;
	private View finishBtn;
	private TextView totalPrice, totalPriceView;
	private TextView stateTextView;
	Spinner countrySpinner;
	RalnonexApplication app;
	LocationManager locManager;
	double lat, lng;
	/**
	 * Latest fix, written by onResume or the location listener and read by the geocoding task when
	 * it runs.
	 */
	double latitude, longitude;
	/**
	 * Written by the background geocoding task and read in its onPostExecute; null until a lookup
	 * succeeds.
	 */
	ArrayList<Address> addresses;
	ArrayAdapter<CharSequence> countryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_info_layout);
		app = (RalnonexApplication) getApplication();
		Spinner quantitySpinner = (Spinner) findViewById(R.id.quantity_spinner);

		ArrayAdapter<CharSequence> quantityAdapter = ArrayAdapter.createFromResource(
				this, R.array.quantity_array, android.R.layout.simple_spinner_item);
		quantityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		quantitySpinner.setAdapter(quantityAdapter);
		quantitySpinner.setOnItemSelectedListener(
				new SpinnerActivity());

		countrySpinner = (Spinner) findViewById(R.id.billing_country);
		countryAdapter = ArrayAdapter.createFromResource(this,
				R.array.country_array, android.R.layout.simple_spinner_item);
		countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countrySpinner.setAdapter(countryAdapter);
		countrySpinner.setOnItemSelectedListener(
				new SpinnerActivityCountry());
		// Preselects "USA", which runs the country listener and so marks state as required from
		// the start.
		countrySpinner.setSelection(countryAdapter.getPosition("USA"));

		firstNameEdit = (EditText) findViewById(R.id.billing_first_name);
		lastNameEdit = (EditText) findViewById(R.id.billing_last_name);
		emailEdit = (EditText) findViewById(R.id.billing_email);
		streetEdit = (EditText) findViewById(R.id.billing_street);
		cityEdit = (EditText) findViewById(R.id.billing_city);
		stateEdit = (EditText) findViewById(R.id.billing_state);
		zipCodeEdit = (EditText) findViewById(R.id.billing_zip_code);
		finishBtn = findViewById(R.id.btn_continue);
		stateTextView = (TextView) findViewById(R.id.billing_state_text_view);
		totalPrice = (TextView) findViewById(R.id.total_amount);

		// The fields start empty on a fresh create, so these checks take the stored user's values,
		// turning null into an empty string.
		if (firstName.trim().length() == 0)
		{
			firstName = app.getUserFirstName() == null ? "" : app.getUserFirstName();
		}
		firstNameEdit.setText(firstName);

		if (lastName.trim().length() == 0)
			lastName = app.getUserLastName() == null ? "" : app.getUserLastName();
		lastNameEdit.setText(lastName);

		if (email.trim().length() == 0)
		{
			email = app.getUserEmail() == null ? "" : app.getUserEmail();
		}
		emailEdit.setText(email);
		streetEdit.setText(street);
		cityEdit.setText(city);
		stateEdit.setText(state);
		zipCodeEdit.setText(zipCode);

		// Shows the unit price as plain text, "19.99", until the quantity spinner reports a
		// selection and replaces it with the formatted total.
		totalPrice.setText(PRICE + "");
 
		finishBtn.setOnClickListener(checkOutListener);
		// Kept for onResume and onPause, which register and remove location updates.
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		RalnonexFlurry.onStartSession(this);

		RalnonexFlurry.logBillingActivityLaunched("default");
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		RalnonexFlurry.onEndSession(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Location location = null;
		List<String> matchingProviders = locManager.getAllProviders();
		for (String provider: matchingProviders)  
		{
			// Every provider is asked for its cached fix, and each one found is used.
			location = locManager.getLastKnownLocation(provider);
			if (location != null)
			{
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				latitude=location.getLatitude();
				longitude=location.getLongitude();

				Date date = new Date();
				// request a fresh fix when the last one is inaccurate or older than two hours
				if (accuracy > 5000 || (date.getTime() - time) > 2*60*60*1000)
				{
					// Updates arrive at most every 1000 ms or 1000 m; the cached fix is still
					// geocoded below while a fresh one is awaited.
					locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1000, locationListener);
				}
				Log.d("Billinglocation","latitude"+ String.valueOf(latitude)+" "+ String.valueOf(longitude));
				// A task starts for each provider with a fix; each reads latitude and longitude
				// only when it runs, so the most recently written coordinates win.
				new SetCityAndCountryFields().execute();
			}
		}
		// After the loop, location holds only the last provider's result; when that is null,
		// network updates are requested every 10000 ms or 1000 m.
		if (location == null)
			locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 1000, locationListener);

	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pairs with onResume, so updates run only while the screen is in front and are registered
		// again on each resume.
		locManager.removeUpdates(locationListener);
		Log.i(TAG, "In Zooz activity launch onPause");
	}

	/**
	 * Listener for the finish button
	 */
	private View.OnClickListener checkOutListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
                     try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
			// getCurrentFocus can return null when no view has focus; the catch lets the checks
			// below go on.
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); // hide
                     }catch(Exception e){}

			int missingFieldsCount = 0;
			int fieldsWithErrorsCount = 0;
			String missingFields = "";
			String fieldsWithErrors = "";

			boolean canPass = true;
			boolean canPassEmail = true;
			boolean canPassZIP = true;

			firstName = firstNameEdit.getText().toString();
			lastName = lastNameEdit.getText().toString();
			email = emailEdit.getText().toString();
			street = streetEdit.getText().toString();
			city = cityEdit.getText().toString();
			state = stateEdit.getText().toString();
			zipCode = zipCodeEdit.getText().toString();

			// A blank state is always counted as missing for analytics, but blocks checkout only
			// when shipToUSA says the country is the US.
			if (state == null || state.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[state]";
				if (shipToUSA())
					canPass = false;
			}

			if (firstName == null || firstName.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[first_name]";
				canPass = false;
			}

			if (lastName == null || lastName.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[last_name]";
				canPass = false;
			}

			if (email == null || email.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[email]";
				canPass = false;
			}
			else if(!ServerUpdaterUtil.isMailValid(email))
			{
				fieldsWithErrorsCount++;
				fieldsWithErrors += "[email_invalid]";
				Toast.makeText(BillingInfoActivity.this, "Email is invalid.", 1).show(); 
				emailEdit.setText("");
				canPassEmail = false;
			}

			if (street == null || street.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[street]";
				canPass = false;
			}

			if (city == null || city.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[city]";
				canPass = false;
			}

			// country comes from the spinner through the country listener, not from a text box.
			if(country==null || country.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[country]";
				canPass = false;
			}
			
			// Like the other fields this length is trimmed, so a zip code of only spaces
			// counts as missing.
			if (zipCode == null || zipCode.trim().length() == 0)
			{
				missingFieldsCount++;
				missingFields += "[zip_code]";
				canPass = false;
			}		

			// Only one summary toast is shown, in the order missing fields, then email; an invalid
			// email also got the earlier toast.
			if (!canPass)
				Toast.makeText(BillingInfoActivity.this, getResources().getString(R.string.pls_fill_all_fields), 1).show();
			else if (!canPassEmail)
				Toast.makeText(BillingInfoActivity.this, getResources().getString(R.string.email_invalid), 1).show();
			else if (!canPassZIP)
				Toast.makeText(BillingInfoActivity.this, "Zip code is not valid.", 1).show();
			else
			{
				Intent intent = new Intent(BillingInfoActivity.this, CheckoutActivity.class);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_APP_KEY", getString(R.string.zooz_key));
				// Amount is quantity times 19.99 as a double, so quantity 3 gives about 59.97 USD.
				intent.putExtra("com.elnerio.android.lib.ZOOZ_AMOUNT", quantity * 19.99);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_CURRENCY_CODE", "USD");
				intent.putExtra("com.elnerio.android.lib.ZOOZ_IS_SANDBOX", false);

				intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_FIRST_NAME", firstName);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_LAST_NAME", lastName);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_EMAIL", email);

				intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STREET", street);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_CITY", city);
				// State is sent only when filled in, since outside the US it may be left blank.
				if (state.trim().length() > 0)
					intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_STATE", state);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_COUNTRY", country);
				intent.putExtra("com.elnerio.android.lib.ZOOZ_ADDRESS_BILLING_ZIP_CODE", zipCode);

				if (contactNumber.trim().length() > 0)
					intent.putExtra("com.elnerio.android.lib.ZOOZ_USER_PHONE_NUMBER", contactNumber);

				Log.i(TAG, "start zooz activity");

				// The checkout's outcome comes back to onActivityResult under ZooZ_Activity_ID.
				startActivityForResult(intent, ZooZ_Activity_ID);

				RalnonexFlurry.logZoozActivityLaunched("default");
				logGoalReached();
			}
			// Logged on every press, whether or not checkout started; with only state and zip
			// blank the count is 2 and the text "[state][zip_code]".
			RalnonexFlurry.logBuyNowButtonPressedEvent(missingFieldsCount, missingFields, fieldsWithErrorsCount, fieldsWithErrors);
		}
	};

	/**
	 * Determines whether the shipping destination is in the U.S.
	 * @return true if the shipping destination is in the United States
	 */
	private boolean shipToUSA()
	{
		if (country == null || country.trim().length() == 0)
			return false;

		// Case and outer spaces are ignored, so " USA " and "usa" both match, while a spelling not
		// in the list such as "U.S." does not.
		String countryCopy = country.toLowerCase().trim();
		if (countryCopy.equals("usa") || countryCopy.equals("united states") ||
				countryCopy.equals("america") || countryCopy.equals("the united states") ||
				countryCopy.equals("us") || countryCopy.equals("united states of america") ||
				countryCopy.equals("the united states of america"))
			return true;
		else
			return false;
	}

	/**
	 * Maps spinner position 0 to quantity 1; position 2 gives quantity 3 and the total "59.97
	 * USD", with Locale.US so the decimal mark is a dot.
	 */
	public class SpinnerActivity extends Activity implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
		quantity = pos + 1;

		totalPrice.setText(String.format(Locale.US, "%.2f", quantity * 19.99F) + " USD");
		// The second total view is updated only when it has been assigned.
		if(totalPriceView!=null)
		{
			totalPriceView.setText(String.format(Locale.US, "%.2f", quantity * 19.99F) + " USD");
		}
		}		

		public void onNothingSelected(AdapterView<?> parent) 
		{

		}
	}

	public class SpinnerActivityCountry implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
			// The chosen entry's text, later read by shipToUSA and sent as the billing country.
			country = (String) countryAdapter.getItem(pos);

			if (shipToUSA())
			{
				// A star drawable to the right of the state label marks state as required for the
				// US; for other countries the hint says it is optional.
				stateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.billing_star, 0);
				stateEdit.setHint("");
			}
			else
			{
				stateTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				stateEdit.setHint(getResources().getString(R.string.optional));
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {

		}
	}

	/**
	 * Listener for the activity result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "on activity result");

		if (requestCode == ZooZ_Activity_ID)
		{
			switch (resultCode)
			{
			// On success the transaction ids are logged and the screen finishes, so the user
			// leaves the billing form.
			case Activity.RESULT_OK:
				String transactionId = data.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_ID");
				String transactionDisplayId = data.getStringExtra("com.elnerio.android.lib.ZOOZ_TRANSACTION_DISPLAY_ID");
				Log.i(TAG, "Succefuly paid. Your transaction id is: " + transactionId + "\n" + "Display ID: " + transactionDisplayId);

				RalnonexFlurry.logPostPaymentEvent("Payment Successful");

				finish();
				break;
			// A cancel may come with no data; the error code reads as 0 when the extra is absent.
			case Activity.RESULT_CANCELED:
				if (data != null)
				{
					int errorCode = data.getIntExtra("com.elnerio.android.lib.ZOOZ_ERROR_CODE", 0);
					String errorMsg = data.getStringExtra("com.elnerio.android.lib.ZOOZ_ERROR_MSG");
					Log.e(TAG, "Error, cannot complete payment with ZooZ. Error code: " + String.valueOf(errorCode) + "; Error Message: " + errorMsg);
				}

				RalnonexFlurry.logPostPaymentEvent("Payment failed");

				break;
			default:
				break;
			}
		}
	}

	private final LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (location != null)
			{
				latitude=location.getLatitude();
				longitude=location.getLongitude();

				// Each new fix starts another geocoding lookup.
				new SetCityAndCountryFields().execute();
			}
		}

		public void onProviderDisabled(String provider)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};

	/**
	 * Reports the conversion goal after checkout is launched; any exception is only logged so the
	 * purchase flow carries on.
	 */
	protected void logGoalReached()
	{
		try {
			ClutchAB.goalReached("layouttestbilling");
		}
		// if clutchab has an issue it shouldn't crash the app
		catch(Exception e) {
			Log.d(TAG, "Exception in Goal Reached");
		}
	}

	public class SetCityAndCountryFields extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Locale.ENGLISH asks for English place names, which are then looked up in the country
			// adapter by exact text.
			Geocoder gCoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
			try {
				// Asks for at most one address; on IOException addresses keeps whatever it held
				// before.
				addresses = (ArrayList<Address>)gCoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}		
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if(addresses!=null && addresses.size()>0)
				{
					// The city is not overwritten while the user is typing in that box.
					if(!cityEdit.hasFocus())
					{
						cityEdit.setText(addresses.get(0).getLocality());
					}
					// The geocoded country name has to match an adapter entry exactly for
					// getPosition to find it; any exception here, such as a null country name, is
					// printed and the remaining fields stay as they were.
					if(!(addresses.get(0).getCountryName()).equals("")){
						countrySpinner.setSelection(countryAdapter.getPosition(addresses.get(0).getCountryName()));
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
