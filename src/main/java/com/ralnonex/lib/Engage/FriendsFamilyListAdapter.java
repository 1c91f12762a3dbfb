/*
 * Binds a list of contacts to two row layouts: regular contacts show a name, avatar, talk time and
 * an exposure bar, while pending contacts (state 2) show a name, avatar and a nudge button.
 * getView picks the layout through getItemViewType, caches the row's child views in a ViewHolder
 * kept as its tag, then fills the shared name and avatar before the type-specific parts. Avatar
 * bitmaps come from a static cache keyed by photo URL or contact id. On a miss,
 * LoadFbContactPhotoTask fetches the image off the UI thread, caches it, and applies it only if
 * the avatar's tag still holds the same key.
 */
package com.ralnonex.lib.Engage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnonex.lib.R;
import com.ralnonex.lib.RalnonexApplication;
import com.ralnonex.lib.invite.ImageLoader;
import com.ralnonex.lib.invite.RalnonexContact;
import com.ralnonex.lib.ui.RalnonexAvatar;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsFamilyListAdapter extends ArrayAdapter<RalnonexContact> {

	
	private static String TAG = FriendsFamilyListAdapter.class.getSimpleName();
	
	// View lookup cache
	static class ViewHolder {
	    TextView textViewTalkTime;
	    TextView textViewPersonName;
	    /**
	     * The left and right images are shown and hidden together with this middle exposure bar,
	     * but only the middle one is resized.
	     */
	    ImageView imageViewExposure;
	    ImageView imageViewExposureLeft;
	    ImageView imageViewExposureRight;
	    RalnonexAvatar avatar;
	    /**
	     * Looked up only for pending rows and stays null in contact rows.
	     */
	    Button nudgeButton;
	}

	private LayoutInflater inflater;
	private Context       context;
	private ArrayList<RalnonexContact> contacts;

	/**
	 * Shared by every adapter instance and never cleared here. Keys are a photo URL or an
	 * '@'-containing contact id. Only non-null bitmaps are stored, so a failed load is tried again
	 * on the next bind.
	 */
	public static HashMap<String, Bitmap> contactPhotoCache = new HashMap<String, Bitmap>();

	private RalnonexApplication app;
	
	/**
	 * These values are also the case labels in getView's switches and must stay within 0 to
	 * getViewTypeCount() - 1.
	 */
	public static int TYPE_CONTACT 			= 0;
    public static int TYPE_PENDING_CONTACT 	= 1;
	
	public FriendsFamilyListAdapter(
			Context context, 
			ArrayList<RalnonexContact> data) {
		// The same list is handed to ArrayAdapter and kept in contacts, which getCount and getItem
		// read directly.
		super(context, R.layout.individual_stats_list_item, data);
		
		this.context = context;
		this.contacts = data;
		
		this.inflater = LayoutInflater.from(context);
		this.app = (RalnonexApplication) context.getApplicationContext();
	}	
				
    @Override
    public int getViewTypeCount() {
        // Two layouts means ListView only recycles a row into another row of the same type, so the
        // ViewHolder found in a reused view always matches its layout.
        return 2;
    }
    
    @Override
    public int getItemViewType(int pos) {
    	RalnonexContact c = this.getItem(pos);
    	// contact state 2 marks a pending contact
    	return (c.contactState == 2) ? TYPE_PENDING_CONTACT : TYPE_CONTACT;
    }
		
	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public RalnonexContact getItem(int pos) {
		return contacts.get(pos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		
		RalnonexContact data = getItem(position);
		int type = getItemViewType(position);
		ViewHolder viewHolder;
		
		// A null convertView means there is no row to recycle, so the layout is inflated and its
		// children are looked up once; recycled rows reuse the holder stored in their tag.
		if (convertView == null) {

			viewHolder = new ViewHolder();

			switch(type)
			{
				case 0: // CONTACT
					convertView = inflater.inflate(R.layout.individual_stats_list_item, parent, false);

					viewHolder.textViewTalkTime = (TextView) convertView.findViewById(R.id.textview_individual_talktime);
					viewHolder.textViewPersonName = (TextView) convertView.findViewById(R.id.textView_person_name);
					viewHolder.imageViewExposure = (ImageView) convertView.findViewById(R.id.imageview_individual_radiation);
					viewHolder.imageViewExposureLeft = (ImageView) convertView.findViewById(R.id.imageview_individual_radiation_left);
					viewHolder.imageViewExposureRight = (ImageView) convertView.findViewById(R.id.imageview_individual_radiation_right);
					viewHolder.avatar = (RalnonexAvatar) convertView.findViewById(R.id.imageview_avatar);

					break;
	
				case 1: // PENDING
					convertView = inflater.inflate(R.layout.pending_list_item, parent, false);
					viewHolder.avatar = (RalnonexAvatar) convertView.findViewById(R.id.pending_contact_avatar);
					viewHolder.textViewPersonName = (TextView) convertView.findViewById(R.id.pending_contact_name);
					viewHolder.nudgeButton = (Button) convertView.findViewById(R.id.nudge_button);
					break;
		
				default:
					Log.e(TAG, "unknown view type");
					break;
			}
			
			if(convertView != null)
			{
				convertView.setTag(viewHolder);
			}
			
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
						
		// setup common elements
				
			
		viewHolder.textViewPersonName.setText(data.getDisplayName());

		// Clearing the tag first means a photo load started for an earlier contact in this
		// recycled view no longer matches, so it cannot overwrite this row's avatar. Contacts with
		// no URL and no '@' id keep a null tag.
		viewHolder.avatar.setTag(null);
		// A non-empty photo URL takes precedence over the contact id. An id containing '@' is
		// instead resolved by the task through the device contacts.
		if(data.contactPhotoUrl.length() > 0)
		{
			Bitmap userPhoto = contactPhotoCache.get(data.contactPhotoUrl);
			viewHolder.avatar.setTag(data.contactPhotoUrl);
			
			if(userPhoto == null)
			{
				Log.i(TAG, "photo is null for " + data.contactName);
					
				// load the bitmap in an async task
				LoadFbContactPhotoTask loadPhotoTask = new LoadFbContactPhotoTask(viewHolder.avatar);			            			
				loadPhotoTask.execute(data.contactPhotoUrl);				
			}
			else
			{
				viewHolder.avatar.setContactBitmap(userPhoto);
			}
			
		}
		else if (data.contactId.contains("@"))
		{
			// check if we have a bitmap for this contact

			Bitmap userPhoto = contactPhotoCache.get(data.contactId);
			viewHolder.avatar.setTag(data.contactId);
			
			if(userPhoto == null)
			{
				// load the bitmap in an async task
				LoadFbContactPhotoTask loadPhotoTask = new LoadFbContactPhotoTask(viewHolder.avatar);			            			
				loadPhotoTask.execute(data.contactId);
			}
			else
			{
				viewHolder.avatar.setContactBitmap(userPhoto);
			}
		}		
		

		// Only contact rows own the talk-time and exposure views, so those views are touched only
		// in the type 0 branch.
		switch(type){
		case 0:
			// display contact talk time
			viewHolder.textViewTalkTime.setText(Integer.toString(data.contactTalkTime));			
			Log.d(TAG, "name" + data.contactName + ", exposure:" + data.contactExposure);

			// Exposures at or below 0.00001 count as none and hide all three bar images. INVISIBLE
			// keeps their space in the row.
			if(data.contactExposure > 0.00001)
			{				
				int barWidth = getExposureBarWidth(data.contactExposure);
				viewHolder.imageViewExposure.setVisibility(View.VISIBLE);
				viewHolder.imageViewExposureLeft.setVisibility(View.VISIBLE);
				viewHolder.imageViewExposureRight.setVisibility(View.VISIBLE);				
				viewHolder.imageViewExposure.setLayoutParams(new LinearLayout.LayoutParams(barWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			else
			{
				// mask
				viewHolder.imageViewExposure.setVisibility(View.INVISIBLE);
				viewHolder.imageViewExposureLeft.setVisibility(View.INVISIBLE);
				viewHolder.imageViewExposureRight.setVisibility(View.INVISIBLE);
			}			
			
			break;
			
		case 1: // PENDING
			if(viewHolder.nudgeButton != null)
			{
				viewHolder.nudgeButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.i(TAG, "nudge!");
					}
				});
			}
			
			break;
			
		default:
			Log.e(TAG, "unknown view type");
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Scales exposure linearly against the app threshold, up to 22% of the screen width. Example:
	 * a 1000 px screen gives maxWidth 220; exposure 5 with threshold 10 gives 0.5 × 220 = 110 px,
	 * while exposure 20 would give 440 and is capped at 220.
	 */
	private int getExposureBarWidth(float exposure)
	{
		float 	threshold 	= app.getThreshold();
		int 	width		= 0;
		
        // compute max width to scale
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        
        // the max width is a fraction of the screen width
        double maxWidth = 0.22 * d.getWidth();
        
        // compute partial exposure with respect to threshold and max width
        width = (int) ((exposure / threshold) * maxWidth); 
        
        // If the exposure is over the threshold, limit the bar with to the max width
        width = (int)Math.min(maxWidth, width); 
                
        Log.d(TAG, "max width is" + maxWidth 
        		+ "threshold is" + threshold + "width is: " + width);
        
        return width;
	}

	@Override
	public boolean isEnabled(int position) {
		// No row is selectable or clickable as a list item; the nudge button still receives its
		// own clicks.
		return false;
	}
	
	/**
	 * 
	 * Loads a contact photo into an avatar view
	 *
	 */
	public class LoadFbContactPhotoTask extends AsyncTask<String, Void, Bitmap> {
		
		/**
		 * The avatar whose tag is compared with the key when loading ends. photoUrlOrId is set in
		 * doInBackground and read back in onPostExecute.
		 */
		RalnonexAvatar ava;
		String photoUrlOrId;
		public LoadFbContactPhotoTask(RalnonexAvatar avatar){
			ava = avatar;
		}
		
		@Override
		protected Bitmap doInBackground(String... s) {
			photoUrlOrId = s[0];
			Bitmap photo = null;
			
			// A key containing '@' is turned into a photo id through the device contacts and
			// loaded with the content resolver; any other key is loaded by ImageLoader.
			if(photoUrlOrId.contains("@"))
			{
				long photoId = RalnonexUtils.getContactPhotoId(context, photoUrlOrId);
				photo = RalnonexAvatar.loadContactPhoto(FriendsFamilyListAdapter.this.getContext().getContentResolver(), photoId);
			}
			else
			{
				photo = ImageLoader.loadContactPhoto(photoUrlOrId);
			}
			
			return photo;
		}
		
        @Override
        protected void onPostExecute(Bitmap photo) {
            // Runs on the UI thread. photo may be null here when the load found nothing.
            // save it for future reference
            if(photo != null)
                contactPhotoCache.put(photoUrlOrId, photo);

            // Applies the result only if the avatar still shows this key, since the view may have
            // been recycled for another contact while the load ran.
            if(photoUrlOrId.equals(ava.getTag()))
                ava.setContactBitmap(photo);
        }
	}
}
