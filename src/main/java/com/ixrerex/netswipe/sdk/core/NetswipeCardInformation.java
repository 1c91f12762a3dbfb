package com.ixrerex.netswipe.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.util.CreditCardUtils;

/**
 * Details of a scanned or keyed-in card.
 */
public class NetswipeCardInformation implements Parcelable {

    private String cardNumber;

    public NetswipeCardInformation() {
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    /**
     * The type follows from the number; UNKNOWN while there is none.
     */
    public CreditCardType getCardType() {
        if (cardNumber == null)
            return CreditCardType.UNKNOWN;
        return CreditCardUtils.detectCardType(cardNumber.replace(" ", ""));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardNumber);
    }

    public static final Creator<NetswipeCardInformation> CREATOR = new Creator<NetswipeCardInformation>() {
        @Override
        public NetswipeCardInformation createFromParcel(Parcel source) {
            NetswipeCardInformation info = new NetswipeCardInformation();
            info.cardNumber = source.readString();
            return info;
        }

        @Override
        public NetswipeCardInformation[] newArray(int size) {
            return new NetswipeCardInformation[size];
        }
    };
}
