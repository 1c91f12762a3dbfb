/*
 * Sends the "init" request. The constructor fills params from session values, then execute calls
 * performInit, which posts them together with a derived value and the inherited token. Each
 * top-level key in the unwrapped response is optional; a missing or JSON-null key leaves the
 * matching session data as it was. The result is true only when a fundSources array is present,
 * even an empty one. In that case REMEMBER_USER_DETAILS is set and the session's fund sources are
 * replaced.
 */
package com.elnerio.android.lib.task;

import android.content.Context;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.Account;
import com.elnerio.android.lib.model.BankAccount;
import com.elnerio.android.lib.model.CreditCard;
import com.elnerio.android.lib.model.CustomerData;
import com.elnerio.android.lib.model.DwollaAccount;
import com.elnerio.android.lib.model.FundSource;
import com.elnerio.android.lib.model.FundStatus;
import com.elnerio.android.lib.model.PaymentCard;
import com.elnerio.android.lib.model.PointOfSales;
import com.elnerio.android.lib.model.SystemVariables;
import com.elnerio.android.lib.model.UserDetails;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.support.ApiException;
import com.elnerio.android.lib.support.Crypto;
import com.elnerio.android.lib.support.DeviceSignature;
import com.elnerio.android.lib.support.ResponseParser;
import com.elnerio.android.lib.support.ServerConnector;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Sends the "init" request with the mobile operator details and stores the data
 * returned by the server in the checkout session.
 */
public final class InitTask extends ApiTask {

    /**
     * Creates a new instance based on the parameters provided.
     * @param context The context in which the task is executing.
     */
    public InitTask(Context context) {
        super(context);
        // These values are read at construction time, so the session must hold them before the
        // task is created; later changes are not sent.
        params.add(new BasicNameValuePair("operatorCountry", CheckoutSession.getInstance().getValue("MOBILE_OPERATOR_COUNTRY")));
        params.add(new BasicNameValuePair("operatorName", CheckoutSession.getInstance().getValue("MOBILE_OPERATOR_NAME")));
        params.add(new BasicNameValuePair("operatorPriceLevel", CheckoutSession.getInstance().getValue("MOBILE_OPERATOR_PRICE_LEVEL")));
    }

    /**
     * Actually perform the initialization.
     * @return True if the response contained fund sources, false otherwise
     * @throws ApiException when an error occurs. 
     */
    private Boolean performInit() throws ApiException {
    	// The stored SYMMETRIC_KEY and the session's APP_KEY are passed through Crypto.encryptAes.
    	// The result goes to postSecureRequest along with params and token.
    	String signature = DeviceSignature.readProperty(context, DeviceSignature.symmetricKeyName, "SYMMETRIC_KEY");
    	String tmpIV = Crypto.encryptAes(CheckoutSession.getInstance().getValue("APP_KEY"), signature);
    	// IS_FIRST_TIME is cleared before the request is sent, so it stays false even if the
    	// request or the parsing throws.
    	CheckoutSession.getInstance().setFlag("IS_FIRST_TIME", false);
        JSONObject result = ServerConnector.getInstance().postSecureRequest(params, tmpIV, token);
        boolean isPreviousUser = false;
        try {
            result = ResponseParser.unwrapResponse(result);
            // isNull is true for both absent keys and JSON null, which makes every section below
            // optional.
            if(!result.isNull("isPinCodeRequired")) {
                boolean isPinRequired = result.getBoolean("isPinCodeRequired");
                CheckoutSession.getInstance().setFlag("IS_PIN_REQUIRED", isPinRequired);
            }
            if(!result.isNull("pointOfSales")) {
                PointOfSales pos = new PointOfSales(context);
                JSONObject jsonPos = (JSONObject) result.get("pointOfSales");
                pos.fromJson(jsonPos);
                CheckoutSession.getInstance().setPointOfSales(pos);
            }
            if(!result.isNull("account")) {
                Account account = new Account();
                JSONObject jsonAccount = (JSONObject) result.get("account");
                account.fromJson(jsonAccount);
                CheckoutSession.getInstance().setAccount(account);
            }
            if(!result.isNull("userDetails")) {
                JSONObject jsonUserDetails = result.getJSONObject("userDetails");
                // An existing UserDetails instance is updated and stored back. A new one is
                // created only when the session has none.
                UserDetails userDetails = CheckoutSession.getInstance().getUserDetails();
                if(userDetails == null) {
                    userDetails = new UserDetails(context);
                }
                userDetails.fromJson(jsonUserDetails);
                CheckoutSession.getInstance().setUserDetails(userDetails);
            }
            if(!result.isNull("systemVariables")) {
                JSONObject jsonSystemVariables = result.getJSONObject("systemVariables");
                SystemVariables systemVariables = new SystemVariables();
                systemVariables.fromJson(jsonSystemVariables);
    
                CheckoutSession session = CheckoutSession.getInstance();
                session.setSystemVariables(systemVariables);
            }
            // Only a present fundSources key changes the result to true and replaces the session
            // list. Without it, the previous fund sources stay in the session.
            if(!result.isNull("fundSources")) {
                CheckoutSession.getInstance().setFlag("IS_FIRST_TIME", false);
                JSONArray fundSourcesArray = (JSONArray) result.get("fundSources");
                List<FundSource> fundSources = new ArrayList<FundSource>(fundSourcesArray.length());
                for (int i = 0; i < fundSourcesArray.length(); i++) {
                    JSONObject jsonFundSource = fundSourcesArray.getJSONObject(i);
                    FundSource fundSource = null;
                    FundSourceType fundType;
                    try {
                        // An unknown type name makes valueOf throw IllegalArgumentException, and
                        // that entry is skipped. A missing fundSourceType key throws JSONException
                        // instead, which aborts the whole init.
                        fundType = FundSourceType.valueOf(jsonFundSource.getString("fundSourceType"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }
                    // Each known type maps to one model class, and any other enum value is skipped
                    // by the default branch. This means that list rows only see CreditCard,
                    // BankAccount, CustomerData, PaymentCard or DwollaAccount.
                    switch (fundType) {
                    case CreditCard:
                        fundSource = new CreditCard();
                        break;
                    case PayPal:
                        fundSource = new BankAccount();
                        break;
                    case Klarna:
                        fundSource = new CustomerData();
                        break;
                    case Qiwi:
                        fundSource = new PaymentCard();
                        break;
                    case Dwolla:
                    	fundSource = new DwollaAccount();
                    	break;
                    default:
                        continue;
                    }
                    // Every parsed source starts as APPROVED before its own fields are read from
                    // the JSON.
                    fundSource.setStatus(FundStatus.APPROVED);
                    fundSource.fromJson(jsonFundSource);
                    fundSources.add(fundSource);
                }
                // This is set after the loop, so it is true even when every entry was skipped or
                // the array was empty.
                isPreviousUser = true;
                CheckoutSession.getInstance().setFlag("REMEMBER_USER_DETAILS", true);
                CheckoutSession.getInstance().setFundSources(fundSources);
            }
        }
        catch (JSONException e1) {
            // Any JSON error from any section becomes an ApiException carrying the same message,
            // and the sections already stored in the session remain.
            throw new ApiException(e1.getMessage());
        }
        return isPreviousUser;
    }

    @Override
    protected final String getTaskName() {
        return "init";
    }

    @Override
    public final Object execute() throws ApiException {
        // The result is the boxed Boolean from performInit: true when the response carried
        // fundSources, false otherwise.
        return performInit();
    }

}
