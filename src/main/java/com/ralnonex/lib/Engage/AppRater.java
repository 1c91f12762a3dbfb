/*
 * Decides when to offer a rate-the-app prompt and runs that prompt. All state lives in the private
 * "apprater" SharedPreferences: a launch counter and two flags. checkRateUsDialog bumps the
 * counter and reports whether to prompt. showRateDialog fills a Dialog supplied by the caller, and
 * its buttons set the flags that make later checks return false.
 */
package com.ralnonex.lib.Engage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.ralnonex.lib.R;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

/**
 * App rater to promote google play
 */
public class AppRater {
    /**
     * The counter must strictly exceed this threshold, so the eighth checkRateUsDialog call is the
     * first one that can return true.
     */
    private final static int LAUNCH_COUNT = 7;
    /**
     * Set by the "no thanks" button; changing this stored key string would make flags already
     * saved under the old key unreadable.
     */
    private final static String DONT_SHOW = "downShowAgain";
    private final static String COUNTER = "counter";
    /**
     * Set only after the store intent has started without throwing.
     */
    private final static String RATE_DONE = "rateDone";

    /**
     * A missing key reads as 0, so the first call stores 1; commit() writes before returning.
     */
    public static void increaseCounter(Context mContext) {
        SharedPreferences sp = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        int counter = sp.getInt(COUNTER, 0);
        sp.edit().putInt(COUNTER, ++counter).commit();
    }

    public static boolean checkRateUsDialog(Context mContext) {
        // Increments before reading, so this call counts: after eight calls the counter is 8, and
        // with neither flag set 8 > 7 gives true. Every later call also returns true until a
        // button sets a flag.
        increaseCounter(mContext);
        SharedPreferences sp = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);

        // Despite its name, showAgain holds the DONT_SHOW flag, which becomes true after the user
        // declines.
        boolean showAgain = sp.getBoolean(DONT_SHOW, false);
        boolean rated = sp.getBoolean(RATE_DONE, false);
        int counter = sp.getInt(COUNTER, 0);

        if (!showAgain && !rated && counter > LAUNCH_COUNT)
            return true;
        return false;
    }

    /**
     * Joins the app_rater_url resource with this package name; the yes button builds the same URI
     * inline.
     */
    public static Uri getPlayStoreURI(final Context mContext) {
        return Uri.parse(mContext.getResources().getString(R.string.app_rater_url) + mContext.getPackageName());
    }

    public static void showRateDialog(final Context mContext, final Dialog dialog) {
        final SharedPreferences sp = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();

        RalnonexFlurry.logEvent("app_rater_dialog_shown");

        // Replaces the dialog's content, so both button lookups below depend on rate_app_layout
        // defining those ids.
        dialog.setContentView(R.layout.rate_app_layout);

        Button b1 = (Button) dialog.findViewById(R.id.button_rate_us_yes);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RalnonexFlurry.logEvent("app_rater_dialog_rate_app_selected");
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mContext.getResources().getString(R.string.app_rater_url) + mContext.getPackageName()));
                    // Task flags are added only when the url_for_sar resource is non-empty;
                    // FLAG_INCLUDE_STOPPED_PACKAGES is added as well only on API 11 (Honeycomb) or
                    // later.
                    if (!mContext.getResources().getString(R.string.url_for_sar).equals("")) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        }
                    }
                    mContext.startActivity(intent);
                    // Reached only if startActivity did not throw, so a failed launch leaves
                    // RATE_DONE false and the prompt can come back.
                    editor.putBoolean(RATE_DONE, true).commit();
                } catch (Exception ex) {
                    Log.e("AppRater", "Error finding user's Google Play");
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_google_play_not_found), Toast.LENGTH_LONG).show();
                }
                // Dismisses whether or not the launch succeeded.
                dialog.dismiss();
            }
        });

        Button b3 = (Button) dialog.findViewById(R.id.button_rate_us_no);
        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RalnonexFlurry.logEvent("app_rater_dialog_no_thanks_hit");
                // Silences checkRateUsDialog for good, since nothing here clears this flag.
                editor.putBoolean(DONT_SHOW, true).commit();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
