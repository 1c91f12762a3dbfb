/*
 * First screen of a split billing flow: fills name and email from the stored user, lets the user
 * pick a quantity, and on the proceed button checks those fields before passing them, with
 * quantity and price text, as string extras to BillingInfoShippingDetActivity. The quantity
 * listener keeps quantity and price current for that hand-off, and onStart logs the launch with
 * the label "split".
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.utils.RalnonexFlurry;

public class BillingInfoPersonalDetActivity extends Activity
{
	/**
	 * Unit price in USD, multiplied by quantity for the price text.
	 */
	public static final float PRICE = 19.99F;
	private View btnProceed;

	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText emailEdit;
	private TextView totalPrice;
	private Spinner spinner_fstView;
	private RalnonexApplication app;
	private String firstName = "";
	private String lastName = "";
	private String email = "";
	private int quantity = 1;
	/**
	 * Total shown and sent as the "price" extra; empty until the quantity spinner first reports a
	 * selection.
	 */
	private String price="";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.billing_firstsplit_layout);
		app = (RalnonexApplication) getApplication();
		initialize();
	}

	
	protected void initialize()
	{
		 
		Log.d("Billingpersonal","In initialize start");
		totalPrice = (TextView)findViewById(R.id.total_amount);
		firstNameEdit = (EditText) findViewById(R.id.billing_first_name);	
		lastNameEdit = (EditText) findViewById(R.id.billing_last_name);	
		emailEdit = (EditText) findViewById(R.id.billing_email);
		// The fields start empty on a fresh create, so the stored user's values fill them, with
		// null turned into an empty string.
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
		
		btnProceed = (View)findViewById(R.id.btn_Proceed);		
		btnProceed.setOnClickListener(btnProceedListener);
		
		spinner_fstView=(Spinner) findViewById(R.id.quantity_spinner);		
		initializeSpinner(spinner_fstView);
		Log.d("Billingpersonal","In initialize end");
	}
	
	
	protected void initializeSpinner(Spinner spinnerView)
	{
		Log.d("Billingpersonal","In initializespinner start");
		ArrayAdapter<CharSequence> quantityAdapter = ArrayAdapter.createFromResource(
				this, R.array.quantity_array, android.R.layout.simple_spinner_item);
		quantityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerView.setAdapter(quantityAdapter);
		spinnerView.setOnItemSelectedListener(
				new SpinnerActivity());

		Log.d("Billingpersonal","In initializespinner end");
	}
	public class SpinnerActivity implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		
		{
			// Spinner position 0 means quantity 1.
			quantity = pos + 1;
			// Plain float text with no formatting, such as "19.99 USD" for quantity 1.
			price=(quantity*PRICE)+ " USD";
			   totalPrice.setText(price);
		}

		public void onNothingSelected(AdapterView<?> parent) 
		{

		}
	}

	
	private View.OnClickListener btnProceedListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (validate()) {
				Intent intSeconDetBilling = new Intent(BillingInfoPersonalDetActivity.this, BillingInfoShippingDetActivity.class);

				// FLAG_ACTIVITY_SINGLE_TOP reuses the shipping screen if it is already on top of
				// the task instead of stacking a new one.
				intSeconDetBilling.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				
				intSeconDetBilling.putExtra("firstName", firstName);
				intSeconDetBilling.putExtra(	"lastName", lastName);
				intSeconDetBilling.putExtra("email", email);
				// Quantity travels as text, such as "3".
				intSeconDetBilling.putExtra("quantity", String.valueOf(quantity));
				intSeconDetBilling.putExtra("price", price);

				startActivity(intSeconDetBilling);
				RalnonexFlurry.logEvent("billing_info_splitstyle_proceed_button_pressed");
			}
		}
	};
	
	
	/**
	 * Reads the boxes into the fields so the extras carry what the user typed; returns true only
	 * when all three are filled and the email passes isMailValid.
	 */
	protected boolean validate()
	{
		boolean valid=false;
		
		firstName=(firstNameEdit.getText().toString());
		lastName=lastNameEdit.getText().toString();		
		email=emailEdit.getText().toString();
		
		// isEmpty does not trim, so a value of only spaces counts as filled here.
		if(firstName.isEmpty()||lastName.isEmpty()||email.isEmpty())
		{
			Toast.makeText(BillingInfoPersonalDetActivity.this, getResources().getString(R.string.pls_fill_all_fields), 1).show();			
		}
		else if(!ServerUpdaterUtil.isMailValid(email))
		{			
			Toast.makeText(getBaseContext(), "Email is invalid", Toast.LENGTH_SHORT).show();
		}
		else {
			valid=true;		
		}
			return valid;	
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();	
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Logs the launch as "split", where the single-screen billing activity uses "default".
		RalnonexFlurry.logBillingActivityLaunched("split");
	}
}
