/*
 * Shows a contact avatar as an ImageView that crops the contact photo to a circle and can add a
 * white ring and an invited badge. setContactId with a nonzero id loads the photo through
 * loadContactPhoto, which also decides whether the ring is drawn. onDraw re-applies a fixed
 * height-to-width ratio, then either draws the clipped photo or falls back to plain ImageView
 * drawing. Tapping toggles selected, which controls the badge, and then calls notifier.update() so
 * observers learn of the change.
 */
package com.ralnonex.lib.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnonex.lib.R;
import com.ralnonex.lib.utils.Log;

import java.io.InputStream;

public class RalnonexHappyMomentAvatar extends ImageView {

	/**
	 * Left inset in pixels, used both for the photo's x position and for the circle center.
	 */
	private static final int OFFSET_HORIZONTAL = 10;
	private static final int ICS_SDK_LEVEL = 14;
	private static final String TAG = RalnonexHappyMomentAvatar.class
			.getSimpleName();
	private Path mPath;
	private Paint mPaint;
	/**
	 * Stroke width of the ring; it also shrinks the clip radius so the photo edge stays under the
	 * ring.
	 */
	private static int CIRCLE_WIDTH = 5;
	private long contactId = 0;
	/**
	 * Largest photo side seen so far, so the circle never shrinks on a later, smaller clip.
	 */
	private int bottomBound = 0;
	private int moodBottomBound = 0;
	public boolean selected = true;
	private Bitmap thumbnailBmp = null;
	/**
	 * Set by loadContactPhoto: true when the contact had a photo stream, false when the default
	 * avatar was substituted, which suppresses the ring.
	 */
	private boolean drawCircle = true;
	public String name = "";
	public String email = "";
	public RalnonexHappyMomentAvatarObservable notifier = new RalnonexHappyMomentAvatarObservable();

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RalnonexHappyMomentAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final RalnonexHappyMomentAvatar avatar = this;

		setFocusable(false);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setImageResource(R.drawable.ic_avatar1);

		// Drawing this view uses clipPath, so the view is forced onto a software layer from API 14
		// up.
		if (Build.VERSION.SDK_INT >= ICS_SDK_LEVEL)
			setLayerType(LAYER_TYPE_SOFTWARE, null);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.STROKE);

		mPath = new Path();

		// Flips the badge state, requests a redraw so the badge appears or disappears, and
		// notifies observers.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "onClick");
				avatar.selected = !avatar.selected;
				avatar.invalidate();
				notifier.update();
			}
		});
	}

	public void setContactId(long id, String email, String name) {
		this.contactId = id;
		this.email = email;
		this.name = name;

		// With id 0, no lookup is made and thumbnailBmp keeps its previous value, initially null,
		// so onDraw uses the stock ImageView drawing.
		if (id != 0) {
			thumbnailBmp = loadContactPhoto(getContext().getContentResolver(),
					contactId);
		}
	}

	private void drawPicture(Canvas canvas, Bitmap bm) {

		mPaint.setStrokeWidth(0F);
		canvas.drawBitmap(bm, OFFSET_HORIZONTAL, 0F, mPaint);
	}

	private void drawMood(Canvas canvas, int right, int bottom) {

		Bitmap raw = BitmapFactory.decodeResource(getResources(),
				R.drawable.btn_invited);
		// The badge side is 36% of right. onDraw passes right = bound * 1.22, so a bound of 100
		// gives right 122, len 43, left 79 and top 100 - 43 - 3 = 54.
		int len = (int) (right * 0.36);
		Bitmap bm = Bitmap.createScaledBitmap(raw, len, len, true);
		int left = right - len;
		int top = bottom - len - 3;
		Log.d(TAG, "width: " + bm.getWidth() + ", height:" + bm.getHeight()
				+ ", bottom:" + bottom + ", right:" + right);
		canvas.drawBitmap(bm, left, top, mPaint);
	}

	/**
	 * Reads the thumbnail photo into a bitmap. Returned bitmap could be null,
	 * if retrieval fails. Requires READ_CONTACTS permission.
	 * 
	 * @param cr
	 *            from getContentResolver()
	 */
	public Bitmap loadContactPhoto(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, id);

		try {
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(cr, uri);
			// A null stream means the contact has no photo, and control falls through to the
			// default avatar.
			if (input != null) {
				drawCircle = true;
				try {
					return BitmapFactory.decodeStream(input);
				} finally {
					try {
						input.close();
					} catch (Exception ignored) {
					}
				}
			}
		} catch (Exception e) {

		}

		// Reached when there is no photo stream or the lookup threw. The default avatar is still
		// returned, so the circular crop applies but without the ring.
		drawCircle = false;

		return BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_avatar1);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {

		long beforeDraw = System.currentTimeMillis();
		Rect rect = canvas.getClipBounds();
		Log.d(TAG, "rect: " + rect.left + " " + rect.top + " " + rect.right
				+ " " + rect.bottom);

		// resize this view to a fixed height/width ratio
		rect.bottom = (int) (rect.right * 0.817);
		// The ratio is applied again as layout params on every draw. A width of 200 gives a height
		// of 163.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				rect.right, rect.bottom);
		setLayoutParams(params);
		if (thumbnailBmp != null && rect.top <= 0) {

			// The photo is scaled to a square whose side equals the computed height.
			Bitmap bm = Bitmap.createScaledBitmap(thumbnailBmp, rect.bottom,
					rect.bottom, true);
			bottomBound = Math.max(rect.bottom, bottomBound);
			// force height == width
			rect.bottom = bottomBound;
			rect.right = bottomBound;

			// set mask
			canvas.save();
			mPath.reset();
			canvas.clipPath(mPath); // makes the clip empty
			// cX is offset by the radius from the inset, so the circle's left edge touches the
			// inset. A bound of 163 gives cY 81.5, cX 91.5 and a clip radius of 81.5 - 4.5 = 77.
			float cY = (float) rect.exactCenterY();
			float cX = OFFSET_HORIZONTAL + cY;
			mPath.addCircle(cX, cY, (float) (cY - CIRCLE_WIDTH * 0.9),
					Path.Direction.CCW);
			// REPLACE swaps the emptied clip for the circle, so only the disk area of the photo is
			// painted.
			canvas.clipPath(mPath, Region.Op.REPLACE);

			// draw clipped picture
			drawPicture(canvas, bm);

			// Restoring before the ring and the badge keeps them from being clipped to the photo
			// circle.
			canvas.restore();
			if (drawCircle == true) {
				// The ring radius comes from the clip width. With a width of 163, (163 - 5) * 0.48
				// = 75.84, drawn as a 5-pixel white stroke with a light gray shadow.
				float radius = (float) ((rect.width() - CIRCLE_WIDTH) * 0.48);
				RectF rectf = new RectF(cX - radius, cY - radius, cX + radius,
						cY + radius);

				mPaint.setColor(Color.WHITE);
				mPaint.setStrokeWidth(CIRCLE_WIDTH);
				mPaint.setShadowLayer(1, 1, 1, Color.LTGRAY);
				canvas.drawArc(rectf, 0, 360, false, mPaint);
			}

		} else {

			super.onDraw(canvas);
		}

		// The badge is drawn in both branches, anchored to the largest height seen so far.
		if (selected) {
			moodBottomBound = Math.max(rect.bottom, moodBottomBound);
			drawMood(canvas, (int) (moodBottomBound * 1.22), moodBottomBound);
		}

		Log.i(TAG, "drawing takes " + (System.currentTimeMillis() - beforeDraw));

	}
}
