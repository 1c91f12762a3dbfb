/*
 * Static Android helpers: a nested calculator that sorts a measured value into a green, yellow or
 * red state, readers that turn an InputStream into text or bytes, a connectivity check, a
 * share-intent builder, contact photo lookups through ContactsContract, and a rotate animation for
 * an ImageView that the two refresh methods start and stop on the UI thread. The email-based
 * lookups query Email data rows for a contact id, and getContactPhotoUri(Context, String) passes
 * that id to the id-based overload to build the photo URI. The zone limits in SensitivityCalc are
 * static fields that every classification call rewrites before reading them.
 */
package com.ralnonex.lib.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralnonex.lib.DeviceManager.ModelValues;
import com.ralnonex.lib.R;
import com.ralnonex.lib.Samplers.States.RadioState;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class RalnonexUtils {

    private static final String TAG = RalnonexUtils.class.getSimpleName();

    public static class SensitivityCalc {

        private static final String TAG = "SensitivityCalc";

        /**
         * Sensitivity levels run from 0 to 4, and the red-zone ratio is interpolated across the
         * four gaps between them.
         */
        private static final int _numberOfSensitivityLevels = 5;

        // largest ratio of the max Tri at which the red zone starts
        private static final double _maxRedZoneRatio = (double) 2 / 3;

        // smallest ratio of the max Tri at which the red zone starts
        private static final double _minRedZoneRatio = (double) 1 / 3;

        private static final int MAX_PROGRESS_BAR = 100;

        /**
         * Both limits are recomputed at the start of each triToColor call, so they only reflect
         * the most recent call and are shared by all callers.
         */
        private static double _yellowZoneLimit;
        private static double _greenZoneLimit;

        /**
         * Returns a RadioState constant by comparing tri against two limits derived from the
         * device's maximum value for the current phone model and a sensitivity level.
         */
        public static int triToColor(double tri, Context c) {

            // The slider value is fixed at 25: step is 100 / 4 = 25, 25 / 25 = 1, and 4 - 1 gives
            // level 3.
            int sens = calculateSensitivity(25);

            // ratio of the max Tri which separates the red zone from the yellow one
            double maxTri = ModelValues.getCurrentPhoneModelValues().getDeviceTriMaxValue();
            Log.i(TAG, "maxTri = " + Double.toString(maxTri));
            // Linear interpolation: level 0 gives 1/3 and level 4 gives 2/3. With level 3 the
            // ratio is 1/3 + 3 * (1/3) / 4 = 7/12, about 0.583.
            double currentRedRatio =
                    _minRedZoneRatio + sens * (_maxRedZoneRatio - _minRedZoneRatio)
                            / (_numberOfSensitivityLevels - 1);
            Log.i(TAG, "currentRedRatio = " + Double.toString(currentRedRatio));
            // The green limit is half the yellow one. With maxTri = 120, yellow is 70 and green is
            // 35.
            _yellowZoneLimit = maxTri * currentRedRatio;
            _greenZoneLimit = _yellowZoneLimit / 2;

            Log.i(TAG, "_yellowZoneLimit = " + Double.toString(_yellowZoneLimit));
            Log.i(TAG, "_greenZoneLimit = " + Double.toString(_greenZoneLimit));

            // Both bounds are inclusive: with the limits above, 35 is GREEN, 70 is YELLOW and 70.1
            // is RED.
            if (tri <= _greenZoneLimit) {
                return RadioState.GREEN;
            }
            else if (tri <= _yellowZoneLimit) {
                return RadioState.YELLOW;
            }
            else {
                return RadioState.RED;
            }

        }

        /**
         * Provides the sensitivity (int value from {0, 1, 2, 3, 4}), previously discretized
         * @param sens between {0, ..., 100}
         * @return the discretized sensitivity, inverted so that 100 gives 0
         */
        public static int calculateSensitivity(int sens) {
            // The step is 100 / 4 = 25, and integer division floors sens / step, so 0–24 gives 4,
            // 25–49 gives 3, 99 gives 1 and only 100 gives 0. Only inputs from 0 to 100 land in
            // 0..4.
            int step = MAX_PROGRESS_BAR / (_numberOfSensitivityLevels - 1);
            return (_numberOfSensitivityLevels - 1) - (sens / step);
        }
    }

    /**
     * Converts InputStream to String
     * 
     * @param is
     *            stream to read, closed afterwards; null gives an empty string
     * @return the stream content, each line ending with a newline
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is) throws IOException {

        String result = "";

        if (is != null) {

            StringBuilder writer = new StringBuilder();

            try {
                // The bytes are decoded as UTF-8. readLine strips a \n, \r or \r\n terminator and
                // the loop adds a single \n, so "a\r\nb" becomes "a\nb\n".
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    writer.append(line).append("\n");
                }
            }
            finally {
                // The source stream is closed in finally, so it is closed even when reading
                // throws. The exception still propagates and no result is returned.
                is.close();
            }
            result = writer.toString();
        }

        return result;
    }

    /**
     * Converts InputStream to bytes[]
     * 
     * @param is
     *            stream to read
     * @return the bytes read
     * @throws IOException
     */
    public static byte[] getBytes(InputStream is) throws IOException {

        int len;
        int size = 4096;
        byte[] buf;

        // A ByteArrayInputStream reports its exact remaining count, so one read of that size
        // drains it. An exhausted stream yields an empty array.
        if (is instanceof ByteArrayInputStream) {
            size = is.available();
            buf = new byte[size];
            len = is.read(buf, 0, size);
        }
        else {
            // Any other stream is copied in chunks of up to 4096 bytes until read returns -1. A
            // 10000-byte stream takes at least three reads. Neither branch closes the stream.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            buf = new byte[size];
            while ((len = is.read(buf, 0, size)) != -1) {
                bos.write(buf, 0, len);
            }
            buf = bos.toByteArray();
        }

        return buf;
    }

    /**
     * 
     * @param act
     * @return true when mobile or Wi-Fi is connected, or when the state cannot be read
     */
    public static boolean isNetworkAvailable(Context act) {

        ConnectivityManager conMgr =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean result = true;
        try {
            // Any exception leaves the result true. A network type that has no info counts as not
            // connected, and Wi-Fi is still checked.
            NetworkInfo mobileInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Only the CONNECTED state counts, so a network that is still CONNECTING makes this
            // false.
            result =
                    (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
                            || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
        }
        catch (Exception e) {
            Log.e(TAG, "exception when trying to get connectivity status");
        }
        return result;
    }

    /**
     * Builds a sharing intent for twitter, falling back to the browser
     * 
     * @param c
     *            Context
     * @return twitter intent for tweeting
     */
    public static Intent findTwitterClient(Context c) {
        // The match is against the activity class name alone, compared exactly.
        final String twitterPackageName = "com.twitter.android.PostActivity";
        // This probe intent is only used to list the activities that accept plain-text sends. Both
        // paths below replace it before it is returned, so the result is never null.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, "it works");
        i.setType("text/plain");
        // The invite link resource is substituted into the content format string, and the result
        // is the text that is sent or put in the URL.
        String message =
                String.format(c.getString(R.string.invite_friend_twitter_content),
                        c.getString(R.string.invite_link_twitter));
        Intent resultIntent = null;
        final List<ResolveInfo> matches = c.getPackageManager().queryIntentActivities(i, 0);
        boolean foundTwitter = false;
        for (final ResolveInfo info : matches) {
            if (twitterPackageName.equals(info.activityInfo.name)) {
                final ActivityInfo activity = info.activityInfo;
                final ComponentName name = new ComponentName(activity.applicationInfo.packageName,
                        activity.name);

                i = new Intent(Intent.ACTION_SEND);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK lets the intent be started from a non-Activity context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setComponent(name);
                i.putExtra(Intent.EXTRA_TEXT, message);
                foundTwitter = true;
                resultIntent = i;
                break;
            }
        }

        // When no installed activity matches, the message goes to the web tweet URL, opened
        // explicitly in the stock browser component.
        if (!foundTwitter) {
            Uri uriUrl = Uri.parse("https://twitter.com/intent/tweet?text=" + message);
            i = new Intent(Intent.ACTION_VIEW, uriUrl);
            final ComponentName name = new ComponentName("com.android.browser",
                    "com.android.browser.BrowserActivity");
            i.setComponent(name);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            resultIntent = i;
        }
        return resultIntent;
    }

    /**
     * Only builds the URI, of the form contacts/<id>/photo. No query is made, so a URI comes back
     * even for a contact without a photo.
     */
    public static Uri getContactPhotoUri(long contactId) {

        Uri uriContact =
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(uriContact, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Log.d(TAG, "photo uri " + photoUri);
        return photoUri;
    }

    /**
     * Looks up Email data rows whose address equals contactEmailAddress and turns the contact id
     * of the first row into a photo URI. Returns null when the query yields no cursor or no row
     * matches.
     */
    public static Uri getContactPhotoUri(Context context, String contactEmailAddress) {

        Uri uriContactPhoto = null;
        String photoID = null;

        Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String projection[] = new String[] {
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID };
        String whereEmailAddressEquals =
                ContactsContract.CommonDataKinds.Email.DATA + " = ? ";
        Cursor phonesCursor =
                context.getContentResolver().query(uriEmail, projection, whereEmailAddressEquals,
                        new String[] { contactEmailAddress }, null);

        if (phonesCursor == null) {
            return null;
        }
        try {
            // The sort order is null, so when several contacts share the address, the first row in
            // provider order wins.
            if (phonesCursor.getCount() > 0) {

                phonesCursor.moveToFirst();

                int contactIdIndex =
                        phonesCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                // Despite its name, photoID holds the CONTACT_ID column. A value that is not
                // numeric makes parseLong throw NumberFormatException.
                photoID = phonesCursor.getString(contactIdIndex);

                uriContactPhoto = getContactPhotoUri(Long.parseLong(photoID));
            }
        }
        finally {
            phonesCursor.close();
        }

        return uriContactPhoto;
    }

    /**
     * Returns the photo blob of the contact as an in-memory stream. Returns null when the query
     * yields no cursor, there is no row, or the blob is null.
     */
    public static InputStream openPhoto(ContentResolver cr, long contactId) {

        Uri uriContact =
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri =
                Uri.withAppendedPath(uriContact,
                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor =
                cr.query(photoUri, new String[] { ContactsContract.Contacts.Photo.PHOTO }, null,
                        null, null);

        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    // The blob is read into a byte array before the cursor closes, so the returned
                    // stream stays readable after finally runs.
                    return new ByteArrayInputStream(data);
                }
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Returns the CONTACT_ID of the first Email row whose address matches. 0 means no cursor or no
     * match.
     */
    public static long getContactPhotoId(Context context, String contactEmailAddress) {

        Uri uriEmail = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        String projection[] = new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID };
        String whereEmailAddressEquals =
                ContactsContract.CommonDataKinds.Email.DATA + " = ? ";

        Log.i(TAG, "search contact photo id" + whereEmailAddressEquals);

        Cursor phonesCursor = null;

        phonesCursor =
                context.getContentResolver().query(uriEmail, projection, whereEmailAddressEquals,
                        new String[] { contactEmailAddress }, null);

        if (phonesCursor != null) {

            if (phonesCursor.getCount() > 0) {

                phonesCursor.moveToFirst();

                // Index 0 is CONTACT_ID, the only column in the projection.
                String photoID = phonesCursor.getString(0);
                phonesCursor.close();

                Log.i(TAG, "photo id for " + contactEmailAddress + ": " + photoID);

                return Long.parseLong(photoID);
            }
            else
                phonesCursor.close();
        }

        return 0;
    }

    /**
     * Can be called from any thread, because the work is posted through runOnUiThread. The view is
     * looked up when the runnable runs, and a missing view is only logged.
     */
    public static void startRefreshingAnimation(final Activity act, final int imageId) {

        Runnable startRefreshingAnimation = new Runnable() {

            @Override
            public void run() {

                ImageView image = (ImageView) act.findViewById(imageId);

                if (image != null) {

                    image.setVisibility(View.VISIBLE);
                    image.setEnabled(true);

                    // The rotate animation is loaded fresh on each call.
                    Animation rotate = AnimationUtils.loadAnimation(act, R.anim.rotate);
                    image.startAnimation(rotate);
                }
                else {
                    Log.i(TAG, "image "+ imageId + "is null");
                }
            }
        };

        act.runOnUiThread(startRefreshingAnimation);
    }

    /**
     * Counterpart of startRefreshingAnimation. It clears the animation and hides the image as
     * INVISIBLE, so the image keeps its layout space. A missing view is silently ignored.
     */
    public static void stopRefreshingAnimation(final Activity act, final int imageId) {

        Runnable stopRefreshingAnimation = new Runnable() {

            @Override
            public void run() {

                ImageView image = (ImageView) act.findViewById(imageId);

                if (image != null) {

                    image.clearAnimation();
                    image.setVisibility(View.INVISIBLE);
                }
            }
        };

        act.runOnUiThread(stopRefreshingAnimation);
    }

    /**
     * Builds a new drawable on each call, running top to bottom from the white color to the
     * white_end color.
     */
    public static Drawable getWhiteBackgroundWithGradient(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                context.getResources().getColor(R.color.white),
                context.getResources().getColor(R.color.white_end)
        });
    }

}
