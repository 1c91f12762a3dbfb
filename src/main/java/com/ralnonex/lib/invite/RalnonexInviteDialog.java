/*
 * Builds a popup for one contact with a row for each of the contact's email addresses, then a
 * Facebook row unless the contact's inviteType is 2, then an OK button that only closes the popup.
 * Tapping a row records the contact in static collections on InviteFriendFamilyActivity, so the
 * selection outlives the dialog. It also calls that activity's addSelectedName with a per-row code
 * and then dismisses. Every row and size is built in code, and dpToPixel converts the
 * density-independent sizes.
 */
package com.ralnonex.lib.invite;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnonex.lib.R;

public class RalnonexInviteDialog extends Dialog{

	RalnonexContact contact;
	EditText autoContactText;
	
	public RalnonexInviteDialog(final Context context, RalnonexContact con) {
		super(context);
		this.contact = con;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invite_dialog_layout);
		autoContactText = (EditText) findViewById(R.id.auto_contact_edit);
		
		// The window behind the dialog is dimmed to half strength.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().getAttributes().dimAmount = .5f;
		
		LinearLayout root = (LinearLayout) findViewById(R.id.invite_dialog_root);
		// One params object is shared by all rows, so every row is 48dp high with 2dp side
		// margins.
		LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPixel(48));
		childParams.setMargins(dpToPixel(2), 0, dpToPixel(2), 0);
		
		// If the contact has no emails, the loop adds nothing and only the optional Facebook row
		// and the OK button appear.
		final int size = contact.contactEmails.size();
		for(int i=0;i<size;i++)
		{
			root.addView(getEmailInviteRow(contact.contactEmails.get(i)),childParams);
		}
		// A contact with inviteType 2 gets email rows only.
		if(contact.inviteType != 2)
		{
			root.addView(getFacebookInviteRow(),childParams);
		}
		Button button = new Button(context);
		button.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		button.setBackgroundResource(R.drawable.alert_button_bg_selector);
		button.setText("OK");
		button.setTextColor(context.getResources().getColor(R.color.white));
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RalnonexInviteDialog.this.dismiss();
				
			}
		});
		root.addView(button);
	}
	
	
	/**
	 * Scales by densityDpi over the 160 baseline and truncates toward zero. At 240 dpi, 48dp gives
	 * 48 × 1.5 = 72px. At 120 dpi, 2dp gives 1.5, which is cut to 1px.
	 */
	public int dpToPixel(int dp)
	{
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int px = (int)(dp * ((float) metrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}
	
	/**
	 * The row shows the address on the left and a 30dp email icon on the right, both centred
	 * vertically.
	 */
	public RelativeLayout getEmailInviteRow(final String email)
	{
		final Context context = getContext();
		RelativeLayout rl = new RelativeLayout(context);
		TextView text = new TextView(context);
		text.setText(email);
		text.setTextColor(context.getResources().getColor(R.color.black));
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(dpToPixel(2), 0, 0, 0);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.addView(text,params1);
		
		
		ImageView logo = new ImageView(context);
		logo.setImageResource(R.drawable.email);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPixel(30),dpToPixel(30));
		params.setMargins(0, 0, dpToPixel(4), 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(logo,params);
		
		rl.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// The membership check stops a contact from being added twice. When the contact is
				// already selected, no email is recorded, but the dialog still closes.
				if(!InviteFriendFamilyActivity.selectedContactList.contains(contact))
				{
					// The email path passes 222, while the Facebook row passes 111.
					InviteFriendFamilyActivity.addSelectedName(contact, context, 222);
					InviteFriendFamilyActivity.selectedContactList.add(contact);
					// The selected address maps to the contact's name, so a contact with several
					// emails records only the one that was tapped.
					InviteFriendFamilyActivity.selectedEmailMap.put(email, contact.contactName);
				}
				dismiss();
			}
		});
		return rl;
	}
	
	/**
	 * This row has the same layout as an email row, with fixed "Facebook" text and a Facebook
	 * icon.
	 */
	public RelativeLayout getFacebookInviteRow()
	{
		final Context context = getContext();
		RelativeLayout rl = new RelativeLayout(context);
		TextView text = new TextView(context);
		text.setText("Facebook");
		text.setTextColor(context.getResources().getColor(R.color.black));
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		params1.setMargins(dpToPixel(2), 0, 0, 0);
		params1.addRule(RelativeLayout.CENTER_VERTICAL);
		rl.addView(text,params1);
		
		
		ImageView logo = new ImageView(context);
		logo.setImageResource(R.drawable.facebook);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPixel(30),dpToPixel(30));
		params.setMargins(0, 0, dpToPixel(4), 0);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl.addView(logo,params);
		
		rl.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				// The same duplicate guard as the email row applies, so a contact already chosen
				// through an email row cannot also be added through Facebook.
				if(!InviteFriendFamilyActivity.selectedContactList.contains(contact))
				{
					InviteFriendFamilyActivity.addSelectedName(contact, context, 111);
					InviteFriendFamilyActivity.selectedContactList.add(contact);
					// Keyed by the contact's Facebook id.
					InviteFriendFamilyActivity.selectedFacebookMap.put(contact.contactId, contact.contactName);
				}
				dismiss();
			}
		});
		return rl;
	}
}
