/*
 * Downloads a bitmap off the UI thread from the URL given as the first task parameter and shows it
 * in the ImageView. onError shows the drawable resource given at construction instead.
 */
package com.elnerio.android.lib.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public final class BitmapLoadTask extends AsyncTaskBase {

	private ImageView imageView;
	private int drawableId;

	protected BitmapLoadTask(Context context, ImageView imageView, int drawableId) {
		super(context);
		this.imageView = imageView;
		this.drawableId = drawableId;
	}

	@Override
	protected final Object runInBackground(Object[] params) {
		// Only params[0] is read, and it must be a String or the cast throws.
		String url = (String) params[0];
		return ServerConnector.getInstance().downloadBitmap(url);
	}

	@Override
	protected final void onError() {
		imageView.setImageBitmap(ResourceHelper.getBitmap(drawableId));
	}

	@Override
	protected final void onSuccess(Object result) {
		Bitmap image = (Bitmap) result;
		imageView.setImageBitmap(image);
	}
}
