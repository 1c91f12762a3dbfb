package com.elnerio.android.lib;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elnerio.android.lib.model.Account;
import com.elnerio.android.lib.model.CardType;
import com.elnerio.android.lib.model.CarrierBilling;
import com.elnerio.android.lib.model.CreditCard;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.PaymentResult;
import com.elnerio.android.lib.model.PointOfSales;
import com.elnerio.android.lib.model.SystemVariables;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.support.DeviceSignature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The state of one checkout: the caller's request and the settings and data the payment server
 * sent, under string keys (APP_KEY, PAY_AMOUNT, IS_SANDBOX, SELECTED_FUND_SOURCE, ...) and in typed
 * members.
 */
public final class CheckoutSession {

	private static CheckoutSession instance;
	private final Map<String, Object> values = new HashMap<String, Object>();
	private List<FundSource> fundSources = new ArrayList<FundSource>();
	private UserDetails userDetails;
	private Account account;
	private PointOfSales pointOfSales;
	private SystemVariables systemVariables = new SystemVariables();
	private PaymentResult paymentResult;
	private final UserInfo userInfo = new UserInfo();

	public static CheckoutSession getInstance() {
		if (instance == null) {
			instance = new CheckoutSession();
		}
		return instance;
	}

	/** Starts a new checkout with an empty session. */
	public static CheckoutSession reset() {
		instance = new CheckoutSession();
		return instance;
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String key) {
		return (T) values.get(key);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public Object getAttribute(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public String getProperty(String key) {
		return getString(key);
	}

	public boolean getBoolean(String key) {
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
	}

	public boolean isEnabled(String key) {
		return getBoolean(key);
	}

	public boolean isFlagSet(String key) {
		return getBoolean(key);
	}

	public double getDouble(String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : value == null ? 0 : Double.parseDouble(value.toString());
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void putValue(String key, Object value) {
		values.put(key, value);
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	public void setAttribute(String key, Object value) {
		values.put(key, value);
	}

	public void setFlag(String key, boolean value) {
		values.put(key, value);
	}

	public void removeAttribute(String key) {
		values.remove(key);
	}

	public boolean isRightToLeft() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}

	/** Whether the saved card with this id is of a type the merchant accepts. */
	public boolean isAccepted(long id) {
		for (FundSource fundSource : fundSources) {
			if (fundSource.getId() == id && fundSource instanceof CreditCard) {
				return isCardAccepted(((CreditCard) fundSource).getCardType());
			}
		}
		return true;
	}

	public boolean isCardAccepted(CardType type) {
		return pointOfSales.getSupportedCardTypes().contains(type);
	}

	public List<FundSource> getFundSources() {
		return fundSources;
	}

	public void setFundSources(List<FundSource> fundSources) {
		this.fundSources = fundSources;
	}

	public UserDetails getUserDetails() {
		return userDetails;
	}

	public void setUserDetails(UserDetails userDetails) {
		this.userDetails = userDetails;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setPointOfSales(PointOfSales pointOfSales) {
		this.pointOfSales = pointOfSales;
	}

	/** The server's settings are kept under their names too (ZIP_CODE_REQUIRED, IXREREX, ...). */
	public void setSystemVariables(SystemVariables systemVariables) {
		this.systemVariables = systemVariables;
		values.putAll(systemVariables.getValues());
	}

	public PaymentResult getPaymentResult() {
		return paymentResult;
	}

	public void setPaymentResult(PaymentResult paymentResult) {
		this.paymentResult = paymentResult;
		put("PAYMENT_STATUS", paymentResult == null || paymentResult.getStatus() == null ? null : paymentResult.getStatus().name());
	}

	/** The merchant's processor, accepted card types and action bar icon. */
	public PointOfSales getConfiguration() {
		return pointOfSales;
	}

	/** The payment types (sales points) offered. */
	public PointOfSales getAuthorizeData() {
		return pointOfSales;
	}

	/** The kinds of fund source that may be added. */
	public PointOfSales getFundSourceManager() {
		return pointOfSales;
	}

	public Account getMerchantSettings() {
		return account;
	}

	/** The user details the caller gave (firstName, lastName, email, phoneNumber, billing.*). */
	public UserInfo getPrefillData() {
		return userInfo;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public SystemVariables getSessionInfo() {
		return systemVariables;
	}

	public String getUniqueId(Context context) {
		return DeviceSignature.getUdid(context);
	}

	/** The phone operator that bills the payment, given by MOBILE_OPERATOR_NAME. */
	public CarrierBilling getMobileOperator() {
		return new CarrierBilling(getString("MOBILE_OPERATOR_NAME"));
	}

	public static final class UserInfo {

		private final Map<String, Object> values = new HashMap<String, Object>();

		public Map<String, Object> asMap() {
			return values;
		}

		public Map<String, Object> getValues() {
			return values;
		}

		public void setValue(String key, Object value) {
			if (value != null) {
				values.put(key, value);
			}
		}
	}
}
