/*
 * Shows two contact lists in one list view: "add" rows for existing users, each with an invite
 * button, then a separator row when both lists are non-empty, then "invite" rows. Positions map as
 * add rows from 0, the separator at the add count, and invite rows after it, offset by the add
 * count plus one. The filter rebuilds both lists from copies taken at construction and writes the
 * result back into the same ArrayList objects the caller passed in. Pressing an add button runs a
 * task that invites the contact through the activity on a background thread, stores the new state,
 * and updates the button on the UI thread.
 */
package com.ralnonex.lib.invite;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnonex.lib.R;
import com.ralnonex.lib.Server.UpdateServerTask.ServerResponse;
import com.ralnonex.lib.ui.RalnonexAvatar;
import com.ralnonex.lib.utils.Log;
import com.ralnonex.lib.utils.RalnonexFlurry;

import java.util.ArrayList;

import org.json.JSONArray;

public class InviteFriendsFamilyArrayAdapter extends ArrayAdapter<RalnonexContact> implements Filterable {
	
	/**
	 * getView switches on the literals 0, 1 and 2, so these three values must stay in step with
	 * it.
	 */
	public static int TYPE_SEPARATOR_INVITE = 0;
	public static int TYPE_ADD = 1;
	public static int TYPE_INVITE = 2;
	public static String TAG = InviteFriendsFamilyArrayAdapter.class.getSimpleName();

	private Filter mFilter;
	/**
	 * Snapshot of the add list taken in the constructor; filtering reads from it because
	 * publishResults clears mAddItems.
	 */
	private ArrayList<RalnonexContact> mOriginalAddItems;
	/**
	 * Filtered add contacts followed by filtered invite contacts; publishResults splits this list
	 * at filterAddListSize.
	 */
	private ArrayList<RalnonexContact> mFilteredItems = new ArrayList<RalnonexContact>();

	private int filterAddListSize = 0;
	private int filterInviteListSize = 0;
	
	/**
	 * Snapshot of the invite list, for the same reason as mOriginalAddItems.
	 */
	private ArrayList<RalnonexContact> mOriginalItems;
	private ArrayList<RalnonexContact> mAddItems;
	private ArrayList<RalnonexContact> mItems;
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader; 
	
	private Activity activity;
	
	public InviteFriendsFamilyArrayAdapter(Activity act, ArrayList<RalnonexContact> addValues, ArrayList<RalnonexContact> values)
	{
		super (act, R.layout.invite_list_item, values);
		this.activity = act;
		mOriginalItems = new ArrayList<RalnonexContact>(values);
		// Kept as the caller's list itself, so filtering changes what the caller's list holds.
		mItems = values;
		mOriginalAddItems = new ArrayList<RalnonexContact>(addValues);
		mAddItems = addValues;
		inflater=LayoutInflater.from(act);
		imageLoader = new ImageLoader(act);
		filterAddListSize = mAddItems.size();
		filterInviteListSize = mItems.size();
	}
	

	@Override
	public int getViewTypeCount()
	{
		return 3;
	}
	
	@Override
	public int getItemViewType(int pos)
	{
		int type = 0;
		// With no add rows there is no separator, and every position is an invite row.
		if (mAddItems == null || mAddItems.isEmpty()) {
			type = TYPE_INVITE;
		} else if (pos >= 0 && pos < mAddItems.size()) {
			type = TYPE_ADD;
		} else if (pos == mAddItems.size() && !mItems.isEmpty()) {
			type = TYPE_SEPARATOR_INVITE;
		} else {
			type = TYPE_INVITE;
		}
		return type;
	}
	
	@Override
	public int getCount()
	{
		int addSize = mAddItems.size(); 
		int inviteSize = mItems.size();
		int size = addSize + inviteSize;
		// One extra row for the separator only when both parts exist; 2 add and 3 invite give 2 +
		// 3 + 1 = 6.
		if (addSize > 0 && inviteSize > 0) size += 1;
		Log.i(TAG, "get count: add " + addSize + " invite " + inviteSize + " total " + size);
		return size; 
	}
	
	@Override
	public RalnonexContact getItem (int pos)
	{
		RalnonexContact contact;
		if (mAddItems != null && !mAddItems.isEmpty()) {
			if (getItemViewType (pos) == TYPE_SEPARATOR_INVITE){
				// The separator row has no contact behind it.
				contact = null;
			}else if (getItemViewType (pos) == TYPE_ADD){
				contact = mAddItems.get (pos);
			}else{
				// Skips the add rows and the separator; with 2 add rows, position 3 maps to invite
				// index 0 and position 5 to index 2.
				int index = pos - mAddItems.size() - 1;
				// A negative index is logged and clamped to 0.
				if (index < 0) {
					Log.i(TAG, "array index out of bound: pos=" + pos + " mAddItems size=" + mAddItems.size());
					index = 0;
				}
				contact = mItems.get (index);
			}
		} else {
			contact = mItems.get(pos);
		}
		return contact;
	}
	
	/**
	 * Counts entries in the unfiltered add list equal to the contact under RalnonexContact.equals;
	 * two or more matches return true, so the row shows an extra id line to tell them apart.
	 */
	private boolean hasDuplicate(RalnonexContact contact) {
		int counts = 0;
		for (RalnonexContact con : mOriginalAddItems) {
	    	if (con.equals(contact)) ++counts;
	    	if (counts > 1) return true;
	    }
		return false;
	}
		
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
				
		int type = getItemViewType(position);

		final RalnonexContact data = getItem(position);
		
		ViewHolder clickHolder = null;
		// A new row is inflated when nothing is recycled, and always for position 0;
		// getViewTypeCount lets the list recycle only rows of the same type, so a reused row's tag
		// holds a holder with matching views.
		if (convertView == null || position == 0 ) {
			clickHolder = new ViewHolder();
			switch (type) {
			case 0:
				rowView = inflater.inflate(R.layout.list_separator, parent, false);
				break;
			case 1:
				rowView = inflater.inflate(R.layout.add_list_item, parent, false);
				clickHolder.addButton = (ImageView) rowView.findViewById(R.id.add_contact_button);
				clickHolder.nameView = (TextView) rowView.findViewById(R.id.name_entry);
				clickHolder.avatar = (RalnonexAvatar) rowView.findViewById(R.id.image_view_contact_img);
				clickHolder.idView = (TextView) rowView.findViewById(R.id.id_entry);
				break;
			case 2:
				rowView = inflater.inflate(R.layout.invite_list_item, parent, false);
				clickHolder.nameView = (TextView) rowView.findViewById(R.id.name_entry);
				clickHolder.avatar = (RalnonexAvatar) rowView.findViewById(R.id.image_view_contact_img);
				clickHolder.emailInviteView = (View) rowView.findViewById(R.id.email_invite);
				clickHolder.fbInviteView = (View) rowView.findViewById(R.id.fb_invite);
				break;
			}

			if (rowView != null){
				rowView.setTag(clickHolder);	
			}

		}
		
		ViewHolder holder = null;
		if (clickHolder != null) {
			holder = clickHolder;
		} else {
			// A recycled row carries its holder in its tag, set when it was inflated.
			holder = (ViewHolder)rowView.getTag();
			Log.i(TAG, "convert view is not null for position " + position);
		}
		
		// Returns null when a reused view carries no holder.
		if (holder == null) {
			Log.e(TAG, "holder is null!");
			return null;
		}
		
		if (type == TYPE_ADD){
			
			if (hasDuplicate(data)) {
				// An id containing "@" is shown as is; any other id is labelled "Facebook".
				if (data.contactId.contains("@")) {
					holder.idView.setText(data.contactId);
				}
				else {
					holder.idView.setText("Facebook");
				}
			}else {
				holder.idView.setText("");
			}

			// Awaiting contacts show the invited image with the button disabled; any other state
			// than these two leaves the button untouched.
			if (data.contactState == RalnonexContact.STATUS_AWAIT){
				holder.addButton.setImageResource(R.drawable.btn_invited);
				holder.addButton.setEnabled(false);
			}else if (data.contactState == RalnonexContact.STATUS_NOT_INVITED){
				holder.addButton.setImageResource(R.drawable.btn_invite);	
				holder.addButton.setEnabled(true);
			}
			
			// A final copy so the click listener below can capture it.
			final ViewHolder buttonHolder = holder;
			
			holder.addButton.setOnClickListener(new View.OnClickListener() {
						
				@Override
				public void onClick(View arg0) {
					RalnonexFlurry.logInviteActivityEvent("invite_existing_user_pressed");
					// Each click starts a new task that animates and then updates this row's
					// button.
					AddExistingUserToFriendFamilyListTask inviteExistingUserTask = new AddExistingUserToFriendFamilyListTask(buttonHolder.addButton);
					inviteExistingUserTask.execute(data);						
				}
			});
						
			holder.nameView.setText(data.getDisplayName());

			imageLoader.displayImage(data.contactPhotoUrl, holder.avatar, data.contactName);
			
		}else if (type == TYPE_INVITE){
			
			// An email-only or Facebook-only contact hides the second icon and shows its one icon
			// in the email slot; any other invite type, including the default 0, shows both.
			if (data.inviteType == RalnonexContact.INVITE_TYPE_EMAIL){
				holder.fbInviteView.setVisibility(View.INVISIBLE);
				holder.emailInviteView.setBackgroundResource(R.drawable.email);
			}else if (data.inviteType == RalnonexContact.INVITE_TYPE_FACEBOOK){
				holder.fbInviteView.setVisibility(View.INVISIBLE);
				holder.emailInviteView.setBackgroundResource(R.drawable.facebook);	
			}else{
				holder.fbInviteView.setVisibility(View.VISIBLE);
				holder.emailInviteView.setBackgroundResource(R.drawable.email);
			}
						
			holder.nameView.setText(data.getDisplayName());
			imageLoader.displayImage(data.contactPhotoUrl, holder.avatar, data.contactName);
		}
		
		// Every getView call asks the activity to update its floating separator now and once more
		// after 300 ms.
		InviteFriendFamilyActivity.mHandler.post(InviteFriendFamilyActivity.updateFloatingSeparatorRunnable);
		InviteFriendFamilyActivity.mHandler.postDelayed(InviteFriendFamilyActivity.updateFloatingSeparatorRunnable, 300);
	
		return rowView;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		// Only invite rows are clickable as list items; add rows act through their own button.
		return (getItemViewType(position) == TYPE_INVITE);
	}
	
	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (mFilter == null) {
			mFilter = new RalnonexInviteFilter();
		}
		return mFilter;
	}
	
	private class RalnonexInviteFilter extends Filter {
		String mLock = "lock";
		
		/**
		 * Android runs this on a worker thread and publishResults on the UI thread, so shared
		 * fields are touched under mLock.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			Log.i(TAG, "Now filtering" + " - " +  prefix);
			FilterResults results = new FilterResults();

			// Rebuilds a missing snapshot from the current list.
			if (mOriginalAddItems == null) {
				Log.i(TAG, "mOriginalAddItems is null!");
				synchronized(mLock) {mOriginalAddItems = new ArrayList <RalnonexContact> (mAddItems);}
			}

			if (mOriginalItems == null) {
				synchronized(mLock) {Log.i(TAG, "mOriginalItems is null!");mOriginalItems = new ArrayList <RalnonexContact> (mItems);}
			}

            // Starts from the full unfiltered lists, so with a null or empty prefix the result is
            // every contact, add contacts first.
            synchronized(mLock) {
                ArrayList <RalnonexContact> addArray = new ArrayList <RalnonexContact>(mOriginalAddItems);
                ArrayList <RalnonexContact> inviteArray = new ArrayList <RalnonexContact>(mOriginalItems);
                filterAddListSize = addArray.size();
                filterInviteListSize = inviteArray.size();
                addArray.addAll(inviteArray);
                mFilteredItems = new ArrayList <RalnonexContact> (addArray);
                results.values = addArray;
                results.count = filterAddListSize + filterInviteListSize;
                Log.i(TAG, "before filtering : add " + filterAddListSize + " invite " + filterInviteListSize);
            }

			if (prefix != null && prefix.length() != 0) {
				// Matching is case-insensitive and finds the prefix anywhere in the display name;
				// "an" matches "Joan Smith".
				String prefixString = prefix.toString().toLowerCase();

				ArrayList <RalnonexContact> newAddValues = new ArrayList <RalnonexContact>(filterAddListSize);
				ArrayList <RalnonexContact> newInviteValues = new ArrayList <RalnonexContact>(filterInviteListSize);

				for(int i = 0; i < filterAddListSize; i++ ) {
					RalnonexContact value = mOriginalAddItems.get(i);
					//look not only from the beginning of the string
					String valueText = value.toString().toLowerCase();
					if (valueText.contains(prefixString)) {
						newAddValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						for (String word : words) {
							if (word.contains(prefixString)) {
								newAddValues.add(value);
								break;
							}
						}
					}
				}

				// Held in a local until it is written together with mFilteredItems under the lock.
				int addListSize = newAddValues.size();

				for(int i = 0; i < filterInviteListSize; i++ ) {
					RalnonexContact value = mOriginalItems.get(i);
					String valueText = value.toString().toLowerCase();
					if (valueText.contains(prefixString)) {
						newInviteValues.add(value);
					} else {
						final String[] words = valueText.split(" ");
						for (String word : words) {
							if (word.contains(prefixString)) {
								newInviteValues.add(value);
								break;
							}
						}
					}
				}

				filterInviteListSize = newInviteValues.size();
				newAddValues.addAll(newInviteValues);
				// Add matches come first, so publishResults can split this list at
				// filterAddListSize; both change together, under the lock publishResults takes.
				synchronized(mLock) {
					filterAddListSize = addListSize;
					mFilteredItems = new ArrayList <RalnonexContact>(newAddValues);
				}

				results.values = newAddValues;
				results.count = filterAddListSize + filterInviteListSize;
				Log.i(TAG, "after filter add: " + filterAddListSize + ", invite: " + filterInviteListSize);
				Log.i(TAG, "The result is " + newAddValues.toString());
			}


			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Both lists are emptied first, so a result with no matches leaves them empty.
			mAddItems.clear();
			mItems.clear();

			if (results.count > 0) {
				int i=0;
				synchronized(mLock) {
					// Example: filterAddListSize 1 and four filtered contacts put contact 0 in
					// mAddItems and contacts 1 to 3 in mItems.
					for (i = 0; i < filterAddListSize; i++) {
						mAddItems.add((RalnonexContact)mFilteredItems.get(i));
					}
					for (; i < mFilteredItems.size(); i++) {
						mItems.add((RalnonexContact)mFilteredItems.get(i));
					}
				}
				notifyDataSetChanged();
			}
			else {
				// No matches: the list is told its data is invalid.
				notifyDataSetInvalidated();
			}
		}
	}
	
	/**
	 * Sends one invite for an existing user and reflects the outcome on that user's add button.
	 */
	public class AddExistingUserToFriendFamilyListTask extends AsyncTask<RalnonexContact, Void, ServerResponse> {
		
		ImageView addButton;
		
		public AddExistingUserToFriendFamilyListTask (ImageView button){ 
			addButton =button;
		}
		
		@Override
		protected void onPreExecute(){
			// Replaces the button image with a spinning loading icon while the request runs.
			if (addButton != null && activity != null) {			
				addButton.setImageResource(R.drawable.ic_loading_blue);
				Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
				addButton.startAnimation(rotation);
			}
		}
		
		@Override
		protected ServerResponse doInBackground(RalnonexContact... args){
			RalnonexContact contact = args[0];
						
			final ArrayList <String> list = new ArrayList <String> ();
			// The server call takes a JSON array; here it always holds the single contactId.
			list.add(contact.contactId);
			
			ServerResponse resp = InviteFriendFamilyActivity.inviteContact(new JSONArray(list), activity);
			// Only an OK response changes the contact or any list.
			if (resp == ServerResponse.OK){

				// Set before the contact is stored, so the stored row says it is invited.
				contact.contactState = RalnonexContact.STATUS_AWAIT;
				boolean isAdded = InviteFriendFamilyActivity.addNewContact(contact);
				if (isAdded) {
					
					// The new state is written back into both mAddItems and the activity's
					// addList, located through RalnonexContact.equals.
					int pos = mAddItems.indexOf(contact);
					int pos_2 = InviteFriendFamilyActivity.addList.indexOf( new InviteFriendFamilyActivity.AccountContactPair(contact.contactId, contact));
					
					if ( pos == -1) {
						Log.i(TAG, "added item is lost in mAddItems");
					}else{
						mAddItems.set(pos, contact);
					}
					
					if ( pos_2 == -1) {
						Log.i(TAG, "added item is lost in addList");
					}else{
						InviteFriendFamilyActivity.addList.set(pos_2, new InviteFriendFamilyActivity.AccountContactPair(contact.contactId, contact));
					}
				}
			}
			return resp;
		}
		
		@Override
		protected void onPostExecute (ServerResponse result){
			// On success the button stays on the invited image and is disabled against repeat
			// invites.
			if (result == ServerResponse.OK){
				RalnonexFlurry.logInviteExistingUsersEvent("succeeded", null);
				if (addButton != null){					
					addButton.clearAnimation();
					addButton.setImageResource(R.drawable.btn_invited);
					addButton.setEnabled(false);
				}
			} else {

			    // On any failure the spinner stops and the invite image returns so the user can
			    // try again.
			    if (addButton != null){
			        addButton.clearAnimation();
			        addButton.setImageResource(R.drawable.btn_invite);
			    }
								
				if (result == ServerResponse.TOKEN_INVALID){
					
					RalnonexFlurry.logInviteExistingUsersEvent("failed", "token_invalid");
					// An invalid session closes the activity and then shows a long toast.
					activity.finish();
					Toast.makeText(activity, activity.getString(R.string.session_invalid), Toast.LENGTH_LONG).show();
										
				} else if (result == ServerResponse.NETWORK_ERROR){
					
					RalnonexFlurry.logInviteExistingUsersEvent("failed", "network_error");
					Toast.makeText(activity, activity.getString(R.string.toast_network_error_msg), Toast.LENGTH_SHORT).show();
					
				} else{
					RalnonexFlurry.logInviteExistingUsersEvent("failed", "unknown");
					Toast.makeText(activity, activity.getResources().getString(R.string.fail_to_invite), Toast.LENGTH_LONG).show();					
				}			
				
			}
		}		
	}
	
	/**
	 * Returns the add count, where the separator sits, or -1 when there are no invite rows.
	 */
	public int getInviteSeparatorIndex ()
	{
		return mItems.isEmpty() ? -1: mAddItems.size();
	}

	/**
	 * Caches a row's views: add rows fill addButton, nameView, avatar and idView; invite rows fill
	 * nameView, avatar, emailInviteView and fbInviteView; the separator fills none.
	 */
	static class ViewHolder {

		ImageView addButton;
		View emailInviteView;
		View fbInviteView;
		TextView nameView;
		TextView idView;
		RalnonexAvatar avatar;
	}

}
