/*
 * Static helpers that read device, account, telephony and app details and turn them into plain
 * values or JSON fields for server requests. The account helpers scan every AccountManager account
 * and keep only names that pass isMailValid, so that regex decides what counts as an email
 * everywhere here. The telephony helpers query TelephonyManager on each call and map its values to
 * ints or labels, often falling back to 0, -1, "", null or "Unknown" instead of throwing. The rest
 * map audio route and radio colour states to server codes and round doubles to five fraction
 * digits. The class keeps no state between calls.
 */
package com.ralnonex.lib.Server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Samplers.States.RadioState;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerUpdaterUtil {
    private static final String TAG = ServerUpdaterUtil.class.getSimpleName();

    /**
     * Puts a "sec_emails" array holding each account name that passes isMailValid, in
     * AccountManager order. The ArrayList mirrors the JSONArray so that a name held by two
     * accounts is added only once. With no matching accounts the array is empty, and any existing
     * "sec_emails" value in jsonData is replaced.
     */
    public static void putSecondaryEmails(JSONObject jsonData, Context context) throws JSONException {
        JSONArray secondaryMails = new JSONArray();
        ArrayList<String> secondaryMailsArray = new ArrayList<String>();
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        for (Account acc : accounts) {
            if (ServerUpdaterUtil.isMailValid(acc.name)) {
                if (!secondaryMailsArray.contains(acc.name)) {
                    secondaryMails.put(acc.name);
                    secondaryMailsArray.add(acc.name);
                }
            }
        }
        jsonData.put("sec_emails", secondaryMails);
    }

    /**
     * Returns true at the first account name that matches the email pattern, and false when there
     * are no accounts. The account type is never checked, so any email-shaped name counts.
     */
    public static boolean isDeviceWithGoogleAccount(Context context) {
        boolean found = false;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();
        for (Account acc : accounts) {
            if (ServerUpdaterUtil.isMailValid(acc.name)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * postData is created empty, so has("user_id") is false and the branch always runs. The result
     * therefore carries "imei" and "email". An exception from the IMEI lookup is logged and skips
     * the email put, which leaves the returned string as "{}".
     */
    public static String buildSubscribeJson(Context context, String email){
        JSONObject postData = new JSONObject();
        try {
            if (!postData.has("user_id") || !ServerUpdaterUtil.isMailValid(postData.get("user_id").toString())) {
                postData.remove("user_id");
                postData.put("imei", ServerUpdaterUtil.getUserIMEI(context));
            }
            postData.put("email", email);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        return postData.toString();
    }

    /**
     * Returns the first account name, in AccountManager order, that passes isMailValid. The
     * literal "email" is returned when no account matches, so callers can't tell that value apart
     * from a real address by null checks.
     */
    public static String getPrimaryEmail(Context context){
        int i = 0;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccounts();

        for (Account acc : accounts) {
            if (ServerUpdaterUtil.isMailValid(acc.name)&& i == 0) {
                String mPrimaryMail = acc.name;
                return acc.name;
            }
        }
        return "email";
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getUserIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null or empty device id is normalised to "", so callers always get a non-null string.
        String imei = tm.getDeviceId(); //IMEI
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        return imei;
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        String ver = "";
        try {
            ver = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return ver;
    }

    public static String getOSVersion() {
        String os = Build.VERSION.RELEASE;
        return os;
    }

    static String getOSBuild() {
        String osb = Build.FINGERPRINT;
        return osb;
    }

    static String getModel() {
        String m = Build.MODEL;
        return m;
    }

    /**
     * getNetworkOperator gives MCC followed by MNC. For "310260" the length is over 3, so "310"
     * parses to 310. A string of three or fewer characters is parsed whole. An empty or null
     * string fails inside the try and yields 0.
     */
    public static int getMCC(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccmnc = telephonyManager.getNetworkOperator();
        int result = 0;
        try {
            if (mccmnc.length() > 3)
                result = Integer.parseInt(mccmnc.substring(0, 3));
            else
                result = Integer.parseInt(mccmnc);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * For "310260" substring(3) gives "260", which is 260. For "23415" it gives "15", which is 15.
     * Leading zeros are lost, so "00101" gives 1. Strings of three or fewer characters are parsed
     * whole, so in that case it returns the same as getMCC.
     */
    public static int getMNC(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String mccmnc = tm.getNetworkOperator();
        int result = 0;
        try {
            if (mccmnc.length() > 3)
                result = Integer.parseInt(mccmnc.substring(3));
            else
                result = Integer.parseInt(mccmnc);
        } catch (Exception e) {
        }
        return result;
    }

    static String getBaseband() {
        String baseband = System.getProperty("gsm.version.baseband");
        // Falls back to "Unknown" when the property is absent, so the result is never null.
        if (baseband == null)
            baseband = "Unknown";
        return baseband;
    }

    public static boolean isMailValid(String emailstring) {
        Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9]" +
                "[a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
        return EMAIL_ADDRESS.matcher(emailstring).matches();
    }

    /**
     * Server codes are GSM 0, CDMA 1 and NONE 2. Any other phone type reported by the platform
     * becomes -1.
     */
    static int getPhoneType(Context context) {
        int i;
        TelephonyManager phonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = phonyManager.getPhoneType();
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                i = 1;
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                i = 0;
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                i = 2;
                break;
            default:
                i = -1;
                break;
        }
        return i;
    }

    static String getNetworkType(Context context) {
        TelephonyManager teleMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int networkType = teleMan.getNetworkType();
        return getNetworkTypeFromInt(networkType);
    }

    /**
     * Only the constants listed below get a label. Any other value leaves net as null, so callers
     * must handle a null return.
     */
    public static String getNetworkTypeFromInt(int networkType) {
        String net = null;


        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                net = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                net = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                net = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                net = "EVDO rev. 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                net = "EVDO rev. A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                net = "EVDO rev. B";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                net = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                net = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                net = "HSPA+";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                net = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                net = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                net = "Unknown";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                net = "iDen";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                net = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                net = "eHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                net = "GPRS";
                break;
        }
        return net;
    }

    static int getAOFromAudioRouteState(AudioRouteState ars) {
        // Headset 0, Bluetooth 1, Speaker 2, Earpiece 3, and any other route -1. The order matches
        // getAODescriptionFromAudioRouteState.
        return ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Headset ? 0 :
                ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Bluetooth ? 1 :
                        ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Speaker ? 2 :
                                ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Earpiece ? 3 : -1;
    }

    public static String getAODescriptionFromAudioRouteState(AudioRouteState ars) {
        // These are text labels in the same order as the codes from getAOFromAudioRouteState, and
        // any other route gives "Unknown".
        return ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Headset ? "Headset" :
                ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Bluetooth ? "Bluetooth" :
                        ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Speaker ? "Speaker" :
                                ars.CurrentAudioRoute == AudioRouteState.AudioRoute.Earpiece ? "Earpiece" : "Unknown";
    }

    /**
     * RED maps to 0, YELLOW to 1, and every other value to 2.
     */
    public static int translateColorToServer(int oldColor) {
        return oldColor == RadioState.RED ? 0 :
                oldColor == RadioState.YELLOW ? 1 : 2;
    }


    public static double roundDecimals(double d) {
        double val = 0;
        // DecimalFormat uses the default locale and HALF_EVEN rounding. Because the same formatter
        // formats and then parses, grouping separators round-trip consistently.
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(5);
        try {
            // For example, 1.234567 formats as "1.23457" and parses back to 1.23457. If the parse
            // fails, the error is reported and 0 is returned.
            val = df.parse(df.format(d)).doubleValue();
        } catch (ParseException e) {
            RalnonexFlurry.onError("roundDecimals", "decimal number parse error", ServerUpdaterUtil.class);
        }
        return val;
    }

}
