package com.elnerio.android.lib.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;
import com.elnerio.android.lib.model.enums.FundSourceType;
import com.elnerio.android.lib.support.ImageCache;
import com.elnerio.android.lib.support.ResourceHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The merchant's point of sale: its card processor, the card types it accepts and the kinds of
 * payment that may be added, each offered as a sales point.
 */
public class PointOfSales {

	private String processor = "";
	private final List<CardType> supportedCardTypes = new ArrayList<CardType>();
	private final List<FundSourceType> types = new ArrayList<FundSourceType>();
	private final ArrayList<SalesPoint> salesPoints = new ArrayList<SalesPoint>();

	private final Context context;
	private Bitmap operatorLogo;

	public PointOfSales(Context context) {
		this.context = context;
	}

	public String getProcessor() {
		return processor;
	}

	public List<CardType> getSupportedCardTypes() {
		return supportedCardTypes;
	}

	public List<FundSourceType> getTypes() {
		return types;
	}

	public ArrayList<SalesPoint> getSalesPoints() {
		return salesPoints;
	}

	public Bitmap getActionBarIcon() {
		return ResourceHelper.getBitmap(R.drawable.zooz_icon);
	}

	/** The carrier-billing operator's logo, from the server's image servlet (cached). */
	public Bitmap getOperatorLogo() {
		return operatorLogo;
	}

	public void fromJson(JSONObject json) {
		processor = json.optString("processor");
		JSONArray cardTypes = json.optJSONArray("supportedCardTypes");
		for (int i = 0; cardTypes != null && i < cardTypes.length(); i++) {
			supportedCardTypes.add(CardType.valueOf(cardTypes.optString(i)));
		}
		JSONArray fundSourceTypes = json.optJSONArray("fundSourceTypes");
		for (int i = 0; fundSourceTypes != null && i < fundSourceTypes.length(); i++) {
			FundSourceType type = FundSourceType.valueOf(fundSourceTypes.optString(i));
			types.add(type);
			switch (type) {
			case CreditCard:
				salesPoints.add(new SalesPoint(2, ResourceHelper.getString(R.string.add_credit_card), R.drawable.card_front));
				break;
			case PayPal:
				salesPoints.add(new SalesPoint(0, "PayPal", R.drawable.zooz_icon));
				break;
			case Klarna:
				salesPoints.add(new SalesPoint(10, ResourceHelper.getString(R.string.klarna_product_name), R.drawable.zooz_icon));
				break;
			case Qiwi:
				salesPoints.add(new SalesPoint(11, "Qiwi", R.drawable.qiwi_logo_s));
				break;
			case Dwolla:
				salesPoints.add(new SalesPoint(1, "Dwolla", R.drawable.zooz_icon));
				break;
			case CarrierBilling:
				String operator = CheckoutSession.getInstance().getString("MOBILE_OPERATOR_NAME");
				if (operator != null) {
					salesPoints.add(new SalesPoint(1, operator, R.drawable.zooz_icon));
					operatorLogo = ImageCache.loadImage(context, operator, json.optLong("operatorLogoTimeStamp"), "/" + Uri.encode(operator));
				}
				break;
			}
		}
	}
}
