package com.elnerio.android.lib.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads the checkout's strings and images from the resources of the context given to init
 * (CheckoutActivity calls it).
 */
public final class ResourceHelper {

	private static Resources resources;

	public static void init(Context context) {
		resources = context.getApplicationContext().getResources();
	}

	public static String getString(int id) {
		return resources.getString(id);
	}

	public static Bitmap getBitmap(int id) {
		return BitmapFactory.decodeResource(resources, id);
	}
}
