package com.ixrerex.netswipe.sdk.widget;

import android.content.Context;

import java.util.HashMap;

/**
 * Texts of the SDK's views, by key. The SDK builds its views in code and carries its texts here;
 * English is the only language. An unknown key comes back as it is.
 */
public class LocalizedStrings {

    private static final HashMap<String, String> strings = new HashMap<String, String>();

    static {
        strings.put("error_message_card_unsupported", "This card type is not supported.");
        strings.put("error_message_unknown", "An unknown error occurred.");
        strings.put("error_message_authentication", "The scanner could not sign in.");
        strings.put("error_message_offline", "You are offline. Please check your connection.");
        strings.put("error_message_connect", "Could not connect to the server.");
        strings.put("error_message_timeout", "The server took too long to answer.");
        strings.put("rescan_button", "Scan again");
        strings.put("keyin_button", "Key in");
        strings.put("scan_title", "Scan your card");
        strings.put("scan_hint", "Hold your card inside the frame");
        strings.put("details_title", "Card details");
        strings.put("card_number", "Card number");
        strings.put("expiry_date", "Expiry date");
        strings.put("done_button", "Done");
        strings.put("reading_card", "Reading card…");
        strings.put("not_readable", "The card could not be read. Please key it in.");
    }

    public static String getString(Context context, String key) {
        String value = strings.get(key);
        return value != null ? value : key;
    }
}
