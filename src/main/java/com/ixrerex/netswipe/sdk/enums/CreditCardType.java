package com.ixrerex.netswipe.sdk.enums;

/**
 * Card types told apart by the Netswipe SDK; UNKNOWN when the number matches none.
 */
public enum CreditCardType {
    VISA,
    MASTER_CARD,
    AMERICAN_EXPRESS,
    DINERS_CLUB,
    DISCOVER,
    UNKNOWN
}
