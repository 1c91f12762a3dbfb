/*
 * Static helpers that fill the main screen's statistics, exposure and sharing views from
 * RalnonexApplication data and return the pixel heights the caller uses to size its pager. The
 * family and friends pages follow one path: an empty-state height is worked out first, then the
 * general summary and the contact list add their heights, and -1 from either step makes the caller
 * fall back to the empty height. Class-wide state is shared between calls: the loaded contact
 * slices, the number of rows to load, and myExposure. The fetch methods must run before the list
 * views are built, and updateExposureView must run before avatar clicks can read a current
 * myExposure.
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnonex.lib.Engage.FacebookActivity;
import com.ralnonex.lib.Engage.FriendsFamilyListAdapter;
import com.ralnonex.lib.Engage.ShareItemArrayAdapter;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.invite.InviteFriendFamilyActivity;
import com.ralnonex.lib.invite.RalnonexContact;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.lib.ui.RalnonexAvatar;
import com.ralnonex.lib.ui.RalnonexAvatar.Mood;
import com.ralnonex.lib.ui.RalnonexBubbleView;
import com.ralnonex.lib.ui.RalnonexCircleView;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.ArrayList;
import java.util.Locale;

public class UIDataUpdater {
	
	/**
	 * Fixed pixel heights with no density scaling; getEmptyViewHeight multiplies the two
	 * empty-case values by the screen density itself.
	 */
	public static final int HEIGHT_FAMILY_FRIENDS_EMPTY_CASE = 288;// pixels
	public static final int HEIGHT_FAMILY_FRIENDS_EMPTY_CASE_XHDPI = 348;// pixels
	public static final int HEIGHT_ME = 355;// pixels
	public static final int HEIGHT_FAMILY_FRIENDS_REQUEST = 138;// pixels
	/**
	 * Measured in density-independent units; updateFriendsFamilyListView scales it by
	 * densityDpi/160 before adding it to a height.
	 */
	public static final int HEIGHT_SHOW_10_MORE_BTN= 48;
	public static final int HEIGHT_INVITE_MORE_BTN= 48;
	
	/**
	 * Upper bound on how many extra rows one show-more click loads, and on the count shown in its
	 * label.
	 */
	public static final int LIST_VIEW_LOADING_SIZE = 10; //number list items in show more button
	private static String TAG = UIDataUpdater.class.getSimpleName();
	/**
	 * Fraction of the display width that a full exposure bar may take.
	 */
	private static float EXPOSURE_BAR_WEIGHT=0.30f;
	/**
	 * Written by updateExposureView as the ratio of the second to the first value from
	 * getMyStatistics. It is read later by the avatar bubble listener, so it holds the value from
	 * the last exposure update. It is NaN when both values are zero.
	 */
	public static double myExposure;
	/**
	 * Row counts requested from the app for each list; both start at 10 and grow by each show-more
	 * batch, and nothing here lowers them.
	 */
	private static int familyToLoad = 10, friendsToLoad = 10;
    /**
     * Slices of contacts last loaded for display; the fetch methods and show-more clicks replace
     * them, and the list view and pending check read them.
     */
    private static ArrayList<RalnonexContact> familyList = new ArrayList<RalnonexContact>();
    private static ArrayList<RalnonexContact> friendList = new ArrayList<RalnonexContact>();
    
    /**
     * Replaces the cached family slice with the first familyToLoad entries; call this before
     * updateFriendsFamilyListView, or the list stays at its last contents.
     */
    public static void fetchFamilyListStats(RalnonexApplication app) {
    	familyList = app.getFamilyStatistics(familyToLoad);    	
    }
    
    public static void fetchFriendsListStats(RalnonexApplication app) {
    	friendList = app.getFriendsStatistics(friendsToLoad);
    }

	/**
	 * Returns the pixel height given to the family summary block, or -1 when the view is null or
	 * any looked-up widget is missing, which the catch below turns into -1.
	 */
	public static int updateFamilyGeneralView(View view, RalnonexApplication app, Activity activity) {
		
		if (view == null) { Log.i(TAG, "view is null when updating family general view"); return -1; }
		try {			
		TextView totalFamilyTalkTime = (TextView) view.findViewById(R.id.family_general_stats_data);
		
		// The summary first shows the total family talk time; the saved time then decides which of
		// two layouts is used.
		totalFamilyTalkTime.setText(Integer.toString(app.getTotalTalkTime("type_family")));
		int totalFamilyTalkTimeSaved = app.getTotalSavingTime("type_family");
		
		View divider = (View) view.findViewById(R.id.family_divider_general_info);
		RelativeLayout generalInfoContainer = (RelativeLayout) view.findViewById(R.id.family_general_info_container);		
		LinearLayout talkTimeSavedContainer = (LinearLayout) view.findViewById(R.id.family_talk_time_saved_container);		
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) generalInfoContainer.getLayoutParams();

		// A positive saved time shows the divider and saved-time row and uses the density-specific
		// tall height; zero or negative hides them and uses the short dimension with the friends
		// background.
		if ( totalFamilyTalkTimeSaved > 0 ) {// show last statistics
			TextView totalFamilyTimeSaved = (TextView) view.findViewById(R.id.family_talk_time_saved_data);
			totalFamilyTimeSaved.setText(Integer.toString(totalFamilyTalkTimeSaved));
			// Exactly one saved minute switches the unit label to its singular form; the label is
			// optional and skipped when absent.
			if (totalFamilyTalkTimeSaved == 1) {
				TextView minuteText  = (TextView) view.findViewById(R.id.family_talk_time_saved_text3);
				if (minuteText!=null)
				minuteText.setText(view.getResources().getString(R.string.minute));
			}
			
			
			generalInfoContainer.setBackgroundDrawable(
		       		view.getResources().getDrawable(R.drawable.bg_family_top));
			
			divider.setVisibility(View.VISIBLE);
			talkTimeSavedContainer.setVisibility(View.VISIBLE);
			
			
			// Height comes from getFamilyTopHeight, for example 215 on a high-density screen.
			layoutParam.height = getFamilyTopHeight(activity);
			generalInfoContainer.setBackgroundResource(R.drawable.bg_family_top);
			generalInfoContainer.setLayoutParams(layoutParam);
			
		} else {// hide last statistics			
			divider.setVisibility(View.GONE);
			talkTimeSavedContainer.setVisibility(View.GONE);

			// The short height is a dimension resource already in pixels, rounded to the nearest
			// whole pixel.
			layoutParam.height = (int)(Math.round(view.getResources().getDimension(R.dimen.general_stats_height_short)) );			
			generalInfoContainer.setBackgroundResource(R.drawable.bg_friends_top);
			generalInfoContainer.setLayoutParams(layoutParam);
		}

		Log.i(TAG, "family general: " + layoutParam.height);
		
		return layoutParam.height;
		
		}catch (NullPointerException e) {}
		
		return -1;
	}
	
	/**
	 * Chooses a fixed pixel height by screen density: 323 for xhdpi, 215 for hdpi, 145 for mdpi,
	 * and 145 for any other density.
	 */
	public static int getFamilyTopHeight(Activity activity) {
		int height = 145;
		
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
    	
    	switch (displayMetrics.densityDpi) {
    	case DisplayMetrics.DENSITY_XHIGH:
    		height = 323;
    		break;
    	case DisplayMetrics.DENSITY_HIGH:
    		height = 215;
    		break;
    	case DisplayMetrics.DENSITY_MEDIUM:    	
    		height = 145;
    		break;
    	}
    	
		return height;
	}
	
	/**
	 * Returns the height for a family or friends page with no data, scaled from the pixel
	 * constants by densityDpi/160. Example: a 1280-pixel-high display at 320 dpi takes the tall
	 * constant, 348 × 2 = 696; an 800-pixel display at 240 dpi gives 288 × 1.5 = 432.
	 */
	public static int getEmptyViewHeight(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		int heightVp = 0, height = 0;
		heightVp = display.getHeight();
		
		Log.i(TAG,"screen height: " + heightVp);
		
		// Raw display height in pixels decides between the two base heights, with 1100 as the
		// cut-off.
		if (heightVp >= 1100) { // xhdpi
			height = (int) (HEIGHT_FAMILY_FRIENDS_EMPTY_CASE_XHDPI * ( (float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) );
		} else {
			height = (int) (HEIGHT_FAMILY_FRIENDS_EMPTY_CASE * ( (float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT) );
		}
	
		return height;
	}
	/**
	 * Builds the family page and returns its total height: the empty-state height when the view is
	 * null, there are no family statistics, or either sub-step returns -1; otherwise the summary
	 * height plus the list section height.
	 */
	public static int updateFamilyStatisticsView(MainActivity activity, View view, RalnonexApplication app) {
		
		int heightUpdater = 0, familyHeight = 0;
		familyHeight = getEmptyViewHeight(activity);
		
		if (view == null) { return familyHeight; }
		// Uses the app's full family statistics, not the cached slice, to decide whether the page
		// is empty.
		if (app.getFamilyStatistics().size() <= 0) { return familyHeight; }
		
		heightUpdater = updateFamilyGeneralView(view, app, activity);
		if ( heightUpdater == -1 ) {return familyHeight;}
		int generalHeight = heightUpdater;
		
		heightUpdater = updateFriendsFamilyListView(activity, view, app, "type_family");
		// Summary and list heights are summed only when both succeeded; for example 145 + 500
		// gives 645.
		if ( heightUpdater == -1 ) {return familyHeight;} else familyHeight = generalHeight + heightUpdater;
		
		Log.i(TAG, "family height = " + familyHeight);		
		
		return familyHeight;
	}
	
	/**
	 * Wires both family invite buttons, the normal one and the empty-state one, to the same
	 * login-or-invite handler. Either may be absent from the current layout and is then skipped.
	 */
	public static void setInviteFamilyButton (final MainActivity activity, final RalnonexApplication app) {

		TextView familyInviteButton = (TextView) activity.findViewById(R.id.invite_more_family);
		TextView familyInviteButtonEmptyCase = (TextView) activity.findViewById(R.id.invite_more_family_empty_case);
		
		if (familyInviteButton != null) {
			familyInviteButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					inviteFamilyFriendButtonPressed(activity, app, "type_family");
				}
			});
		}
		
		if (familyInviteButtonEmptyCase != null) {
			familyInviteButtonEmptyCase.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					inviteFamilyFriendButtonPressed(activity, app, "type_family");						
				}
			});
		}
		
		
	}
	
	/**
	 * Shows the average friends talk time and returns the short summary height in pixels, or -1
	 * when the view or its text field is missing.
	 */
	public static int updateFriendsGeneralView(View view, RalnonexApplication app) {
		
		if ( view == null ) {
			Log.i(TAG, "view is null when updating friends general view"); 
			return -1;
		}
		
		TextView avgTalkTime = (TextView) view.findViewById(R.id.friends_general_stats_data);
		
		if ( avgTalkTime == null) {
			Log.e(TAG, "friends general stats data textview is null");
			return -1;
		} else {
			avgTalkTime.setText(Integer.toString(app.getAverageTalkTime("type_friends")));
		}
		
		return Math.round(view.getResources().getDimension(R.dimen.general_stats_height_short));
	}
	
	/**
	 * Friends counterpart of updateFamilyStatisticsView with the same fallbacks: the empty-state
	 * height unless both the summary and the list section succeed.
	 */
	public static int updateFriendsStatisticsView(MainActivity activity, View view, RalnonexApplication app) {
		
		int heightGeneral = 0, friendsHeight = 0;
		friendsHeight = getEmptyViewHeight(activity);
		
		if (view == null) { return friendsHeight; }
		if (app.getFriendsStatistics().size() <= 0) { return friendsHeight; }
		
		heightGeneral = updateFriendsGeneralView(view, app);
		if ( heightGeneral == -1 ) {return friendsHeight;}
		int generalHeight = heightGeneral;
		
		heightGeneral = updateFriendsFamilyListView(activity, view, app, "type_friends");
		if ( heightGeneral == -1 ) {return friendsHeight;} else friendsHeight = generalHeight + heightGeneral;

		Log.i(TAG, "friends height = " + friendsHeight);
		
		return friendsHeight;
	}
	
	/**
	 * Same wiring as setInviteFamilyButton, passing the friends type so the next screen opens on
	 * friends.
	 */
	public static void setInviteFriendsButton (final MainActivity activity, final RalnonexApplication app) {

		TextView friendsInviteButton = (TextView) activity.findViewById(R.id.invite_more_friends);
		TextView friendsInviteButtonEmptyCase = (TextView) activity.findViewById(R.id.invite_more_friends_empty_case);
		
		if (friendsInviteButton != null) {
			friendsInviteButton.setOnClickListener(new OnClickListener() {
			
				@Override
				public void onClick(View v) {
					inviteFamilyFriendButtonPressed(activity, app, "type_friends");
				}
			});
		}
		
		if (friendsInviteButtonEmptyCase != null) {
			friendsInviteButtonEmptyCase.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					inviteFamilyFriendButtonPressed(activity, app, "type_friends");						
				}
			});
		}
		
	}
	/**
	 * Shows the cached family or friends slice in its list view and returns the section height in
	 * pixels: title area, all visible rows, plus the show-more button when it is shown. Returns 0
	 * for a null view and -1 when a NullPointerException occurs during the list setup. The
	 * show-more click grows the slice, enlarges the pager and calls this method again to rebuild
	 * the section.
	 */
	public static int updateFriendsFamilyListView (final MainActivity activity, final View view, 
			final RalnonexApplication app, final String type) {
		
		if ( ( view == null ) ) { Log.i(TAG, "view is null when updating " + type + " list view"); return 0;}
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

		// Base title area in density-independent units; it is converted to pixels once the title
		// row's own height has been added.
		int titleHeight = 48;
		
		// True when every cached contact has state 2, and also when the cached list is empty,
		// since no entry then fails the check.
		Boolean isAllPending = isFriendsFamilyListAllPending(type);
		Log.i(TAG,"Is list all pending " + isAllPending);
 		// Both title containers are handled whichever type is passed, because only the one present
 		// in this view is found.
 		if (isAllPending) {
 			if (view.findViewById(R.id.family_list_stats_title_container) != null) {
 				view.findViewById(R.id.family_list_stats_title_container).
 				setVisibility(View.GONE);
 			}
 			
 			if (view.findViewById(R.id.friends_list_stats_title_container) != null) {
 				view.findViewById(R.id.friends_list_stats_title_container).
 				setVisibility(View.GONE);
 			}
 			
 		} else {
 			if (view.findViewById(R.id.family_list_stats_title_container) != null) {
 				view.findViewById(R.id.family_list_stats_title_container).
 				setVisibility(View.VISIBLE);
 			}
 			
 			if (view.findViewById(R.id.friends_list_stats_title_container) != null) {
 				view.findViewById(R.id.friends_list_stats_title_container).
 				setVisibility(View.VISIBLE);
 			}
 			     
        	// The title dimension is in pixels, so dividing by scale turns it back into units
        	// before it is added. Example at 240 dpi: 36 px / 1.5 = 24, so the base becomes 72,
        	// which the next step turns into 108 pixels. The compound add drops any fraction.
        	final float scale = (float) displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
        	float pixels = activity.getResources().getDimension(R.dimen.friends_family_list_title);
        	titleHeight += pixels / scale;
 		}
 		
 		titleHeight = Math.round(titleHeight*( (float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
 		Log.i(TAG,"height title + invite more " + titleHeight);
		
		ListView listView = null;
		TextView showMoreButton = null;		
		FriendsFamilyListAdapter adapter = null;
		int friendsFamilyCount = 0;
			
		// Any type other than "type_family" is treated as friends.
		if (type.equals("type_family")) {
			Log.i(TAG, "family size : " + familyList.size());			
	        listView = (ListView) view.findViewById(R.id.family_list_view);
	        showMoreButton = (TextView) view.findViewById(R.id.family_textview_show_10_more);	        
	        // The adapter wraps the cached slice, while the count of all entries below comes from
	        // the app's full statistics; the two differ when more rows remain to load.
	        adapter = new FriendsFamilyListAdapter(activity.getBaseContext(), familyList);
	        friendsFamilyCount = app.getFamilyStatistics().size();
		} else {	        
	        Log.i(TAG, "friends size : " + friendList.size());
	        listView = (ListView) view.findViewById(R.id.friends_list_view);
	        showMoreButton = (TextView) view.findViewById(R.id.friends_textview_show_10_more);	        
	        adapter = new FriendsFamilyListAdapter(activity.getBaseContext(), friendList);
	        friendsFamilyCount = app.getFriendsStatistics().size();
		}

		try {
			listView.setAdapter(adapter);
			
			final Resources res = activity.getResources();
			final int totalItemHeight = Math.round(res.getDimension(R.dimen.ralnonex_individual_stats_item_height));
			ViewGroup.LayoutParams params = listView.getLayoutParams();			   
			// The list is sized to show every row at once, with no inner scrolling: row height ×
			// row count. With a 90-pixel row and 10 rows this is 900.
			params.height = (totalItemHeight * adapter.getCount());		    
		    listView.setLayoutParams(params);
		    listView.invalidate();
		    
			titleHeight += params.height;
			Log.i(TAG, "height of title + invite more + whole list " + titleHeight);
			final int friendsFamilyTotalCount = friendsFamilyCount;			
			// Rows still available for the next click, capped at LIST_VIEW_LOADING_SIZE. Example:
			// 23 total with 10 shown gives 10; with 20 shown it gives 3; with all shown it is 0 or
			// less, and the button is hidden.
			final int numberOfItems = Math.min(friendsFamilyTotalCount - adapter.getCount(), LIST_VIEW_LOADING_SIZE);
						
			if ( (numberOfItems > 0) && (showMoreButton != null) ) {
				
				showMoreButton.setVisibility(View.VISIBLE);
				showMoreButton.setText(String.format(activity.getString(R.string.show_10_more), numberOfItems));
				// The button height is turned from units into pixels here, for example 48 × 1.5 =
				// 72 at 240 dpi.
				final int showMoreInPixel = Math.round(HEIGHT_SHOW_10_MORE_BTN*( (float)displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
				titleHeight += showMoreInPixel;
				
				Log.i(TAG, "height of title + invite more + whole list + show 10 more" + titleHeight);
				
				// Final copies let the click listener reach the adapter and list built on this
				// pass.
				final FriendsFamilyListAdapter adapterCopy = adapter;
				final ListView listViewCopy = listView;
				
				showMoreButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {	
						if (type == "type_family") {
							// Loads numberOfItems more rows into the cached family slice. If
							// entries still remain, the pager grows by exactly the new rows'
							// height; once everything is loaded, the button's height is subtracted
							// because the rebuilt section will hide it.
							familyToLoad += numberOfItems;							
							familyList = app.getFamilyStatistics(familyToLoad);							
							if (familyToLoad < app.getFamilyStatistics().size()) {
								MainActivity.increaseViewPagerHeight(numberOfItems*totalItemHeight);
							} else {
								MainActivity.increaseViewPagerHeight(numberOfItems*totalItemHeight-showMoreInPixel);
							}
						}
						else if (type == "type_friends") {
            				// Same growth rule for the friends slice and its load count.
            				friendsToLoad += numberOfItems;
            				friendList = app.getFriendsStatistics(friendsToLoad);
            				if (friendsToLoad < app.getFriendsStatistics().size()) {
								MainActivity.increaseViewPagerHeight(numberOfItems*totalItemHeight);
							} else {
								MainActivity.increaseViewPagerHeight(numberOfItems*totalItemHeight-showMoreInPixel);
							}

						}
            			adapterCopy.notifyDataSetChanged();
            			listViewCopy.invalidate();
            			// Rebuilding the section creates a new adapter from the refreshed slice
            			// and recomputes the button label and visibility for the next batch.
            			UIDataUpdater.updateFriendsFamilyListView(activity, view, app, type);	    	                	
					}
				});
			} else {
				showMoreButton.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
			return -1;
		}
		
		return titleHeight;		
	}
	
	/**
	 * Reports whether every cached contact of the given type has state 2. The first contact with
	 * another state ends the scan with false, and an empty list yields true.
	 */
	private static boolean isFriendsFamilyListAllPending(String type) {
		if (type.equals("type_family")) {
			for (RalnonexContact con: familyList) {
				if (con.contactState != 2) return false;
			}
			return true;
		} else {
			for (RalnonexContact con: friendList) {
				if (con.contactState != 2) return false;
			}
			return true;
		}
		
	}
	/**
	 * Setup action bar 
	 */
	public static void setupActionBar(final Activity activity) {
		//setup click listeners for share and settings buttons
    	
    	// China locale shares plain text through the system chooser instead of the share dialog
    	if (Locale.getDefault().equals(Locale.CHINA)) {
    		((ImageView)activity.findViewById(R.id.button_share)).setOnClickListener(new OnClickListener() {
            // Builds a plain-text send intent with the tell-a-friend subject and a body that has
            // the main invite link formatted in, and lets the user pick the target app.
            @Override
            public void onClick(View v) {
            	RalnonexFlurry.logMainActivityEvent("share_selected_cn");
            	Intent sendIntent = new Intent(Intent.ACTION_SEND);
            	sendIntent.setType("text/plain");
            	
            	final String emailBody = String.format(activity.getResources().getString(R.string.about_tell_a_friend_body), activity.getString(R.string.invite_link_email_main));
            	String emailSubject = activity.getResources().getString(R.string.about_tell_a_friend_subject);
            	sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            	sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
            	Intent intent = Intent.createChooser(sendIntent, activity.getResources().getString(R.string.invite_friend_menu_title));
            	activity.startActivity(intent);        	
            }
    	});
    	} else {
    		// In other locales the share button opens the custom share dialog from
    		// updateShareButton.
    		activity.findViewById(R.id.button_share).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	RalnonexFlurry.logMainActivityEvent("share_selected");
                	updateShareButton(activity);
                }
            });
    	}
    	
    	
        // The overflow button always opens the settings screen, in every locale.
        activity.findViewById(R.id.button_overflow).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, SettingsActivity.class);
				activity.startActivity(intent);
			}
		});
    }
    
    /**
     * Shows a dialog listing four share channels with a custom inflated title. Picking a row logs
     * the choice, closes the dialog and starts that channel. Rows are matched back to channels by
     * comparing their text with the same string resources, so the order of inviteItems must agree
     * with the logging cases 0 to 3.
     */
    public static void updateShareButton(final Activity activity) {

    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	// Get the layout inflater
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.share_view_title_layout, null, false);
    	
    	
    	final CharSequence[] inviteItems = {
    			activity.getText(R.string.invite_friend_facebook),
    			activity.getText(R.string.invite_friend_twitter),
    			activity.getText(R.string.invite_friend_mail),
    			activity.getText(R.string.invite_friend_messaging)};
    	
    	ShareItemArrayAdapter adapter = new ShareItemArrayAdapter(activity, inviteItems);
    	
        
    	// Set the adapter and item selection listener
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
            	switch (item) {
				case 0:
					RalnonexFlurry.logMainActivityEvent("share_via_facebook_selected");
					break;
				case 1:
					RalnonexFlurry.logMainActivityEvent("share_via_twitter_selected");
					break;
				case 2:
					RalnonexFlurry.logMainActivityEvent("share_via_mail_selected");
					break;
				case 3:
					RalnonexFlurry.logMainActivityEvent("share_via_messaging_selected");
					break;
				}
            	
            	dialog.dismiss();
            	try {
            		// Facebook sharing opens the app's own activity with the message text and the
            		// Facebook invite link joined by a space.
            		if ( inviteItems[item].equals(activity.getText(R.string.invite_friend_facebook)) ) {
            			Intent intent = new Intent(activity, FacebookActivity.class);
            			String appLink = activity.getResources().getString(R.string.invite_link_facebook);
            			intent.putExtra("message", activity
		            			.getResources().getString(R.string.invite_friend_facebook_content)
		            			.concat(" ").concat(appLink));
            			activity.startActivity(intent);
            		}
            		if ( inviteItems[item].equals(activity.getText(R.string.invite_friend_twitter)) ) {
            			
            			// Handled separately so that a missing Twitter client gives its own
            			// message instead of the generic failure toast below.
            			try {
							activity.startActivity(
									RalnonexUtils.findTwitterClient(activity.getBaseContext()));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(activity,
									activity.getResources().getString(R.string.twitter_not_found),
				        			Toast.LENGTH_LONG).show();
						}
            		}
            		if ( inviteItems[item].equals(activity.getText(R.string.invite_friend_mail)) ) {
            			
        				// The message/rfc822 type limits the chooser to mail apps; the body is the
        				// formatted tell-a-friend text parsed from HTML into styled text, and a
        				// fixed recipient is added.
        				Intent sendIntent = new Intent(Intent.ACTION_SEND);
        		        sendIntent.setType("message/rfc822");
        		        
        		        final String emailBody = String.format(activity.getString(R.string.about_tell_a_friend_body), activity.getString(R.string.invite_link_email_main));
        		        String emailSubject = activity.getString(R.string.about_tell_a_friend_subject);
        		        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        		        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
        		        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"info@mailhost.example"});
        		        Intent intent = Intent.createChooser(sendIntent, "Select email application.");
        		        activity.startActivity(intent);            			
            		}
            		
            		if ( inviteItems[item].equals(activity.getText(R.string.invite_friend_messaging)) ) {
            			
        		        String appLink = activity.getString(R.string.invite_link_sms);
        				// Opens the messaging app with the invite text, which has the SMS link
        				// formatted into it, prefilled in the sms_body extra.
        				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        				String sms = String.format(activity.getString(R.string.invite_friend_sms_content), appLink);
        		        sendIntent.putExtra("sms_body", sms); 
        		        sendIntent.setType("vnd.android-dir/mms-sms");
        		        activity.startActivity(sendIntent);            			
            		}
            		

            	} catch (Exception e) {	        		
	        		Toast.makeText(activity,
	        				activity.getString(R.string.instruction_cannot_be_executed),
	        				Toast.LENGTH_LONG).show();	        		
            	}     	
            }
        });
    	
    	// The title is set on the created dialog, not on the builder, so it replaces the default
    	// title before the dialog is shown.
    	AlertDialog alert = builder.create();
        
    	alert.setCustomTitle(view);
    	alert.show();
    } 
    
	/**
	 * Draws the everyone and my exposure bars and sets the avatar image and bubble text. Nothing
	 * happens when dbholder is null. Bar widths are scaled against 30% of the display width; for
	 * example, a 720-pixel display gives a full width of 216.
	 */
	public static void updateExposureView(Activity activity,RalnonexApplication app, SQLiteDatabase dbholder) throws Exception {
    	if (dbholder != null) {
    		Display display = activity.getWindowManager().getDefaultDisplay();
	    	int exposureBarWidth=Math.round(display.getWidth()* UIDataUpdater.EXPOSURE_BAR_WEIGHT );
	    	Log.d(TAG,"max width is " + exposureBarWidth);
	    	float maximumLimit=app.getThreshold();
	    	float everyOneExposure=app.getEveryoneExposure();
	    	ImageView everyBodyRadiation=(ImageView) activity.findViewById(R.id.imageview_everybody_radiation);
	    	// The everyone bar is shown only above a tiny positive exposure. Its width is
	    	// proportional to exposure over the threshold, capped at full width.
	    	if (everyOneExposure > 0.0001 && everyBodyRadiation!=null ) {
	    		// Width is exposure divided by the threshold, capped at 1, times the full width.
	    		// Half the threshold on that display gives 0.5 × 216 = 108 pixels.
	    		LayoutParams lp=new LinearLayout.LayoutParams((int) (Math.min(everyOneExposure/maximumLimit, 1.0f)*exposureBarWidth), LayoutParams.WRAP_CONTENT);
	    		everyBodyRadiation.setLayoutParams(lp);
	    		//show the bar with its left and right ends
	    		activity.findViewById(R.id.imageview_everybody_radiation).setVisibility(View.VISIBLE);
	    		activity.findViewById(R.id.imageview_everybody_radiation_left).setVisibility(View.VISIBLE);
	    		activity.findViewById(R.id.imageview_everybody_radiation_right).setVisibility(View.VISIBLE);
	    		
	    	} else if (everyBodyRadiation!=null) {
	    		Log.d(TAG,"hide everybody bar");
	    		everyBodyRadiation.setVisibility(View.INVISIBLE);
	    		activity.findViewById(R.id.imageview_everybody_radiation_left).setVisibility(View.INVISIBLE);
	    		activity.findViewById(R.id.imageview_everybody_radiation_right).setVisibility(View.INVISIBLE);
	    	}
	    	
	    	ImageView myRadiation=(ImageView) activity.findViewById(R.id.imageview_my_radiation);
	    	// Expects at least two values: the first is the divisor and the second the dividend of
	    	// the ratio stored in myExposure.
	    	int[] numbers=app.getMyStatistics(dbholder);
	    	myExposure = (double) numbers[1]/numbers[0]; 
	    	Log.d(TAG,"my exposure: " + numbers[1] + "," + numbers[0]);
	    	RalnonexAvatar.Mood meAvatarMood;
	    	RalnonexBubbleView avatarBubble = (RalnonexBubbleView)activity.findViewById(R.id.imageview_me_bubble);
	    	ImageView avatar=(ImageView) activity.findViewById(R.id.imageview_avatar_me);
	    	// A zero second value hides my bar. With a zero first value as well, the avatar gets a
	    	// null mood, so the default image and the empty tooltip; otherwise it is shown happy.
	    	if (numbers[1] == 0) {
		    	Log.d(TAG,"hide me bar");
		    	if (numbers[0] == 0) {
		    		avatar.setImageResource(getAvatarMe(null, app.isGenderShe()));
		    		avatarBubble.setTextResource(R.string.tooltip_avatar_empty);
		    	} else {
		    		avatar.setImageResource(getAvatarMe(Mood.HAPPY, app.isGenderShe()));
		    		avatarBubble.setTextResource(R.string.tooltip_avatar_happy);
		    	}
		    	activity.findViewById(R.id.imageview_my_radiation).setVisibility(View.INVISIBLE);
		    	activity.findViewById(R.id.imageview_my_radiation_left).setVisibility(View.INVISIBLE);
		    	activity.findViewById(R.id.imageview_my_radiation_right).setVisibility(View.INVISIBLE);
	    	} else {
	    		// With a non-zero value, the mood comes from the app for the current ratio and
	    		// picks the avatar image.
	    		meAvatarMood = app.getMoodLevel(myExposure);
	    		avatar.setImageResource(getAvatarMe(meAvatarMood, app.isGenderShe()));
				// A non-empty url_for_sar string replaces the mood tooltip in the bubble, but a
				// sad mood restores the sad tooltip, so sad always wins.
				if (!app.getResources().getString(R.string.url_for_sar).equals("")) {
					avatarBubble.setTextResource(R.string.url_for_sar);
				} else {
					avatarBubble.setTextResource(getAvatarBubbleTextResId(meAvatarMood));
				
				}
	    		if (meAvatarMood == Mood.SAD) {
					avatarBubble.setTextResource(getAvatarBubbleTextResId(meAvatarMood));
				}
	    		activity.findViewById(R.id.imageview_my_radiation).setVisibility(View.VISIBLE);
	    		activity.findViewById(R.id.imageview_my_radiation_left).setVisibility(View.VISIBLE);
    			activity.findViewById(R.id.imageview_my_radiation_right).setVisibility(View.VISIBLE);
	    		// My bar follows the same rule as the everyone bar: ratio over threshold, capped
	    		// at full width.
	    		double percentage = Math.min(myExposure/maximumLimit, 1.0 );
	    		Log.d(TAG,"me width is" + (int)(exposureBarWidth*percentage));
	    		myRadiation.setLayoutParams(new LinearLayout.LayoutParams((int)(exposureBarWidth*percentage), LayoutParams.WRAP_CONTENT));
	    	}
    	}
    }
	
	/**
	 * Maps a mood to its tooltip string; null or any other mood gets the empty-state tooltip.
	 */
	private static int getAvatarBubbleTextResId(Mood mood) {
		if (mood == Mood.NEUTRAL) return R.string.tooltip_avatar_neutral;
		else if (mood == Mood.HAPPY) return R.string.tooltip_avatar_happy;
		else if (mood == Mood.SAD) return R.string.tooltip_avatar_sad;
		else return R.string.tooltip_avatar_empty;
	}
	
	/**
	 * True selects the "her" images and false the "him" images; a null or unlisted mood falls back
	 * to the neutral image of the chosen set.
	 */
	private static int getAvatarMe(Mood mood, boolean gender) {
		if (gender) {
			if (mood == Mood.NEUTRAL) return R.drawable.avatar_her_good;
			else if (mood == Mood.HAPPY) return R.drawable.avatar_her_happy;
			else if (mood == Mood.SAD) return R.drawable.avatar_her_sad;
			else return R.drawable.avatar_her_good;
		}
		else {
			if (mood == Mood.NEUTRAL) return R.drawable.avatar_him_good;
			else if (mood == Mood.HAPPY) return R.drawable.avatar_him_happy;
			else if (mood == Mood.SAD) return R.drawable.avatar_him_sad;
			else return R.drawable.avatar_him_good;
		}
		
	}
	
	/**
	 * Attaches click handlers to the avatar and its bubble. Both views are looked up once here, so
	 * this must run after the layout holding them is set. Either view may be missing and is then
	 * left without a handler.
	 */
	public static void updateAvatarView(final Activity activity, final RalnonexApplication app) throws Exception {
		final ImageView avatarBubble = (ImageView) activity.findViewById(R.id.imageview_me_bubble);
		final ImageView meAvatar = (ImageView) activity.findViewById(R.id.imageview_avatar_me);
		final String urlSar = app.getResources().getString(R.string.url_for_sar);
		
		// Each bubble click logs a disappear event first. With no url_for_sar it toggles the
		// bubble. With a URL, a sad mood, computed from the stored myExposure, still toggles the
		// bubble, and any other mood opens the URL in a viewer.
		OnClickListener bubbleListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				RalnonexFlurry.logMainActivityEvent("avatar_bubble_disappear");
				if ( urlSar.equals("") ) {
					if (avatarBubble.getVisibility() == View.VISIBLE) {
		    			avatarBubble.setVisibility(View.INVISIBLE);
		    		} else {
		    			RalnonexFlurry.logMainActivityEvent("avatar_bubble_appear");
		    			avatarBubble.setVisibility(View.VISIBLE);		    			
		    		}
				} else {
					RalnonexAvatar.Mood meAvatarMood = app.getMoodLevel(myExposure);
					
					if (meAvatarMood == Mood.SAD) {
						if (avatarBubble.getVisibility() == View.VISIBLE) {
			    			avatarBubble.setVisibility(View.INVISIBLE);
			    		} else {
			    			avatarBubble.setVisibility(View.VISIBLE);
			    		}						
					} else {
						Uri uri = Uri.parse(urlSar);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
					}
				}				
			}
			
		};
		
		// Tapping the avatar toggles the bubble and logs whichever change happened.
		OnClickListener meAvatarListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (avatarBubble.getVisibility() == View.VISIBLE) {
	    			RalnonexFlurry.logMainActivityEvent("avatar_bubble_disappear");
					avatarBubble.setVisibility(View.INVISIBLE);					
				} else {
					RalnonexFlurry.logMainActivityEvent("avatar_bubble_appear");
	    			avatarBubble.setVisibility(View.VISIBLE);
	    		}				
			}
			
		};

    	if (meAvatar != null) {
    		meAvatar.setOnClickListener(meAvatarListener);
    	}
		if (avatarBubble!=null) {
    		avatarBubble.setOnClickListener(bubbleListener);
    	}

	}
    /**
     * Updates my statistics.
     * @param layout Parent layout
     * @param statsArray Useful statistics data: [0] = total, [1] = phone high, [2] = phone low, [3] = headset, [4] = speaker
     */
    public static void updateMeStatisticsView(View layout, int[] statsArray) {
    	// Fills talk-time texts and three circle graphs from statsArray. A missing view or a short
    	// array ends the update part-way: the NullPointerException is logged, but an index error
    	// is not caught here.
    	if (layout == null) return;
    	String logString = "";
    	try {
    	TextView totaltalkTimeTextView = (TextView) layout.findViewById(R.id.textview_talk_time_total);
    	if (totaltalkTimeTextView == null) { Log.i(TAG, "totalTalkTime is null"); return; }
    	
   	 	totaltalkTimeTextView.setText(Integer.toString(statsArray[0]));
   	 	Log.i(TAG, "totalTalkTime updated: " + statsArray[0]);
   	 	logString += "total=" + statsArray[0];

    	// A total of 0 or 1 changes the unit label to the singular text "minute".
    	if (statsArray[0] <= 1) {
    		TextView minuteTextView= (TextView) layout.findViewById(R.id.textview_minutes);
    		minuteTextView.setText("minute");
    	}
        // Phone High
        TextView phoneHigh = (TextView) layout.findViewById(R.id.talktime_phone_high_data);
        phoneHigh.setText(Integer.toString(statsArray[1]));        
        Log.i(TAG, "phoneHigh updated: " + statsArray[1]);
        logString += " high=" + statsArray[1];
        
        // Phone Low
        TextView phoneLow = (TextView) layout.findViewById(R.id.text_talktime_phone_low);
        phoneLow.setText(Integer.toString(statsArray[2]));
        Log.i(TAG, "phoneLow updated: " + statsArray[2]);
        logString += " low=" + statsArray[2];
        
        // Headset
        TextView headset = (TextView) layout.findViewById(R.id.text_talktime_headset);
        headset.setText(Integer.toString(statsArray[3]));
        Log.i(TAG, "headset updated: " + statsArray[3]);
        logString += " headset=" + statsArray[3];
        
        // Speaker
        TextView speaker = (TextView) layout.findViewById(R.id.text_talktime_speaker);
        speaker.setText(Integer.toString(statsArray[4]));
        Log.i(TAG, "speaker updated: " + statsArray[4]);
        logString += " speaker=" + statsArray[4];
        
        // Start offset for the first graph. Each circle returns the offset the next one starts
        // from, so the three calls must stay in this order.
        int graphOffset = 60;
        RalnonexCircleView circle = (RalnonexCircleView) layout.findViewById(R.id.stats_phone);
        // Phone high and low are both drawn on the phone circle as shares of the total, in
        // degrees.
        graphOffset = circle.updateStatistics(convertTalkTimetoDegree(statsArray[1], statsArray[0]), 
        									  convertTalkTimetoDegree(statsArray[2], statsArray[0]),
        									  graphOffset);
        Log.i(TAG, "phoneCircle updated: " + graphOffset);
        logString += " offset1=" + graphOffset;
        
        circle = (RalnonexCircleView) layout.findViewById(R.id.stats_headset);
        // Headset and speaker circles get 0 for the first share and their own share as the second.
        graphOffset = circle.updateStatistics(0, 
        									  convertTalkTimetoDegree(statsArray[3], statsArray[0]),
        									  graphOffset);
        Log.i(TAG, "headsetCircle updated: " + graphOffset);
        logString += " offset2=" + graphOffset;
        
        circle = (RalnonexCircleView) layout.findViewById(R.id.stats_speaker);
        graphOffset = circle.updateStatistics(0, 
        									  convertTalkTimetoDegree(statsArray[4], statsArray[0]),
        									  graphOffset);
        Log.i(TAG, "speakerCircle updated: " + graphOffset);
        logString += " offset3=" + graphOffset;

        Log.i(TAG, logString);
        
        //setting height of the dividers
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(1,RalnonexCircleView.CIRCLE_RADIUS*2);
        layParams.gravity = Gravity.CENTER_VERTICAL;
        View view = null;
        
        view = layout.findViewById(R.id.vbar0);
        view.setLayoutParams(layParams);
        view = layout.findViewById(R.id.vbar1);
        view.setLayoutParams(layParams);
        view = layout.findViewById(R.id.vbar2);
        view.setLayoutParams(layParams);
        
    	} catch (NullPointerException e) {
    		Log.e(TAG, "NullPointerException during updating me stats");
    	}
    }
    
    /**
     * Converts part of a total into degrees of a circle, rounded. Example: 30 of 120 gives 90. Any
     * non-zero part that would round to 0 is raised to 1 so it stays visible, for example 1 of 500
     * = 0.72 → 1. The result is capped at 360. With a zero total the float division gives NaN for
     * a zero part, which rounds to 0, or infinity for a positive part, which ends at the 360 cap.
     */
    static int convertTalkTimetoDegree(int partialTalkTIme, int totalTalkTime) {
    	float temp = (float)(partialTalkTIme * 360) / totalTalkTime;
    	if ((temp > 0)&&(temp<1)) temp = 1;
    	int ret = Math.round(temp);
    	if (ret > 360) ret = 360;
    	return ret;
    }
    
    /**
     * Sends a logged-in user to the invite screen and anyone else to login, carrying the family or
     * friends type either way.
     */
    public static void inviteFamilyFriendButtonPressed( Activity from, RalnonexApplication app, String type ) {
		if ( isUserLoggedIn(app) ){
			startInviteActivity(from, type);
		} else {
			startLoginAvtivity(from, type);
		}
	}
    
    /**
     * Logged in means one of the two login checks holds.
     */
    public static boolean isUserLoggedIn( RalnonexApplication app ) {
    	return ( isUserLoggedInWithFacebook(app) || isUserLoggedInWithEmail(app) );
    }
    
    /**
     * Requires last login method 2, a non-null user id, a non-blank password and a non-blank
     * token. The conditions are checked in order and stop at the first false one, so the password
     * is read only when the earlier checks pass.
     */
    public static boolean isUserLoggedInWithEmail( RalnonexApplication app  ) {
    	if ( (app.getUserLastLoginMethod() == 2) &&
    			(app.getUserId_2() != null) &&
    			(app.getUserPassword().trim().length() > 0) &&
    			(app.getRalnonexToken()!=null && app.getRalnonexToken().trim().length()>0) ) {
    		Log.i(TAG, "user logged in with email");
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Requires last login method 1, a non-null user id, a non-blank photo URL and a non-blank
     * token, checked in that order.
     */
    public static boolean isUserLoggedInWithFacebook( RalnonexApplication app  ) {
    	if ( (app.getUserLastLoginMethod() == 1) &&
    			(app.getUserId_2() != null) &&
    			(app.getUserPhotoUrl().trim().length() > 0) &&
    			(app.getRalnonexToken()!=null && app.getRalnonexToken().trim().length()>0) ) {
    		Log.i(TAG, "user logged in with facebook");
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Opens login with the origin marker 1 and the type. Any type other than "type_family" is
     * passed on as "type_friends". The new screen slides up, and the current screen gets no exit
     * animation.
     */
    public static void startLoginAvtivity( Activity from, String type) {
    	Intent intent = new Intent(from, RalnonexLoginActivity.class);
    	intent.putExtra("from", 1);
    	if (type.equals("type_family")) {
    		intent.putExtra("type", "type_family");
    	} else {
    		intent.putExtra("type", "type_friends");
    	}
    	
		from.startActivity(intent);
		from.overridePendingTransition(R.anim.slide_up, 0);
	}
	
	/**
	 * Unlike login, the type string is passed on unchanged.
	 */
	public static void startInviteActivity( Activity from, String type) {
		Intent intent = new Intent(from, InviteFriendFamilyActivity.class);
		intent.putExtra("type", type);
		from.startActivity(intent);
	}
}
