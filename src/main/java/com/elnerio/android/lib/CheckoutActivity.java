package com.elnerio.android.lib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.ApiException;
import com.elnerio.android.lib.support.AsyncTaskBase;
import com.elnerio.android.lib.support.DensityUtils;
import com.elnerio.android.lib.support.DeviceSignature;
import com.elnerio.android.lib.support.ResourceHelper;
import com.elnerio.android.lib.support.ResponseParser;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.android.lib.support.StringUtils;
import com.elnerio.android.lib.task.InitTask;
import com.elnerio.android.lib.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

/**
 * The checkout, started for a result. Its extras (keys under EXTRA_PREFIX): APP_KEY, AMOUNT,
 * CURRENCY_CODE, IS_SANDBOX and the user's details (USER_FIRST_NAME, USER_LAST_NAME, USER_EMAIL,
 * USER_PHONE_NUMBER, ADDRESS_BILLING_STREET, _CITY, _STATE, _COUNTRY, _ZIP_CODE). It registers a new
 * device with the payment server, runs init and shows the payment methods. It ends with RESULT_OK
 * and TRANSACTION_ID and TRANSACTION_DISPLAY_ID, or RESULT_CANCELED with ERROR_CODE and ERROR_MSG
 * when something went wrong (no data when the user just left).
 */
public class CheckoutActivity extends Activity {

	public static final String TAG = "Checkout";
	public static final String EXTRA_PREFIX = "com.elnerio.android.lib.ZOOZ_";
	/** ERROR_CODE: the server refused a request, or the checkout had to stop. */
	public static final int ERROR_SERVER = 1, ERROR_FATAL = 2;

	private boolean finishing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		CheckoutSession session = CheckoutSession.reset();
		session.put("APP_KEY", intent.getStringExtra(EXTRA_PREFIX + "APP_KEY"));
		session.put("PAY_AMOUNT", intent.getDoubleExtra(EXTRA_PREFIX + "AMOUNT", 0));
		session.put("CURRENCY_CODE", intent.getStringExtra(EXTRA_PREFIX + "CURRENCY_CODE"));
		session.put("IS_SANDBOX", intent.getBooleanExtra(EXTRA_PREFIX + "IS_SANDBOX", false));
		String[][] prefill = { { "firstName", "USER_FIRST_NAME" }, { "lastName", "USER_LAST_NAME" },
				{ "email", "USER_EMAIL" }, { "phoneNumber", "USER_PHONE_NUMBER" },
				{ "billing.street", "ADDRESS_BILLING_STREET" }, { "billing.city", "ADDRESS_BILLING_CITY" },
				{ "billing.state", "ADDRESS_BILLING_STATE" }, { "billing.country", "ADDRESS_BILLING_COUNTRY" },
				{ "billing.zip", "ADDRESS_BILLING_ZIP_CODE" } };
		for (String[] pair : prefill) {
			session.getPrefillData().setValue(pair[0], intent.getStringExtra(EXTRA_PREFIX + pair[1]));
		}

		// the operator that bills by SMS (carrier billing), as the phone network names it
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null && !StringUtils.isEmpty(telephony.getNetworkOperatorName())) {
			session.put("MOBILE_OPERATOR_NAME", telephony.getNetworkOperatorName());
			session.put("MOBILE_OPERATOR_COUNTRY", telephony.getNetworkCountryIso());
		}

		ResourceHelper.init(this);
		DensityUtils.init(this);
		ActivityProvider.getInstance().init(this);
		DeviceSignature.useSandboxKeys();
		ServerConnector.getInstance().init(this);
		Analytics.startSession(this);
		new StartTask(this).execute();
	}

	@Override
	protected void onDestroy() {
		Analytics.endSession();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		ActivityProvider.getInstance().finishCheckout();
	}

	/** Shows an error; when it makes the checkout stop (FORCE_EXIT), closing it ends the checkout. */
	public void showError(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MessageDialog dialog = new MessageDialog(CheckoutActivity.this,
						ResourceHelper.getString(R.string.error), message, false, null);
				if (CheckoutSession.getInstance().getBoolean("FORCE_EXIT")) {
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							exitWithError(message);
						}
					});
				}
				dialog.show();
			}
		});
	}

	public void exitWithError(String message) {
		end(RESULT_CANCELED, new Intent().putExtra(EXTRA_PREFIX + "ERROR_CODE", ERROR_FATAL)
				.putExtra(EXTRA_PREFIX + "ERROR_MSG", message));
	}

	/** Ends with the payment made, else with the last error met, if any. */
	public void finishCheckout(String lastError) {
		PaymentResult result = CheckoutSession.getInstance().getPaymentResult();
		if (result != null) {
			end(RESULT_OK, new Intent().putExtra(EXTRA_PREFIX + "TRANSACTION_ID", result.getTransactionId())
					.putExtra(EXTRA_PREFIX + "TRANSACTION_DISPLAY_ID", result.getDisplayId()));
		} else if (lastError != null) {
			end(RESULT_CANCELED, new Intent().putExtra(EXTRA_PREFIX + "ERROR_CODE", ERROR_SERVER)
					.putExtra(EXTRA_PREFIX + "ERROR_MSG", lastError));
		} else {
			end(RESULT_CANCELED, null);
		}
	}

	private void end(int resultCode, Intent data) {
		if (!finishing) {
			finishing = true;
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * Registers the device when it holds no symmetric key yet (the server answers with one), then
	 * runs init and shows the payment methods.
	 */
	private static final class StartTask extends AsyncTaskBase {

		private final CheckoutActivity activity;

		StartTask(CheckoutActivity activity) {
			super(activity, ResourceHelper.getString(R.string.connecting));
			this.activity = activity;
		}

		@Override
		protected Object runInBackground(Object[] params) throws ApiException {
			if (StringUtils.isEmpty(DeviceSignature.readProperty(context, DeviceSignature.symmetricKeyName, "SYMMETRIC_KEY"))) {
				List<NameValuePair> request = new ArrayList<NameValuePair>();
				request.add(new BasicNameValuePair("cmd", "registerDevice"));
				request.add(new BasicNameValuePair("udid", DeviceSignature.getUdid(context)));
				request.add(new BasicNameValuePair("deviceInfo", TextUtils.join("|", DeviceSignature.getDeviceInfo(context))));
				try {
					String key = ResponseParser.unwrapResponse(ServerConnector.getInstance().postRequest(request))
							.getString("symmetricKey");
					DeviceSignature.writeProperty(context, DeviceSignature.symmetricKeyName, "SYMMETRIC_KEY", key);
				} catch (JSONException e) {
					throw new ApiException(e.getMessage());
				}
			}
			return new InitTask(context).execute();
		}

		@Override
		protected void onError() {
			activity.exitWithError(error.getMessage());
		}

		@Override
		protected void onSuccess(Object previousUser) {
			if (!activity.isFinishing()) {
				ActivityProvider.getInstance().showScreen(6, false);
			}
		}
	}
}
