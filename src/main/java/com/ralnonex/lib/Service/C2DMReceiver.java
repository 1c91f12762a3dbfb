/*
 * onReceive only chooses a handler by action, and each handler reads its own extras. handleData
 * parses the payload before it touches the notification manager, so a payload that fails to parse
 * or has an unknown type produces neither a notification nor a broadcast. A failure while
 * notifying still lets the broadcast go out. Tapping the notification opens MainActivity with the
 * extra "c2dm" set to "message".
 */
package com.ralnonex.lib.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralnonex.lib.MainActivity;
import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Handles C2DM broadcasts. Registration results update the registration state kept in
 * RalnonexApplication. Data messages become a status bar notification plus a local
 * "com.ralnonex.c2dm_message_received" broadcast. Actions other than REGISTRATION and RECEIVE are
 * ignored.
 */
public class C2DMReceiver extends BroadcastReceiver {
	
		/**
		 * This key is used twice: as the intent extra holding the whole JSON payload and, for
		 * custom messages, as the JSON field holding the display text.
		 */
		private final static String  MESSAGE_MESSAGE_KEY = "message";
		/**
		 * This is the JSON key whose value is put in front of the action text for the four
		 * non-custom message types.
		 */
		private final static String  MESSAGE_OTHER_KEY = "name";
		private final static String  MESSAGE_TYPE_CUSTOM = "custom";
		private final static String MESSAGE_TYPE_KEY = "message_type";
		private final static String MESSAGE_TYPE_FRIEND_INVITE = "friend_invite";
		private final static String MESSAGE_TYPE_FRIEND_ACCEPT = "friend_accept";
	private final static String MESSAGE_TYPE_FAMILY_INVITE = "family_invite";
	private final static String MESSAGE_TYPE_FAMILY_ACCEPT = "family_accept";
		private static final String TAG = C2DMReceiver.class.getSimpleName();	
		
		@Override
	    public void onReceive(Context context, Intent intent) {
	       	String Action = intent.getAction();
	       	if (Action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
	       		Log.d(TAG, "Received C2DM Registration Packet");
	       		handleRegistration(context,intent);
	       	} else if (Action.equals("com.google.android.c2dm.intent.RECEIVE")) {
	       		Log.d(TAG, "Received C2DM Data Packet");
	       		handleData(context,intent);
	       	} 
	    }
	    /**
	     * The "message" extra must be a JSON object with a "message_type" field. Custom messages
	     * show that object's own "message" field as is. The friend and family types produce
	     * "<name> <localized action>": for example, name "N" with type friend_invite gives "N "
	     * followed by the wants_to_be_your_friend string.
	     */
	    private void handleData(Context context, Intent intent) {
	    	String appName = (String) context.getText(R.string.app_name);
			String message = intent.getStringExtra(MESSAGE_MESSAGE_KEY);

			String notificationText = "";
			try {
				JSONObject obj = (JSONObject)new JSONTokener(message).nextValue();
				String message_type = obj.getString(MESSAGE_TYPE_KEY);
			
			// compareTo returning 0 means exact, case-sensitive equality, so "Custom" would not
			// match.
			if (message_type.compareTo(MESSAGE_TYPE_CUSTOM) == 0)
			{
				notificationText = obj.getString(MESSAGE_MESSAGE_KEY);			
			}
			else
			{
				String user_name = obj.getString(MESSAGE_OTHER_KEY);
				// The trailing space separates the name from the action text appended below.
				notificationText += user_name + " ";
				String actionText = "";
				
				if (message_type.compareTo(MESSAGE_TYPE_FRIEND_ACCEPT) == 0)
				{
					actionText = context.getString(R.string.accepted_you_as_a_friend);
				}
				else
				if (message_type.compareTo(MESSAGE_TYPE_FRIEND_INVITE) == 0)
				{
					actionText = context.getString(R.string.wants_to_be_your_friend);
				}
				else
				if (message_type.compareTo(MESSAGE_TYPE_FAMILY_INVITE) == 0)
				{
					actionText = context.getString(R.string.wants_to_be_your_family);
				}
				else
				if (message_type.compareTo(MESSAGE_TYPE_FAMILY_ACCEPT) == 0)
				{
					actionText = context.getString(R.string.accepted_you_as_a_family);
				}
				else
				{
					// Should not happen!
					Log.e(TAG, "No such message type!");
					// Returning here skips both the notification and the update broadcast.
					return;
				}
				
				notificationText += actionText;
			} 
			
		}
		catch(JSONException e)
		{
			// A missing key or unparsable payload ends handling here, before any notification or
			// broadcast.
			return;
		}           
			try {
			NotificationManager notificationManager = 
				(NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
	
			// The ticker reads "<app name>: <text>". The when argument 0 is overwritten below with
			// the current time.
			Notification notification = new Notification(R.drawable.notification_icon,
					new StringBuilder(String.valueOf(appName)).append(": ").append(notificationText).toString(), 0);
		
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("c2dm", "message");
			// With request code -1 and FLAG_UPDATE_CURRENT, each message reuses the same
			// PendingIntent and refreshes its extras. FLAG_ONE_SHOT lets it fire only once.
			PendingIntent contentIntent = PendingIntent.getActivity(context, -1,
					i , PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);	
					
			notification.when = System.currentTimeMillis();
			notification.flags |= Notification.FLAG_AUTO_CANCEL ;
			notification.setLatestEventInfo(context, appName, notificationText, contentIntent);
			// The id is fixed at 0, so a new message replaces the previous notification instead of
			// adding another.
			notificationManager.notify(0, notification);
		
			}
			catch (Exception e)
			{
				// ignored so that the update broadcast below is still sent
			}
				
		// The broadcast carries no extras, so receivers learn only that a message arrived.
		Intent updateIntent = new Intent("com.ralnonex.c2dm_message_received");			
		context.sendBroadcast(updateIntent);
			
	    }
		/**
		 * Extras are checked in priority order: error, then unregistered, then registration_id. An
		 * intent carrying both an error and an id is treated as a failure.
		 */
		private void handleRegistration(Context context, Intent intent) {
	    	String regId = intent.getStringExtra("registration_id"); 
	    	String error = intent.getStringExtra("error");
	    	String unregistered = intent.getStringExtra("unregistered");
	    	
	    	// registration failed
	    	if (error != null) {
	    		// Any error clears the stored id and the registered flag. Only the "ACCOUNT_MISSING"
	    		// code also shows a toast.
	    		Log.e(TAG, String.format("Received error: %s\n",error));
	    		if (error.equals("ACCOUNT_MISSING")) {
	    			Toast.makeText(context, context.getResources().getString(R.string.pls_add_google_account), Toast.LENGTH_LONG).show();
	    		}
	    		((RalnonexApplication)context.getApplicationContext()).setC2DMRegId("");
	    		((RalnonexApplication)context.getApplicationContext()).setC2dmRegistered(false);
	    	// unregistration done
	    	} else if (unregistered != null) {
	    		Log.d(TAG, String.format("Unregistered: %s\n",unregistered));
	            // Unregistration only logs and shows a toast; the stored id and the registered
	            // flag keep their values.
	            Toast.makeText(context, "Unregistered: "+unregistered, Toast.LENGTH_LONG).show();
	    	// last case, we have an actual ID
	    	} else if (regId != null) {
	    		Log.d(TAG, String.format("Got regId: %s",regId));
	    		((RalnonexApplication)context.getApplicationContext()).setC2DMRegId(regId);
	    		((RalnonexApplication)context.getApplicationContext()).setC2dmRegistered(true);
	    		Intent myintent = new Intent("com.ralnonex.c2dm_message_received");
		        // setAction replaces the action passed to the constructor, so this broadcast goes
		        // out with the action "registration".
		        myintent.setAction("registration");
		        
		        context.sendBroadcast(myintent);
	    	}
		}
	}
