/*
 * Holds one contact: its id, name, email addresses, photo URL, type, invite state and invite
 * channel. Two contacts are equal when their ids match, or when their names match and they share
 * an email or both have none. Contacts sort by display name, which falls back from the name to an
 * email's local part to the id.
 */
package com.ralnonex.lib.invite;

import com.ralnonex.lib.Server.ServerUpdaterUtil;

import java.io.Serializable;
import java.util.Vector;

public class RalnonexContact implements Serializable, Comparable<RalnonexContact> {

	private static final long serialVersionUID = -3256430830833377050L;

	public static final int CONTACT_TYPE_NON = 0;
	public static final int CONTACT_TYPE_FRIEND = 1;
	public static final int CONTACT_TYPE_FAMILY = 2;
	
	public static final int STATUS_NOT_INVITED = 1;
	public static final int STATUS_AWAIT = 2;
	public static final int STATUS_ACCEPTED = 3;
		
	public static final int INVITE_TYPE_FACEBOOK= 1;
	public static final int INVITE_TYPE_EMAIL = 2;
	public static final int INVITE_TYPE_BOTH = 3;
		
	public String contactId = "";
	public String contactName = "";
	public Vector<String> contactEmails = new Vector<String>();
	public String contactPhotoUrl = "";
	/**
	 * 0 is CONTACT_TYPE_NON.
	 */
	public int contactType = 0;
	/**
	 * 1 is STATUS_NOT_INVITED, so a new contact starts uninvited.
	 */
	public int contactState = 1;
	public int contactTalkTime = 0;
	public float contactExposure = 0.0f;
	/**
	 * Defaults to 0, which matches no INVITE_TYPE constant.
	 */
	int inviteType;
	
	public RalnonexContact(){}

	public RalnonexContact(RalnonexContact con){
		contactId =con.contactId;
		contactName =con.contactName;
		contactPhotoUrl=con.contactPhotoUrl;
		// The email Vector is shared by reference, so adding an address to either contact changes
		// both.
		contactEmails=con.contactEmails;
		inviteType=con.inviteType;
		contactType = con.contactType;
		contactState = con.contactState;
		contactTalkTime = con.contactTalkTime;
		contactExposure = con.contactExposure;
	}
	
	public RalnonexContact(String id, String name, String photo){
		contactId = id;
		contactName = name;
		contactPhotoUrl =photo;
		inviteType = INVITE_TYPE_FACEBOOK;
	}
	
	public RalnonexContact(String id, String name, String email, String photo){
		// The id argument is not stored; contactId takes the email.
		contactId = email;
		contactName=name;
		contactEmails.add(email);
		contactPhotoUrl =photo;
		inviteType = INVITE_TYPE_EMAIL;
	}

	public void addEmail(String e) {
		if (contactEmails.contains(e) == false) {
			contactEmails.add(e);
			// The first added address fills an empty id, and its part before "@" fills an empty
			// name.
			if (contactId.equals("")) contactId = new String (e);
			if (contactName.equals("")) contactName = new String (e.split("@")[0]);
		}
	}

	public void setDisplayName(String name) {
		contactName = name;
	}

	public String getDisplayName() {
		String name = "";
		// Falls back from the name to the first email's local part, then to the id's local part
		// when the id is a valid address, then to "unknown contact".
		if (contactName.length() > 0) {
			name = contactName;
		}
		else if(!contactEmails.isEmpty()) {
			name = contactEmails.firstElement().split("@")[0];
		}else if(ServerUpdaterUtil.isMailValid(contactId)){
			name = contactId.split("@")[0];
		}else{
			name = "unknown contact";
		}
		return name;
	}
	
	public String toString() {
		return getDisplayName();
	}
		
	/**
	 * Any non-null object that is not a RalnonexContact causes a ClassCastException.
	 */
	public boolean equals(Object obj) {
		if (obj == null) return false;
		RalnonexContact con = (RalnonexContact)obj;
		if (contactId.equals(con.contactId))
			return true;
		else if (contactName.equals(con.contactName) == true) {
			// Same name with no emails on either side counts as equal.
			if (contactEmails.isEmpty() && con.contactEmails.isEmpty()) return true;
			if ((!contactEmails.isEmpty()) || (!con.contactEmails.isEmpty())) {
				for (String mail: contactEmails) {
					if (con.contactEmails.contains(mail)) {
						return true;
					}
				}
			}
			return false;
		}
		else {
			return false;
		}
	}

	@Override
	public int compareTo(RalnonexContact another) {
		String strSelf = this.getDisplayName();
		String strOther = another.getDisplayName();
		return strSelf.compareTo(strOther);
	}
}
