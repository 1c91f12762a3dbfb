package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.support.ApiException;
import com.elnerio.android.lib.support.Crypto;
import com.elnerio.android.lib.support.DeviceSignature;
import com.elnerio.android.lib.support.ResponseParser;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.android.lib.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the payment server: the form fields in params, with the command name (cmd) that
 * getTaskName gives. A registered device (one that holds the symmetric key) posts it securely, its
 * app key encrypted and its id (token) in the headers.
 */
public abstract class ApiTask<T> {

	protected Context context;
	protected List<NameValuePair> params = new ArrayList<NameValuePair>();
	protected String token;

	public ApiTask(Context context) {
		this.context = context;
		token = DeviceSignature.getUdid(context);
		add("cmd", getTaskName());
	}

	protected abstract String getTaskName();

	protected final void add(String name, Object value) {
		params.add(new BasicNameValuePair(name, value == null ? null : String.valueOf(value)));
	}

	/** Sends the request and returns its ResponseObject. */
	protected final JSONObject post() throws ApiException {
		String key = DeviceSignature.readProperty(context, DeviceSignature.symmetricKeyName, "SYMMETRIC_KEY");
		JSONObject response;
		if (StringUtils.isEmpty(key)) {
			response = ServerConnector.getInstance().postRequest(params);
		} else {
			String appKey = Crypto.encryptAes(CheckoutSession.getInstance().getString("APP_KEY"), key);
			response = ServerConnector.getInstance().postSecureRequest(params, appKey, token);
		}
		try {
			return ResponseParser.unwrapResponse(response);
		} catch (JSONException e) {
			throw new ApiException(e.getMessage());
		}
	}

	/** Reads the answer; requests that want none return null. */
	protected T parse(JSONObject response) throws JSONException {
		return null;
	}

	public T execute() throws ApiException {
		JSONObject response = post();
		try {
			return parse(response);
		} catch (JSONException e) {
			throw new ApiException(e.getMessage());
		}
	}

	public final T send() throws ApiException {
		return execute();
	}

	public final T perform() throws ApiException {
		return execute();
	}

	/** The outcome of a payment: a page to open for Qiwi, a checkout id for Dwolla, else a charge. */
	static PaymentResult paymentResult(FundSourceType type, JSONObject response) {
		PaymentResult result = type == FundSourceType.Qiwi ? new WebPayment()
				: type == FundSourceType.Dwolla ? new DwollaPayment() : new ChargeResult();
		result.fromJson(response);
		return result;
	}

	/** Adds the amount, currency and session of the payment being made. */
	final void addPayment(double amount, String currency, String sessionId, FundSourceType type) {
		add("amount", amount);
		add("currency", currency);
		add("sessionId", sessionId);
		add("fundSourceType", type);
	}
}
