package com.ralnonex.lib.invite;

import android.content.Context;

import com.ralnonex.lib.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Keeps the invite screen's contacts (name to contact) in a file of the app's cache directory, so
 * that the next visit shows them before Facebook has answered.
 */
public class FileCache {
	private static final String TAG = FileCache.class.getSimpleName();
	private final File file;

	public FileCache(Context context) {
		file = new File(context.getCacheDir(), "name_contact_map");
	}

	/** null when nothing has been cached or the file can't be read. */
	@SuppressWarnings("unchecked")
	public HashMap<String, RalnonexContact> getNameContactMap() {
		if (!file.exists())
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (HashMap<String, RalnonexContact>) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot read cached contacts");
			return null;
		}
	}

	public void putNameContactMap(HashMap<String, RalnonexContact> map) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
			try {
				out.writeObject(new HashMap<String, RalnonexContact>(map));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot cache contacts");
		}
	}
}
