package com.elnerio.android.lib.support;

import android.content.Context;
import android.widget.ImageView;

import com.elnerio.android.lib.R;

/**
 * Loads the images of the invoice (Klarna) and Dwolla payment types from the payment server's image
 * servlet, falling back to the checkout icon.
 */
public final class ImageLoader2 {

	private static ImageLoader2 instance;

	public static ImageLoader2 getInstance() {
		if (instance == null) {
			instance = new ImageLoader2();
		}
		return instance;
	}

	/** Makes sure the payment type can be shown; throws when the server gives no address for it. */
	public static void load(String name) throws Exception {
		if (ServerConnector.getInstance().getBaseUrl() == null) {
			throw new Exception(name + ": " + ResourceHelper.getString(R.string.server_network_error));
		}
	}

	public static void loadImage(Context context, ImageView view) {
		new BitmapLoadTask(context, view, R.drawable.zooz_icon).execute(
				ServerConnector.getInstance().getBaseUrl() + "/mobile/ImageServlet/klarna");
	}

	public static void loadLogo(Context context, ImageView view) {
		loadImage(context, view);
	}
}
