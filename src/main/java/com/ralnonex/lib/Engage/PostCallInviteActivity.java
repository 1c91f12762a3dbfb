/*
 * Shows a prompt after a call that asks the user either to email-invite up to six contacts or to
 * share on Facebook, and the application's invite policy picks which. onCreate calls
 * shouldLaunchActivity to decide whether to show anything, builds the dialog, then runs
 * HappyMomentAsyncTask. Its doInBackground fills four parallel lists (ids, weights, emails, names)
 * from starred contacts, the recent call log and random contacts. Its onPostExecute either ranks
 * those lists into six avatars or switches the dialog to the Facebook layout. onPause saves the
 * shown contacts to preferences, onStop may start a relaunch service, and the next creation
 * restores from those keys before it queries anything.
 */
package com.ralnonex.lib.Engage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spannable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.SendPostCallInvitationTask;
import com.ralnonex.lib.Server.ServerUpdaterUtil;
import com.ralnonex.lib.Service.DB.StatisticsDBInterface;
import com.ralnonex.lib.Service.RelaunchHappyMomentDialogService;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.ui.RalnonexDialog;
import com.ralnonex.lib.ui.RalnonexFacebookShareButton;
import com.ralnonex.lib.ui.RalnonexHappyMomentAvatar;
import com.ralnonex.lib.ui.RalnonexTypefaceSpan;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Vector;

/**
 * Registered as the observer of each avatar's notifier in launchEmailInviteDialog, so each
 * selection change reaches update() below, which relabels the button.
 */
public class PostCallInviteActivity extends Activity implements Observer
{
    
    private static final String TAG = PostCallInviteActivity.class.getSimpleName();
    /**
     * Preference key counting how many times shouldLaunchActivity approved a launch; it is read
     * into launchTime and incremented on each approval.
     */
    public static final String NUM_OF_LAUNCHED_TIME = "numOfLauchedTime";
    public static final int MAX_HAPPY_MOMENT_LAUNCH_TIME = 2;
    public static final int NUM_OF_CONTACTS_TO_SHARE = 6;
    /**
     * Ranking weights: this one is 1073741824 and the favorite weight is 1073741823. Any real call
     * count from the log sits far below both, so favorites outrank any frequent caller and the
     * last-call entry outranks favorites by exactly one. launchEmailInviteDialog maps these ranges
     * back to assignment labels.
     */
    private static final int WEIGHT_LAST_CALL_CONTACT = Integer.MAX_VALUE/2+1;
    private static final int WEIGHT_FAVORITE_CONTACT = Integer.MAX_VALUE/2;
    /**
     * Labels appended once each to contactAssignment as ranked contacts are placed, then passed to
     * the analytics events and to the invitation task.
     */
    public static final String CONTACT_ASSIGNMENT_LASTCALL = "lastcall";
    public static final String CONTACT_ASSIGNMENT_FAVORITE = "favorite";
    public static final String CONTACT_ASSIGNMENT_FREQUENT = "frequent";
    public static final String CONTACT_ASSIGNMENT_RANDOM = "random";
    public static final int CALL_LOG_SEARCH_ITEMS_LIMIT = 100;
    /**
     * Used both as intent extra names and as preference keys: onPause stores the times under the
     * same names, so a recreation without extras falls back to them.
     */
    public static final String INTENT_EXTRA_TIME_AFTER_FEEDBACK = "afterFeedbackTime";
    public static final String INTENT_EXTRA_TIME_AFTER_ALERT = "afterAlertTime";
    /**
     * When this extra is present, its value replaces the result of shouldLaunchActivity as the
     * decision to show the dialog.
     */
    public static final String INTENT_EXTRA_SHOULD_SHOW_DIALOG = "shouldShowDialog";
    /**
     * Saved-state keys, each suffixed with the slot index 0 to 5, e.g. "savedId3"; IS_STATE_SAVED
     * marks that a saved set is waiting to be restored.
     */
    private static final String SAVE_ID = "savedId";
    private static final String SAVE_NAME = "savedName";
    private static final String SAVE_EMAIL = "savedEmail";
    private static final String SAVE_AVATAR = "savedAvatarState";
    private static final String SAVE_FREQ = "savedFrequency";
    private static final String IS_STATE_SAVED = "isStateSaved";
    
    /**
     * Invite policies show the email dialog and Post policies show the Facebook share dialog.
     * InvitePost policies show the email dialog but fall back to Facebook when fewer than six
     * contacts were found. onPostExecute shows nothing for NotSet and Disabled.
     */
    public enum InvitePolicy {NotSet, Disabled, InviteFeedback, InviteAlert, PostFeedback, PostAlert, InvitePostFeedback, InvitePostAlert};
    Dialog dialog;
    RalnonexApplication app;
    SharedPreferences prefs;
    /**
     * Holds the count as read at creation, before shouldLaunchActivity stores the incremented
     * value; the deactivation test and the show events use this pre-increment number.
     */
    int launchTime;
    /**
     * Read from the intent or else from preferences. A value of 0 or below blocks the matching
     * feedback or alert policy in shouldLaunchActivity, and the feedback time goes through
     * secsToMinutes for the message text.
     */
    int afterFeedbackTime;
    int afterAlertTime;
    /**
     * String resource of the randomly chosen button label, kept so update() can restore it after
     * switching to the "next time" label.
     */
    int chosenButtonStringRsc;
    InvitePolicy invitePolicy;
    TextView title;
    TextView bodyMessage;
    Button button;
    /**
     * Four parallel lists: index k in each belongs to the same contact, so every add, remove or
     * reorder must touch all four together. Weights in frequencies are call counts, the favorite
     * or last-call constants, 0 for random picks whose name differs from the address, or -1 for
     * random picks whose name equals it.
     */
    Vector<String> idStrings = new Vector<String>();
    Vector<Integer> frequencies = new Vector<Integer>();
    Vector<String> emailStrings = new Vector<String>();
    Vector<String> nameStrings = new Vector<String>();
    /**
     * Non-blank cached caller names collected from the call log; getPhoneAndIdsWithEmail limits
     * its phone lookup to contacts with these display names.
     */
    Set<String> contactedNames = new HashSet<String>();
    RalnonexHappyMomentAvatar avatar1, avatar2, avatar3, avatar4, avatar5, avatar6;
    LinkedList<RalnonexHappyMomentAvatar> avatars = new LinkedList<RalnonexHappyMomentAvatar>();
    TextView name1, name2, name3, name4, name5, name6;
    LinkedList<TextView> names = new LinkedList<TextView>();
    boolean isLastCallIncluded = false;
    /**
     * Comma-separated list of the assignment labels of the shown contacts, built by
     * addContactAssignment and sent with the analytics events and the invitation task.
     */
    String contactAssignment = "";
    /**
     * Selects which cancel event the dialog's back key logs; launchFacebookDialog sets it false,
     * and onPause saves state only while it is true.
     */
    boolean isDialogInvite = true;
    
    boolean shouldShowDialog = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The candidate loaders and the view setup below only append, so each creation starts from
        // empty lists.
        idStrings.clear();
        frequencies.clear();
        emailStrings.clear();
        nameStrings.clear();
        avatars.clear();
        names.clear();
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        app = (RalnonexApplication) getApplicationContext();
        
        launchTime = prefs.getInt(NUM_OF_LAUNCHED_TIME, 0);
        // The intent extra wins; otherwise the value onPause saved, otherwise 0, which blocks a
        // feedback policy in shouldLaunchActivity.
        afterFeedbackTime = getIntent().getIntExtra(INTENT_EXTRA_TIME_AFTER_FEEDBACK, prefs.getInt(INTENT_EXTRA_TIME_AFTER_FEEDBACK, 0));
        afterAlertTime = getIntent().getIntExtra(INTENT_EXTRA_TIME_AFTER_ALERT, prefs.getInt(INTENT_EXTRA_TIME_AFTER_ALERT, 0));
        
        // Read before the launch check, which rejects NotSet and Disabled.
        invitePolicy = app.getPostCallInvitePolicy();            
                
        long time = System.currentTimeMillis();
        // Java evaluates the default argument before getBooleanExtra runs. So shouldLaunchActivity
        // always executes, and on approval it updates the launch counter and the last-invite time,
        // even when the extra supplies the answer.
        shouldShowDialog = getIntent().getBooleanExtra(INTENT_EXTRA_SHOULD_SHOW_DIALOG, shouldLaunchActivity(invitePolicy));
        
        if (!shouldShowDialog)
        {
            // No dialog is built on this path, so onStop finds dialog null and takes its branch
            // that clears saved state and stops the relaunch service.
            finish();            
        }
        else
        {
            
            Log.i(TAG, "should launch activity takes" + (System.currentTimeMillis()-time));
            
            // The dialog, message, title and button views are looked up once here and reused by
            // both the email and Facebook layouts; onPostExecute relies on them existing.
            dialog = new RalnonexDialog(this);
            dialog.setContentView(R.layout.happy_moment_invite_dialog_layout);
            bodyMessage = (TextView) dialog.findViewById(R.id.happy_moment_message);
            button = (Button) dialog.findViewById(R.id.happy_moment_button);
            title = (TextView) dialog.findViewById(R.id.happy_moment_title);
            
            // this is an async call which eventually call doInBackground and onPostExecute
            HappyMomentAsyncTask task = new HappyMomentAsyncTask();
            // Contact and call-log queries run in doInBackground off the main thread. All view
            // work happens in onPostExecute, after the lists are complete.
            task.execute();
        }
    }

    // Determine if to launch the a happy moment prompt
    private boolean shouldLaunchActivity(InvitePolicy invitePolicy) 
    {
        // Approval has side effects further down (launch counter, last-invite time, possibly the
        // active flag), so each call that returns true counts as a launch.
        boolean shouldLaunch = false;

        // The application's active flag must be on and the policy must be neither Disabled nor
        // NotSet before any timing check applies.
        if ( (app.getPostInviteActive()) && (!invitePolicy.equals(InvitePolicy.Disabled)) && ( !invitePolicy.equals(InvitePolicy.NotSet)))
        {
            long lastTime = app.getLastPostInviteTime();
            // A negative stored time means no earlier invite was recorded, so the first one is
            // approved straight away.
            if (lastTime < 0)
                shouldLaunch = true;
            else 
            {
                // 1000l*60*60*24*7 is 604,800,000 ms, computed in long because of the l suffix.
                // For example, an invite 3 days ago blocks this one, while one 8 days ago allows
                // it.
                if (System.currentTimeMillis() > lastTime + 1000l*60*60*24*7) // one week
                    shouldLaunch = true;
                else
                    Log.d(TAG, "First invitation happened within one week");
            }
        }

        // if enough time after feedback or alert
        if (shouldLaunch) 
        {
            // Feedback policies need a positive time after feedback, and alert policies need a
            // positive time after alert. Each policy belongs to at most one group, so at most one
            // of the two tests applies.
            if ( (invitePolicy .equals(InvitePolicy.InviteFeedback)) || 
                    (invitePolicy.equals(InvitePolicy.PostFeedback))    || 
                    (invitePolicy.equals(InvitePolicy.InvitePostFeedback)) )
            {
                if (afterFeedbackTime <= 0)
                    shouldLaunch = false;
            }

            if ( (invitePolicy .equals(InvitePolicy.InviteAlert)) || 
                    (invitePolicy.equals(InvitePolicy.PostAlert))    || 
                    (invitePolicy.equals(InvitePolicy.InvitePostAlert)) )
            {
                if (afterAlertTime <= 0)
                    shouldLaunch = false;
            }
        }

        if (shouldLaunch) 
        {
            // Deactivate the invite once it is launched for the second time
            if (launchTime == 1)
                app.setPostInviteActive(false);

            // commit() writes synchronously, so the new count and time are stored before the
            // dialog is built.
            prefs.edit().putInt(PostCallInviteActivity.NUM_OF_LAUNCHED_TIME, launchTime + 1).commit();
            app.setLastPostInviteTime(System.currentTimeMillis());
        }

        return shouldLaunch;
    } 

    /**
     * Each loader below appends to the activity's four parallel lists from the background thread.
     * The ranking in launchEmailInviteDialog then reads those lists in onPostExecute, after
     * loading ends.
     */
    public class HappyMomentAsyncTask extends AsyncTask<Void, Void, Boolean>
    {

        // Initialize the resources for the email invitation menu
        // This is done by calling other methods to query contacts and calllog
        private boolean initResourceForEmailInviteDialog() 
        {
            // The method returns false only for an InvitePost policy when fewer than six contacts
            // with email were found. The restore path returns true without counting.
            boolean doesSwitchToFacebook = false;
            
            // Only for retrieving the state of the activity
            if (prefs.getBoolean(IS_STATE_SAVED, false))
            {
                // Restore path: reads the six slots onPause wrote and deletes each key.
                // IS_STATE_SAVED stays set because selectAvatar, which runs later in
                // onPostExecute, reads that flag to restore selections and then clears it.
                for (int i = 0; i < NUM_OF_CONTACTS_TO_SHARE; i++)
                {
                    idStrings.add(prefs.getString(SAVE_ID + i, null));
                    // A missing slot weight defaults to a large negative value, which the ranking
                    // labels random.
                    frequencies.add(prefs.getInt(SAVE_FREQ + i, -1073741823));
                    nameStrings.add(prefs.getString(SAVE_NAME + i, null));
                    emailStrings.add(prefs.getString(SAVE_EMAIL + i, null));
                    
                    prefs.edit().remove(SAVE_ID + i).commit();
                    prefs.edit().remove(SAVE_FREQ + i).commit();
                    prefs.edit().remove(SAVE_NAME + i).commit();
                    prefs.edit().remove(SAVE_EMAIL + i).commit();
                }
            }
            else {
                // Starred contacts and call-log matches are loaded first; random contacts only top
                // the lists up to six.
                getCandidates();
                
                // Passes the shortfall; for example, 4 candidates found means 2 random contacts
                // are requested.
                if (emailStrings.size() < NUM_OF_CONTACTS_TO_SHARE)
                    getRandomEmail(NUM_OF_CONTACTS_TO_SHARE - emailStrings.size()); // auto fill in with random contacts
                                    
                // finish() here only requests the end and the return value stays true.
                // onPostExecute still runs, and launchEmailInviteDialog repeats this count check
                // and returns before the ranking touches the short lists.
                if (emailStrings.size() < NUM_OF_CONTACTS_TO_SHARE) // if still not enough
                {
                    if ( (invitePolicy.equals(InvitePolicy.InviteAlert)) || (invitePolicy.equals(InvitePolicy.InviteFeedback)) )
                    {
                        Log.d(TAG, "not enough contacts, invite cancelled");
                        // this will trigger onDestroy() and end the session
                        finish();
                    }
                    else if ( (invitePolicy.equals(InvitePolicy.InvitePostFeedback)) || (invitePolicy.equals(InvitePolicy.InvitePostAlert)) )
                    {
                        Log.d(TAG, "not enough contacts, role to facebook share");
                        doesSwitchToFacebook = true; //auto fill in with facebook
                    }
                }
            }
            
            return (!doesSwitchToFacebook); // if we need to launch email invite dialog
        }
        
        // internal method to get the list of candidates 
        private void getCandidates() 
        {
            /*
             * 1st, add the starred contacts with email (@getFavoriteContact)
             * 2nd, count the calls per phone number in the recent call log (@getPhoneNumbersWithFreqsFromCallLog)
             * 3rd, map those phone numbers to ids of contacts with email (@getPhoneAndIdsWithEmail)
             * 4th, load the emails and names of the matched contact ids
             */            
            getFavoriteContact();
            
            long time = System.currentTimeMillis();
            
            // Looks back over a 20-day call window.
            HashMap<PhoneNumberString, Integer> phoneNumberFreqs = getPhoneNumbersWithFreqsFromCallLog(20);
            
            long secondTime = System.currentTimeMillis();
            Log.i("timing get candidate", "after querying Calllog: " + (secondTime - time));
            
            // Null comes back only when the call-log cursor itself is null; the lists then hold
            // only starred contacts.
            if (phoneNumberFreqs == null) {
                return;
            }

            // Null when no named caller was collected, in which case nothing from the call log can
            // be matched.
            HashMap<PhoneNumberString, String> phoneNumberIds = getPhoneAndIdsWithEmail();
            
            if (phoneNumberIds == null) {
                return;
            }
            
            long thirdTime = System.currentTimeMillis();
            Log.i("timing get candidate", "after loading: " + (thirdTime - secondTime));
            
            PriorityQueue<StringIntPair> idFreqQueue = new PriorityQueue<StringIntPair>();
            HashMap<String, Integer> idFreq = new HashMap<String, Integer>();

            Iterator<Map.Entry<PhoneNumberString, Integer>> iter = phoneNumberFreqs.entrySet().iterator();
            Integer freq;
            String id;
            // Stops once 12 matches are queued (twice NUM_OF_CONTACTS_TO_SHARE). Which matches get
            // in follows the HashMap iteration order, not the call counts. PhoneNumberString keys
            // let a log number match a contact number written in a different format.
            while(iter.hasNext() && (idFreqQueue.size() <= NUM_OF_CONTACTS_TO_SHARE*2-1)) {
                Map.Entry<PhoneNumberString, Integer> entry = iter.next();
                id = phoneNumberIds.get(entry.getKey());
                
                if (id != null)
                {
                    freq = entry.getValue();
                    // If two numbers belong to the same contact, the later count replaces the
                    // earlier one here, while the queue holds that id twice.
                    idFreq.put(id, freq);
                    idFreqQueue.offer(new StringIntPair(id,freq));
                    Log.i("matched id - freq", id + " | " + freq);
                }
            }
            
            long fourthTime = System.currentTimeMillis();
            Log.i("timing get candidate", "after matching phone numbers: " + (fourthTime - thirdTime));
            
            // Builds one "contact_id = ?" term per queued id, joined by OR; for example, 3 ids
            // give three terms and three selection arguments.
            int size = idFreqQueue.size();
            StringBuilder query = new StringBuilder();
            query.append(ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?");
            for(int i=1; i < size; i++) {
                query.append(" OR " + ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?");
            }
            
            String[] selectionArgs = new String[size];
            // Draining the queue yields ids from lowest to highest weight. This order only fills
            // selectionArgs, because the query passes no sort order.
            for(int i=0; i < size; i++) {
                StringIntPair pair = idFreqQueue.poll();
                selectionArgs[i] = pair.string;
            }
            
            Cursor c = null;
            try {
                c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Contacts.DISPLAY_NAME,}, query.toString(), selectionArgs, null);

                if (c == null)
                    return;
                
                String nameStrTmp;
                String idStr;
                while (c.moveToNext())
                {
                    idStr = c.getString(0);
                    nameStrTmp = c.getString(2);
                    
                    // skip names that were already added
                    if (!nameStrings.contains(nameStrTmp)){
                        idStrings.add(idStr);
                        // The weight is looked up by contact id in idFreq, which holds the call
                        // count of the matched number.
                        frequencies.add(idFreq.get(idStr));
                        emailStrings.add(c.getString(1));
                        nameStrings.add(c.getString(2));
                    
                        Log.i("finally", idStr + "  |  " + c.getString(1) + " | " + c.getString(2));
                    }
                }           
                c.close();
            } catch (Exception e) {
                Log.e(TAG, "sql query error in getCandidates()");
            }

            Log.i("timing get candidate", "after everything: " + (System.currentTimeMillis() - fourthTime));
        }

        // add the starred contacts that have an email, weighted as favorites
        public  void getFavoriteContact() 
        {
            // Subquery restricting to contacts with an email; the data view differs by SDK version
            String dataRestrictedString;
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN) {
                dataRestrictedString = " IN (SELECT DISTINCT " + ContactsContract.Data.CONTACT_ID + " FROM view_data data WHERE (1 AND mimetype_id = 1))";
            }
            else if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                dataRestrictedString = " IN (SELECT DISTINCT " + ContactsContract.RawContacts.CONTACT_ID + " FROM view_data_restricted data WHERE (1 AND mimetype_id = 1))";
            }
            else {
                dataRestrictedString = " IN (SELECT DISTINCT " + ContactsContract.RawContacts.CONTACT_ID + " FROM view_data_restricted data WHERE (1 AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'))";
            }
            
            // first get the favorite contacts
            HashMap<String, String> favIdName = new HashMap<String, String>();
            Cursor c = null;
            
            try {
                // Selects only starred contacts (STARRED = "1") whose id appears in the email
                // subquery, and maps each id to its display name.
                c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.STARRED + " = ? AND " + ContactsContract.Contacts._ID + dataRestrictedString, new String[]{"1"}, null /*order*/);
                while (c.moveToNext())
                {
                    favIdName.put(c.getString(0), c.getString(1));
                    Log.i("favorite contact", c.getString(0) + " | " + c.getString(1));
                }
                c.close();
            } catch (Exception e) {
            }
    
            // create the cursor for emails based on the favorite results
            StringBuilder query = new StringBuilder();
            query.append(ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?");
            // One placeholder per starred id, matching selectionArgs, which is filled from the
            // same key set below.
            for(int i=1, size = favIdName.size(); i < size; i++)
                query.append(" OR " + ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?"); 
            
            String[] selectionArgs = new String[favIdName.size()];
            
            int i=0;
            for (String key : favIdName.keySet())
                selectionArgs[i++] = key;
            
            // Find the email contact lists for each favorite contacts
            try {
                c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA}, query.toString(), selectionArgs, null);
                
                String id;
                String name;
                String email;
                
                while (c.moveToNext()) {
                    id = c.getString(0);
                    // The display name comes from the first query, keyed by contact id.
                    name = favIdName.get(c.getString(0));
                    email = c.getString(1);
                    
                    // Uses the same name check as the other loaders, so a starred contact with
                    // several emails adds only its first row.
                    if (!nameStrings.contains(name)) {
                        idStrings.add(id);
                        // Each added favorite gets the favorite base weight, one below the
                        // last-call weight. Favorites tie with each other, so the one returned
                        // earlier by the query ranks first.
                        frequencies.add(WEIGHT_FAVORITE_CONTACT);
                        nameStrings.add(name);
                        emailStrings.add(email);
                    
                        Log.i("favorite contact", id + " | " + name + " | " + email);
                    }
                }
                
                c.close();
            } catch (Exception e) {
            }
        }

        // Count the calls per phone number within the given number of days; the latest call gets the last call weight
        public HashMap<PhoneNumberString, Integer> getPhoneNumbersWithFreqsFromCallLog(int days) 
        {
            // Keyed by the raw number string while counting; the keys are converted to
            // PhoneNumberString only at the end.
            HashMap<String, Integer> temp = new HashMap<String, Integer>();
            
            Cursor c = null;            
            
            // only try/catch the risky part of the code
            try {
                long now = System.currentTimeMillis();
                // the limit date/time is the given number of days before now
                long limit = now-(days*24*3600*1000);
                // Keeps calls newer than the limit and drops numbers containing '*'. No sort order
                // is passed, so the row order is the provider's.
                c = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME}, "(" + CallLog.Calls.DATE + " > " + limit + ") AND (" + CallLog.Calls.NUMBER + " NOT LIKE '%*%')", null, null);

                if (c == null) {
                    return null;
                }

                // The first row returned gets the last-call weight only if it has a non-blank
                // cached name, and it is not counted as a call. A later row with the same number
                // adds to the weight, e.g. 1073741824 + 1. A first row without a name is skipped
                // entirely.
                if ( c.moveToFirst() ) {
                    String name = c.getString(1);
                    if (name != null && !name.trim().equals("")) {
                        temp.put(c.getString(0), WEIGHT_LAST_CALL_CONTACT);
                        contactedNames.add(name);
                    }
                }
                // Each later row adds 1 to its number's count; for example, three calls from one
                // number give 3.
                while (c.moveToNext()) {
                    String phoneNum = c.getString(0);
                    Integer freq = temp.get(phoneNum);
                    String name = c.getString(1);
                    if (freq == null)
                        temp.put(phoneNum, 1);
                    else temp.put(phoneNum, freq + 1);
                    if (name != null && !name.trim().equals("")) {
                        contactedNames.add(c.getString(1));
                    }
                }

                c.close();
            } catch (Exception e) {
                Log.e(TAG, "sql query error in getPhoneNumbersWithFreqsFromCallLog()");
            }

            // Re-keying merges numbers that PhoneNumberUtils.compare treats as equal. put keeps
            // the first key and overwrites its value, so the merged entry holds whichever value
            // was put last, not a sum.
            HashMap<PhoneNumberString, Integer> map = new HashMap<PhoneNumberString, Integer>();
            
            Iterator<Map.Entry<String, Integer>> iter = temp.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Integer> entry = iter.next();
                map.put(new PhoneNumberString(entry.getKey()), entry.getValue());
            }
            
            return map;        
        }

        // Returns a hashtable with key-value of (phone number, id) based on a list of contacts
        private HashMap<PhoneNumberString, String> getPhoneAndIdsWithEmail() 
        {
            HashMap<PhoneNumberString, String> map = new HashMap<PhoneNumberString, String>();
            
            StringBuilder nameString = new StringBuilder();
          
            // Builds a SQL IN list of quoted names and doubles any embedded single quote: It's Me
            // becomes 'It''s Me'.
            if (!contactedNames.isEmpty()) {
                
                Iterator<String> nameIterator = contactedNames.iterator();
                String name = nameIterator.next();
                if (name != null) {
                    int index = name.indexOf("'");
                    if (index > -1) {
                        Log.i(TAG, "Annoying name: " + name);
                        name = name.replace("'", "''");
                    }
                    nameString.append("'" + name + "'");
                }
                while (nameIterator.hasNext()) {
                    name = nameIterator.next();
                    int index = name.indexOf("'");
                    if (index > -1) {
                        Log.i(TAG, "Annoying name: " + name);
                        name = name.replace("'", "''");
                    }
                    nameString.append(", '" + name + "'");
                }
            }
            else {
                // Without caller names there is nothing to match, and getCandidates stops after
                // the starred contacts.
                return null;
            }
            
            // Subquery restricting to contacts with an email; the data view differs by SDK version
            String dataRestrictedString;
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // Ends with "AND (", whose parenthesis is closed after the name list in the query
                // below.
                dataRestrictedString = " IN (SELECT DISTINCT " + ContactsContract.Data.CONTACT_ID + " FROM view_data data WHERE (1 AND mimetype_id = 1)) AND (";
            }
            else if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                dataRestrictedString = " IN (SELECT DISTINCT " + ContactsContract.RawContacts.CONTACT_ID + " FROM view_data_restricted data WHERE (1 AND mimetype_id = 1)) AND (";
            }
            else {
                dataRestrictedString = " IN (SELECT DISTINCT " + ContactsContract.RawContacts.CONTACT_ID + " FROM view_data_restricted data WHERE (1 AND " + ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')) AND (";
            }
            
            Cursor c = null;
            try {
                // Retrieve phone numbers and contact ids sorted by contact id for all contact names
                c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Phone.DATA, ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + dataRestrictedString + ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " IN (" + nameString.toString() + "))", null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                
                if (c == null) {
                    return null;
                }

                while (c.moveToNext()) {
                    // Numbers that compare equal collapse to one key holding the later row's
                    // contact id. Rows come sorted by contact id, so the larger id is the one
                    // kept.
                    map.put(new PhoneNumberString(c.getString(0)), c.getString(1));
                }
                
                c.close();
            } catch (Exception e) {
                Log.e(TAG, "sql query error in getPhoneAndIdsWithEmail()");
            }
            Log.i("size id - phoneNumber", "" + map.size());
            
            // After a query exception the method returns the map as filled so far, possibly empty,
            // not null.
            return map;
        }
        
        // Adds the email and name if the entry has a name, is new and has a valid email; returns its id, or null if skipped.
        private String idToAdd(Cursor cursor) {
            // The projection must supply contact id, display name and email in columns 0, 1 and 2.
            String id = cursor.getString(0);
            String name = cursor.getString(1);
            String email = cursor.getString(2);
            // if name is not null and the first was not selected already
            if ( name != null && (!idStrings.contains(id)) && (!nameStrings.contains(name)) && (com.ralnonex.lib.Server.ServerUpdaterUtil.isMailValid(email))) {
                emailStrings.add( email );
                nameStrings.add( name );
            } else {
                id = null;
            }
            return id;
        }

        private void getRandomEmail(int remaining) 
        {
            Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
            // idToAdd reads columns 0, 1, 2 as contact id, name and email, so this order must be
            // kept. On the Email URI, Phone.NUMBER names the same data1 column that holds the address.
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone._ID};
        
            /*
             * Note: Trying to pick an email with different name and email first.
             */
            String subjectString = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " != " + ContactsContract.CommonDataKinds.Phone.NUMBER;
            
            Cursor c = null;
            int size;
            String id;
            try {
                c = getContentResolver().query(uri, projection, subjectString, null, null);
                // The row count decides between taking every row and sampling rows at random.
                size = c.getCount();
                ArrayList<Integer> randoms = new ArrayList<Integer>();

                // When the query has no more rows than are needed, every row is offered to idToAdd
                // in cursor order.
                if (size <= remaining) { // Add everything!
                    while (c.moveToNext()) {
                        id = idToAdd(c);
                        if( id!= null) {
                            idStrings.add( id );
                            frequencies.add( 0 );
                        }
                    }
                }
                else { // choose from random positions until we run out of positions
                    // Draws distinct random positions until enough contacts are added or every
                    // position has been tried, so rows rejected by idToAdd cannot stall the loop.
                    // For example, with 50 rows and 2 needed, draws continue until two rows pass
                    // idToAdd.
                    while (remaining > 0 && randoms.size() < size) { // using while loop to account for null names
                        // Math.random() is below 1, so the position always lies in 0 to size-1.
                        int random = (int) ( Math.random()*(size) );
                        if (!randoms.contains(random)) {
                            randoms.add(random);

                            // remember that even if we are not adding, we still need to move to the next option
                            c.moveToPosition(random);
                            id = idToAdd(c);
                            if( id!= null) {
                                idStrings.add( id );
                                frequencies.add(0);
                                remaining--;
                            }
                        }
                    }
                }

                c.close();
                
                // If the cursor for entries without matching name and email was not enough
                if (idStrings.size() < NUM_OF_CONTACTS_TO_SHARE) 
                {
                    // Fill up the remaining empty spaces.  
                    subjectString = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " = " + ContactsContract.CommonDataKinds.Phone.NUMBER;
                    c = getContentResolver().query(uri, projection, subjectString, null, null);
                    size = c.getCount(); // potentially decrease the size
                    // Recomputed from the list size, so rows rejected in the first pass are made
                    // up here.
                    remaining = NUM_OF_CONTACTS_TO_SHARE - idStrings.size(); // potentially increase remaining
                    
                    if (size <= remaining) { // Add everything!
                        while (c.moveToNext()) {
                            id = idToAdd(c);
                            if( id!= null) {
                                idStrings.add( id );
                                frequencies.add( -1 );
                            }
                        }
                    } else { // choose from random positions until we run out of positions
                        // Cleared so that positions drawn on the first cursor are not treated as
                        // used on this one.
                        randoms.clear();
                        while (remaining > 0 && randoms.size() < size) { // using while loop to account for null names
                            int random = (int) ( Math.random()*(size) );
                            if (!randoms.contains(random)) {
                                randoms.add(random);

                                // remember that even if we are not adding, we still need to move to the next option
                                c.moveToPosition(random);
                                id = idToAdd(c);
                                if( id!= null) {
                                    idStrings.add( id );
                                    frequencies.add( -1 );
                                    remaining--;
                                }
                            }
                        }
                    }
                    c.close();
                }

            } catch (Exception e) {
            }
        }
        
        // Loads the contacts for the email invite dialog if the policy needs it; returns whether to show the email dialog
        @Override
        protected Boolean doInBackground(Void... arg0) 
        {
            // The default true also covers NotSet and Disabled, but onPostExecute shows nothing
            // for those.
            boolean shouldLaunchEmailDialog = true;
            
            // If to initialize the resource for the email invite dialog UI
            if ( (invitePolicy .equals(InvitePolicy.InviteFeedback)) ||
                 (invitePolicy.equals(InvitePolicy.InviteAlert))     ||
                 (invitePolicy.equals(InvitePolicy.InvitePostAlert)) ||
                 (invitePolicy.equals(InvitePolicy.InvitePostFeedback)) )
            {
                // Only policies with an invite part load contacts; the result decides between the
                // email and Facebook dialogs.
                shouldLaunchEmailDialog = initResourceForEmailInviteDialog();
            }
            else if ((invitePolicy.equals(InvitePolicy.PostAlert)) || 
                     (invitePolicy.equals(InvitePolicy.PostFeedback)) )
            {
                // Post-only policies skip contact loading entirely and go straight to the Facebook
                // dialog.
                shouldLaunchEmailDialog = false;
            }
            
            return shouldLaunchEmailDialog;
        }

        // Sets up and shows the email invite dialog or the facebook share dialog
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Boolean bShouldLaunchDialog) 
        {
            if ( (invitePolicy != InvitePolicy.NotSet) && (invitePolicy != InvitePolicy.Disabled)) {
                long time = System.currentTimeMillis();
                
                // launch different type of dialog depending on the invite policies
                if (bShouldLaunchDialog) {
                    // Ranking must run first, because it fills the avatar list that selectAvatar
                    // walks to restore saved selections.
                    launchEmailInviteDialog();
                    selectAvatar();
                } else {
                    launchFacebookDialog(invitePolicy, app);
                }
                long time2 = System.currentTimeMillis();
                Log.i(TAG, "setting everything " + (time2-time));
                
                // The dialog receives key events while it is showing, so back is handled here as
                // well as in the activity's onKeyDown.
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                    
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        
                        boolean isReturn;
                        
                        if (keyCode==KeyEvent.KEYCODE_BACK) {
                            Log.d(TAG, "from dialog: postcall_share_cancelled");
                            // isDialogInvite tells whether the email or the Facebook layout was
                            // cancelled.
                            if (isDialogInvite)
                                RalnonexFlurry.logEvent("postcall_invite_cancelled");
                            else RalnonexFlurry.logEvent("postcall_post_cancelled");
                            
                            if (dialog != null){
                                dialog.dismiss();
                                // Nulling the field makes onStop take its non-showing branch,
                                // which clears saved state and stops the relaunch service.
                                dialog = null;
                            }
                            
                            finish();   
                            isReturn = true;
                        }
                        else
                        {
                            // Any other key gets the dialog's default handling.
                            isReturn = dialog.onKeyDown(keyCode, event);
                        }
                        
                        return isReturn;
                        
                    }
                });
          
                try 
                {
                    // The catch covers show() failing once the activity is gone, for example after
                    // finish() on the not-enough-contacts path.
                    dialog.show();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "activity is not running");
                    dialog.dismiss();
                    // Prevents a subsequent dialog.dismiss() attempt from onStop()
                    dialog = null;
                }
                long time3 = System.currentTimeMillis();
                Log.i(TAG, "setting everything " + (time3-time2));
                
            } else {
                Log.e(TAG, "Invite policy shouldn't be notset or disabled in this class");
            }
        }
    }

    
    /**
     * Ordered by weight from low to high, so a PriorityQueue of these polls the lowest weight
     * first. Subtraction stays in int range here because the queued weights are positive counts or
     * the last-call weight plus a count.
     */
    private class StringIntPair implements Comparable<StringIntPair>{
        String string;
        Integer integer;
        
        public StringIntPair(String string, Integer integer)
        {
            this.string = string;
            this.integer = integer;
        }
        
        public String toString()
        {
            return "(" + this.string +", " + this.integer + ")";
        }

        @Override
        public int compareTo(StringIntPair sip) 
        {
            return this.integer - sip.integer;
        }
    }
    
    /**
     * Wraps a raw phone number so that HashMap lookups match by PhoneNumberUtils.compare instead
     * of string equality.
     */
    private class PhoneNumberString {
        
        String str;
        public PhoneNumberString(String str) {
            this.str = str;
        }
        
        public String toString() {
            return str;
        }

        /*
         * PhoneNumberUtils compares two phone numbers by number.  For example 902-555-1234 and (902)555-1234
         * will be considered the same thing.
         */
        public boolean equals(Object obj) {
            return PhoneNumberUtils.compare(this.str, ((PhoneNumberString) obj).str);
        }

        /*
         * HashMap compares hash codes before calling equals().  Numbers that are equal by
         * PhoneNumberUtils may have different string hashes, so always return the same hash code.
         */
        public int hashCode() {
            // Every key lands in one bucket, so each lookup compares against every key in the map.
            return 0;
        }
    }

    /**
     * Builds the email invite layout. It fills six avatar slots with the highest-weighted
     * contacts, sets the message and a random button label, and wires the button to send the
     * invitations.
     */
    private void launchEmailInviteDialog() 
    {
        // If the number of contacts are less than NUM_OF_CONTACTS_TO_SHARE after autofill
        // Do not launch the invite dialog
        if (emailStrings.size() < NUM_OF_CONTACTS_TO_SHARE)
        {
            // Repeats the check from initResourceForEmailInviteDialog because a finish() there
            // does not stop onPostExecute. For Invite policies this return keeps the ranking loop
            // away from lists shorter than six.
            if ( (invitePolicy.equals(InvitePolicy.InviteAlert)) || (invitePolicy.equals(InvitePolicy.InviteFeedback)) )
            {
                Log.d(TAG, "not enough contacts, invite cancelled");
                // this will trigger onDestroy() and end the session
                finish();
                return;
            }
            else if ( (invitePolicy.equals(InvitePolicy.InvitePostFeedback)) || (invitePolicy.equals(InvitePolicy.InvitePostAlert)) )
            {
                Log.d(TAG, "not enough contacts, role to facebook share");
                // InvitePost policies fall back to the Facebook layout on the same dialog instead
                // of ending.
                launchFacebookDialog(invitePolicy, app);
                return;
            }
        }
        isDialogInvite = true;
        
        if ((invitePolicy .equals(InvitePolicy.InviteAlert)) ||
            (invitePolicy .equals(InvitePolicy.InvitePostAlert)))
            title.setText(R.string.happy_moment_title_alert);
        
        // List position i holds avatar slot i+1, and the ranking loop below fills positions in
        // that order.
        avatar1 = (RalnonexHappyMomentAvatar) dialog.findViewById(R.id.happy_moment_avatar1);
        avatar2 = (RalnonexHappyMomentAvatar) dialog.findViewById(R.id.happy_moment_avatar2);
        avatar3 = (RalnonexHappyMomentAvatar) dialog.findViewById(R.id.happy_moment_avatar3);
        avatar4 = (RalnonexHappyMomentAvatar) dialog.findViewById(R.id.happy_moment_avatar4);
        avatar5 = (RalnonexHappyMomentAvatar) dialog.findViewById(R.id.happy_moment_avatar5);
        avatar6 = (RalnonexHappyMomentAvatar) dialog.findViewById(R.id.happy_moment_avatar6);
        avatars.add(avatar1);
        avatars.add(avatar2);
        avatars.add(avatar3);
        avatars.add(avatar4);
        avatars.add(avatar5);
        avatars.add(avatar6);
        
        name1 = (TextView) dialog.findViewById(R.id.name1);
        name2 = (TextView) dialog.findViewById(R.id.name2);
        name3 = (TextView) dialog.findViewById(R.id.name3);
        name4 = (TextView) dialog.findViewById(R.id.name4);
        name5 = (TextView) dialog.findViewById(R.id.name5);
        name6 = (TextView) dialog.findViewById(R.id.name6);
        names.add(name1);
        names.add(name2);
        names.add(name3);
        names.add(name4);
        names.add(name5);
        names.add(name6);
        
        setDialogMessage(invitePolicy, bodyMessage, true);

        int maxFreq;
        int maxFreqIdx;

        // Partial selection sort over the four lists. Each pass finds the highest weight from
        // position i on (the first occurrence wins ties), shows it in slot i and moves it to index
        // i. For example, weights [1073741823, 3, 1073741824, 0, 2, 0, -1] give: pass 0 picks
        // index 2 as lastcall, pass 1 the favorite, passes 2 and 3 the counts 3 and 2 as frequent,
        // and passes 4 and 5 the two zeros as random.
        for(int i=0; i < NUM_OF_CONTACTS_TO_SHARE; i++) {
            // Needs at least six entries, which the size check above secures before the loop.
            maxFreq = Collections.max(frequencies.subList(i, frequencies.size()));
            maxFreqIdx = frequencies.subList(i, frequencies.size()).indexOf( maxFreq ) + i;
            // Thresholds: the last-call weight or above counts as lastcall, anything at or above
            // the favorite base as favorite, positive call counts as frequent, and 0 or below as
            // random.
            if (maxFreq >= WEIGHT_LAST_CALL_CONTACT) {
                Log.d(TAG, "last call included");
                isLastCallIncluded = true;
                addContactAssignment(CONTACT_ASSIGNMENT_LASTCALL);
            }
            else if (maxFreq >= WEIGHT_FAVORITE_CONTACT) {
                addContactAssignment(CONTACT_ASSIGNMENT_FAVORITE);
            }
            else if (maxFreq > 0) {
                addContactAssignment(CONTACT_ASSIGNMENT_FREQUENT);
            }
            else {
                addContactAssignment(CONTACT_ASSIGNMENT_RANDOM);
            }
            // The contact id string is parsed as a long for the avatar, together with its email
            // and name.
            avatars.get(i).setContactId( Long.parseLong(idStrings.get(maxFreqIdx)), emailStrings.get(maxFreqIdx), nameStrings.get(maxFreqIdx));
            // Each avatar's notifier reports selection changes to update().
            avatars.get(i).notifier.addObserver(PostCallInviteActivity.this);
            names.get(i).setText(nameStrings.get(maxFreqIdx));
            // The chosen entry moves to index i in all four lists so they stay aligned: the first
            // six are the ones shown (onPause saves them), and the next pass searches the rest.
            idStrings.add(i, idStrings.remove(maxFreqIdx));
            frequencies.add(i, frequencies.remove(maxFreqIdx));
            emailStrings.add(i, emailStrings.remove(maxFreqIdx));
            nameStrings.add(i, nameStrings.remove(maxFreqIdx));
        }
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                // Any press turns off the active flag that shouldLaunchActivity checks, whether or
                // not anyone was selected.
                app.setPostInviteActive(false);
                
                dialog.dismiss();
                
                int selectedCnt = 0;
                ArrayList<String> infoStringsBcc = new ArrayList<String>();
                boolean viaApi = false;
                
                for (int i = 0; i < avatars.size(); ++i) {
                    if (avatars.get(i).selected) {
                        Log.d(TAG, "send email to" + avatars.get(i).name + ",email:" + avatars.get(i).email);
                        infoStringsBcc.add(avatars.get(i).email);
                        selectedCnt++;
                    }
                }
                // With no selection nothing is sent, but the press is still logged and the
                // activity still finishes.
                if (infoStringsBcc.size() > 0) {
                    // Devices without a Google account hand the BCC list to an email app through a
                    // chooser. Other devices send through SendPostCallInvitationTask with the
                    // button label, the assignment string and the alert flag.
                    if (!ServerUpdaterUtil.isDeviceWithGoogleAccount(PostCallInviteActivity.this)) {
                        viaApi = false;
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
                        emailIntent.setType("text/html");
                         
                        String subject = getString(R.string.about_tell_a_friend_subject);
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format(getString(R.string.about_tell_a_friend_body), getString(R.string.happy_moment_post_nouserid_link))));
                        String[] infoStringsBccArray = new String[infoStringsBcc.size()];
                        for (int i = 0; i < infoStringsBcc.size(); ++i) {
                            infoStringsBccArray[i] = infoStringsBcc.get(i);
                        }
                        emailIntent.putExtra(Intent.EXTRA_BCC, infoStringsBccArray); 
                        startActivity(Intent.createChooser(emailIntent, "Select email application."));
                    }
                    else {
                        viaApi = true;
                        boolean isInviteAlert = false;
                        if (invitePolicy .equals(InvitePolicy.InviteAlert)||
                                invitePolicy .equals(InvitePolicy.InvitePostAlert)) {
                            isInviteAlert = true;
                        }
                        
                        new SendPostCallInvitationTask(PostCallInviteActivity.this, infoStringsBcc, button.getText().toString(), contactAssignment, isInviteAlert).execute();
                    }
                }
                
                // Alert policies log to the alert event and every other policy to the feedback
                // event, each with the label, the selected count, the assignments and the sending
                // path.
                if ((invitePolicy .equals(InvitePolicy.InviteAlert)) ||
                        (invitePolicy .equals(InvitePolicy.InvitePostAlert)))
                {
                    RalnonexFlurry.logInviteAlertDialogButttonPressEvent(button.getText().toString(), selectedCnt, contactAssignment, viaApi);
                }
                else
                {
                    RalnonexFlurry.logInviteFeedbackDialogButttonPressEvent(button.getText().toString(), selectedCnt, contactAssignment, viaApi);
                }

                PostCallInviteActivity.this.finish();
            }
        });
        // The label is picked at random from five. update() swaps it for the "next time" text
        // while nothing is selected.
        button.setText(getInviteButtonText());
        
        if ((invitePolicy .equals(InvitePolicy.InviteAlert)) ||
            (invitePolicy .equals(InvitePolicy.InvitePostAlert)))
            RalnonexFlurry.logInviteAlertDialogShowEvent(launchTime, button.getText().toString(), contactAssignment);
        else RalnonexFlurry.logInviteFeedbackDialogShowEvent(launchTime, button.getText().toString(), contactAssignment);
    }

    /**
     * Restores each slot's selection flag saved by onPause, deletes those keys and clears
     * IS_STATE_SAVED. This finishes the restore that initResourceForEmailInviteDialog started, and
     * it runs after the ranking has filled the avatar list.
     */
    private void selectAvatar() 
    {
        if(prefs.getBoolean(IS_STATE_SAVED, false))
        {
            for (int i = 0; i < NUM_OF_CONTACTS_TO_SHARE; i++) {
                avatars.get(i).selected = prefs.getBoolean(SAVE_AVATAR+i, false);
                avatars.get(i).notifier.update();
                prefs.edit().remove(SAVE_AVATAR+i).commit();
            }
            prefs.edit().putBoolean(IS_STATE_SAVED, false).commit();
            
        }
    }

    /**
     * Picks one of five button labels uniformly, records its resource id in chosenButtonStringRsc
     * and returns its text.
     */
    private String getInviteButtonText() 
    {
        int buttons_txt[] = {R.string.happy_moment_button_click_tellem, 
                             R.string.happy_moment_button_invite, 
                             R.string.happy_moment_button_share, 
                             R.string.happy_moment_button_share_via_email, 
                             R.string.happy_moment_button_send_via_email};
        
        
        double rand = Math.random();
        // Math.random() is in [0,1), so idx ranges from 0 to 4; for example, rand 0.63 gives
        // floor(3.15) = 3, the share-via-email label.
        int idx = (int) Math.floor(buttons_txt.length*rand);
        Log.d(TAG, "rand = " + rand + " idx = " + idx);
        
        //Defensive coding
        if (idx == buttons_txt.length) 
        {
            idx = buttons_txt.length - 1;
        }
        
        chosenButtonStringRsc = buttons_txt[idx];
        return getResources().getString(buttons_txt[idx]);
    }

    /**
     * Writes "text1 text2" into the view and sets text1 in the bundled Roboto Bold font.
     * isInviteDialog picks between the invite wording and the Facebook wording.
     */
    private void setDialogMessage(InvitePolicy invitePolicy, TextView text, boolean isInviteDialog) 
    {
        text.setText("");
        
        Typeface font = Typeface.createFromAsset(getAssets(), "font/Roboto-Bold.ttf");

        String text1 = "";
        String text2 = "";
        // if it is for invitation
        if (isInviteDialog) 
        {
            if ((invitePolicy .equals(InvitePolicy.InviteFeedback)) ||
                 (invitePolicy.equals(InvitePolicy.InvitePostFeedback)))
            {
                // Exactly one minute uses its own string; any other minute count is formatted into
                // the general string.
                int timeInMinutes = StatisticsDBInterface.secsToMinutes(afterFeedbackTime);
                if (timeInMinutes == 1)
                    text1 = getResources().getString(R.string.happy_moment_message_invite_feedback_1_min);
                else text1 = String.format(getResources().getString(R.string.happy_moment_message_invite_feedback_1), timeInMinutes);
                text2 = getResources().getString(R.string.happy_moment_message_invite_feedback_2);
            }
            else if ((invitePolicy .equals(InvitePolicy.InviteAlert)) ||
                     (invitePolicy.equals(InvitePolicy.InvitePostAlert)))
            {
                text1 = getResources().getString(R.string.happy_moment_message_invite_alert_1);
                text2 = getResources().getString(R.string.happy_moment_message_invite_alert_2);
            }
        } 
        else // this is for facebook share dialog
        {
            if ((invitePolicy .equals(InvitePolicy.PostFeedback)) ||
                    (invitePolicy.equals(InvitePolicy.InvitePostFeedback)))
            {
                text1 = String.format(getResources().getString(R.string.happy_moment_message_post_feedback_1), StatisticsDBInterface.secsToMinutes(afterFeedbackTime));
                text2 = getResources().getString(R.string.happy_moment_message_post_feedback_2);
            }
            else if ((invitePolicy .equals(InvitePolicy.PostAlert)) ||
                    (invitePolicy.equals(InvitePolicy.InvitePostAlert)))
            {
                text1 = getResources().getString(R.string.happy_moment_message_post_alert_1);
                text2 = getResources().getString(R.string.happy_moment_message_post_alert_2);
            }
        }
        
        // If no policy branch matched, both parts are empty and only the space is shown.
        text.append(text1);
        text.append(" ");
        text.append(text2);
        Spannable sText = (Spannable) text.getText();
        // The span covers characters 0 to text1.length, so only the first part is bold.
        sText.setSpan(new RalnonexTypefaceSpan("bold", font), 0, text1.length(), 0);
        
    }
        
    
    
    /**
     * Turns the same dialog into the Facebook share layout: it hides the contacts, switches the
     * message and button, and on press opens FacebookActivity with the share message.
     */
    private void launchFacebookDialog(final InvitePolicy invitePolicy, final RalnonexApplication app) 
    {
        // Makes back-key cancels log as a post event and stops onPause from saving contact state.
        isDialogInvite = false;
        
        dialog.findViewById(R.id.contacts_container).setVisibility(View.GONE);

        setDialogMessage(invitePolicy, bodyMessage, false);

        // The button is cast to RalnonexFacebookShareButton further down, so the layout's
        // happy_moment_button must be that class.
        button.setText(R.string.happy_moment_button_share);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                app.setPostInviteActive(false);
                
                dialog.dismiss();
                Intent fb = new Intent(PostCallInviteActivity.this, FacebookActivity.class);
                
                String message = getFacebookShareMessage(invitePolicy);
                fb.putExtra("message", message);
                fb.putExtra("type", PostCallInviteActivity.class.getSimpleName());
                
                // Alert-type policies tag the share as "alert" and all others as "feedback".
                // FacebookActivity receives the message, this class's simple name as type, and
                // that tag.
                if ((invitePolicy.equals(InvitePolicy.PostAlert)) ||
                    (invitePolicy.equals(InvitePolicy.InvitePostAlert)) )
                {
                    RalnonexFlurry.logPostAlertDialogButttonPressEvent();
                    fb.putExtra("inviteType", "alert");
                } else
                {
                    RalnonexFlurry.logPostFeedbackDialogButttonPressEvent();
                    fb.putExtra("inviteType", "feedback");
                }
                startActivity(fb);
                PostCallInviteActivity.this.finish();
            }
        });
        ((RalnonexFacebookShareButton)button).showFacebookIcon = true;
        // The show event is logged as alert or feedback by the same policy grouping, with the
        // pre-increment launch count.
        if ((invitePolicy.equals(InvitePolicy.PostAlert)) ||
            (invitePolicy.equals(InvitePolicy.InvitePostAlert)) )
        {
            RalnonexFlurry.logPostAlertDialogShowEvent(launchTime);
        } else
        {
            RalnonexFlurry.logPostFeedbackDialogShowEvent(launchTime);
        }
    }

    /**
     * Feedback policies include the minute count; every other policy gets the alert text. Each
     * message ends with a space followed by its link string.
     */
    private String getFacebookShareMessage(InvitePolicy invitePolicy) 
    {        
        String message;
        if ((invitePolicy.equals(InvitePolicy.PostFeedback)) ||
                (invitePolicy.equals(InvitePolicy.InvitePostFeedback)) )
        {
            message = String.format(getResources().getString(R.string.happy_moment_message_share_post_feedback), StatisticsDBInterface.secsToMinutes(afterFeedbackTime)) + " ";
            message = message.concat(getResources().getString(R.string.happy_moment_post_feedback_link));
        }
        else
        {
            message = getResources().getString(R.string.happy_moment_message_share_post_alert) + " ";
            message = message.concat(getResources().getString(R.string.happy_moment_post_alert_link));
        }
        
        return message;
    }
    
    /**
     * Appends each label once with a trailing ", "; for example, lastcall, favorite, favorite
     * gives "lastcall, favorite, ". The contains test works because no label is a substring of
     * another.
     */
    private void addContactAssignment(String assignment) {
        if (!contactAssignment.contains(assignment))
            contactAssignment = contactAssignment.concat(assignment +", ");
    }
    
    /**
     * Back pressed on the activity itself ends the prompt; the dialog's own key listener handles
     * back while the dialog has focus.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isReturn;
        
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "from activity: postcall_share_cancelled");
            
            if ( dialog != null && dialog.isShowing() )
            {
                dialog.dismiss();
                dialog = null;
            }
            
            // This will end the session!
            finish();
            
            isReturn = true;
        }
        else
        {
            isReturn = super.onKeyDown(keyCode, event);
        }
        
        return isReturn;
    }
    
    /**
     * Leaving by the user's choice, such as pressing Home, dismisses and finishes. onStop then
     * finds no dialog and does not start the relaunch service.
     */
    protected void onUserLeaveHint() {
        if ( dialog != null && dialog.isShowing() )
        {
            dialog.dismiss();
            dialog = null;
        }
        
        finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop.
        RalnonexFlurry.onStartSession(this);
    }
    
    

    @Override
    protected void onPause() {
        super.onPause();
        // Saves only while the email dialog is showing with its six avatars in place, on Ice Cream
        // Sandwich or newer. Slots 0 to 5 are the shown contacts because the ranking moved them to
        // the front of the lists.
        if (dialog != null && dialog.isShowing() && isDialogInvite && !idStrings.isEmpty() &&
                avatars.size() >= NUM_OF_CONTACTS_TO_SHARE &&
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            prefs.edit().putBoolean(IS_STATE_SAVED, true).commit();
            // Lets onCreate fall back to these times when the activity is recreated without
            // extras.
            prefs.edit().putInt(INTENT_EXTRA_TIME_AFTER_FEEDBACK, afterFeedbackTime).commit();
            prefs.edit().putInt(INTENT_EXTRA_TIME_AFTER_ALERT, afterAlertTime).commit();
            
            for (int i = 0; i < NUM_OF_CONTACTS_TO_SHARE; i++) {
            prefs.edit().putString(SAVE_ID+i, idStrings.get(i)).commit();
            prefs.edit().putInt(SAVE_FREQ+i, frequencies.get(i)).commit();
            // The name comes from the slot's TextView, which after ranking holds the same text as
            // nameStrings at index i.
            prefs.edit().putString(SAVE_NAME+i, names.get(i).getText().toString()).commit();
            prefs.edit().putString(SAVE_EMAIL+i, emailStrings.get(i)).commit();
            prefs.edit().putBoolean(SAVE_AVATAR+i, avatars.get(i).selected).commit();
            }
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Only a dialog still showing at stop starts RelaunchHappyMomentDialogService. The back,
        // user-leave and failed-show paths null the dialog first, so they land in the other
        // branch.
        if ( dialog != null && dialog.isShowing() )
        {
            dialog.dismiss();
            dialog = null;
            
            
            startService(new Intent(this, RelaunchHappyMomentDialogService.class));
        }
        else
        {
            // Clears the restore flag so the next creation queries contacts instead of reading
            // stale slots.
            prefs.edit().putBoolean(IS_STATE_SAVED, false).commit();
            stopService(new Intent(this, RelaunchHappyMomentDialogService.class));
        }
        
        RalnonexFlurry.onEndSession(this);
    }

    /**
     * Called by any avatar's notifier. It counts the selected avatars and shows the chosen label
     * when at least one is selected, otherwise the "next time" label.
     */
    @Override
    public void update(Observable observable, Object data) 
    {
        Log.d(TAG, "avatar updated!");
        int count = 0;

        for (int i = 0; i < avatars.size(); ++i) {
            if (avatars.get(i).selected) {
                Log.d(TAG, "send email to" + avatars.get(i).name + ",email:" + avatars.get(i).email);
                count++;
            }
        }
        
        if (count>0){
            Log.d(TAG, "has more than one selsected!");
            // Restores the label picked by getInviteButtonText, by its resource id.
            button.setText(chosenButtonStringRsc);
        }
        else
        {
            Log.d(TAG, "has no selsected! change text!");
            button.setText(getString(R.string.happy_moment_button_click_nexttime));
        }
    }
}
