package com.ralnonex.lib.invite;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralnonex.lib.R;
import com.ralnonex.lib.ui.RalnonexAvatar;
import com.ralnonex.lib.utils.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows contacts' photos in avatars: a photo URL is downloaded, a number is an address-book
 * contact id. Photos are loaded off the UI thread and kept in a MemoryCache; a recycled avatar
 * only gets the photo it last asked for.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	private final Activity activity;
	private final MemoryCache memoryCache;
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Map<RalnonexAvatar, String> wanted = Collections.synchronizedMap(new WeakHashMap<RalnonexAvatar, String>());

	public ImageLoader(Activity activity) {
		this.activity = activity;
		memoryCache = new MemoryCache(activity);
	}

	public void displayImage(final String urlOrContactId, final RalnonexAvatar avatar, final String name) {
		wanted.put(avatar, urlOrContactId);
		Bitmap cached = urlOrContactId == null ? null : memoryCache.get(urlOrContactId);
		avatar.setImageResource(R.drawable.ic_avatar1);
		avatar.setContactBitmap(cached);
		if (cached != null || urlOrContactId == null || urlOrContactId.length() == 0)
			return;
		executor.submit(new Runnable() {
			public void run() {
				final Bitmap photo = urlOrContactId.matches("\\d+")
						? RalnonexAvatar.loadContactPhoto(activity.getContentResolver(), Long.parseLong(urlOrContactId))
						: loadContactPhoto(urlOrContactId);
				if (photo == null) {
					Log.i(TAG, "no photo for " + name);
					return;
				}
				memoryCache.put(urlOrContactId, photo);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (urlOrContactId.equals(wanted.get(avatar)))
							avatar.setContactBitmap(photo);
					}
				});
			}
		});
	}

	/** Downloads a photo; null when it can't be had. */
	public static Bitmap loadContactPhoto(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot load photo " + url);
			return null;
		}
	}
}
