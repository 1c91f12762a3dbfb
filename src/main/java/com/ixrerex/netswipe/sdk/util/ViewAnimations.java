package com.ixrerex.netswipe.sdk.util;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrerex.netswipe.sdk.enums.Orientation;
import com.ixrerex.netswipe.sdk.widget.BitmapProvider;
import com.ixrerex.netswipe.sdk.widget.BitmapSurfaceView;
import com.ixrerex.netswipe.sdk.widget.PreviewFrame;
import com.ixrerex.netswipe.sdk.widget.ResourceIds;
import com.ixrerex.netswipe.sdk.widget.RotatingImageView;
import com.ixrerex.netswipe.sdk.widget.RotatingLayout;
import com.ixrerex.netswipe.sdk.widget.RotatingView;

public class ViewAnimations
{

	/**
	 * Method that describes the translate animation that is applied to hint views on certain occasions.
	 * 
	 * @param activity
	 *            activity containing the hint views
	 * @param orientation
	 *            current orientation
	 * @param translateAnimation
	 *            animation currently in use, may be null
	 * @return pair of hint view and animation, or null if the given animation has already started
	 */
	public static Pair createHintAnimation(Activity activity, Orientation orientation, TranslateAnimation translateAnimation)
	{
		TranslateAnimation translate;
		ImageView animated;

		// Null tells the caller to keep the running animation.
		if(translateAnimation != null && translateAnimation.hasStarted())
		{
			return null;
		}
		else
		{
			// Portrait hints slide horizontally, landscape hints vertically, in fractions of the
			// parent; inverted cases swap start and end, e.g. 0.86 to -0.01 instead of -0.01 to
			// 0.86.
			switch(orientation)
			{
			case LANDSCAPE:
				animated = (ImageView) activity.findViewById(ResourceIds.LANDSCAPE_HINT_ID);
				translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -0.02f, Animation.RELATIVE_TO_PARENT, 0.88f);
				break;
			case INVERTED_PORTRAIT:
				animated = (ImageView) activity.findViewById(ResourceIds.PORTRAIT_HINT_ID);
				translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.86f, Animation.RELATIVE_TO_PARENT, -0.01f, Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f);
				break;
			case INVERTED_LANDSCAPE:
				animated = (ImageView) activity.findViewById(ResourceIds.LANDSCAPE_HINT_ID);
				translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0.88f, Animation.RELATIVE_TO_PARENT, -0.02f);
				break;
			default:
				animated = (ImageView) activity.findViewById(ResourceIds.PORTRAIT_HINT_ID);
				translate = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -0.01f, Animation.RELATIVE_TO_PARENT, 0.86f, Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f);
				break;
			}

			animated.setImageBitmap(BitmapProvider.rotateBitmap(BitmapProvider.getBitmap(BitmapProvider.HINT_IMAGE), orientation.getAngle(), BitmapProvider.HINT_IMAGE + orientation.getAngle()));
			translate.setDuration(1500);
			// Slides back and forth every 1.5 s until the animation is cleared.
			translate.setRepeatCount(Animation.INFINITE);
			translate.setRepeatMode(Animation.REVERSE);
			translate.setAnimationListener(new HintAnimationListener(animated));

			return new Pair(animated, translate);
		}
	}

	/**
	 * Rotates all views in a rotating layout correctly
	 *
	 * @param rotation,
	 *            rotation to apply
	 * @param rotatingLayout,
	 *            rotating layout containing the views
	 */
	public static void rotateViews(int rotation, RotatingLayout rotatingLayout)
	{
		if(rotatingLayout != null)
		{
			rotatingLayout.setAngle(rotation);
			for(int i = 0; i < rotatingLayout.getChildCount(); i++)
			{
				View v = rotatingLayout.getChildAt(i);
				// Exact class match: subclasses of RotatingView or RotatingImageView are not
				// rotated, and only direct children are visited.
				if(v.getClass() == RotatingView.class)
				{
					((RotatingView) v).setAngle(rotation);
				}
				else if(v.getClass() == RotatingImageView.class)
				{
					((RotatingImageView) v).setAngle(rotation);
				}
			}
		}
	}

	/**
	 * Rotate a View without animation duration.
	 *
	 * @param view,
	 *            the view to rotate
	 * @param oldrotation,
	 *            rotation to start from
	 * @param newrotation,
	 *            rotation to go to
	 */
	public static void rotateView(View view, int oldrotation, int newrotation)
	{
		rotateViewWithDuration(view, oldrotation, newrotation, 0);
	}

	/**
	 * Rotate a View fluently using a given animation time.
	 *
	 * @param view, the view to rotate
	 * @param oldrotation, rotation to start from
	 * @param newrotation, rotation to go to
	 * @param duration, animation duration
	 */
	public static void rotateViewWithDuration(View view, int oldrotation, int newrotation, int duration)
	{
		if (view != null)
		{
			// Avoids turning the long way: 0 to 270 becomes 0 to -90, a 90 degree turn, and 270 to
			// 0 likewise.
			if (oldrotation == 0 && newrotation == 270)
			{
				newrotation = -90;
			}
			else if (oldrotation == 270 && newrotation == 0)
			{
				oldrotation = -90;
			}
			RotateAnimation animation = new RotateAnimation(oldrotation, newrotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			animation.setDuration(duration);
			// fillAfter keeps the end angle after the animation; duration 0 applies it at once.
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	public static void layoutForOrientation(RotatingLayout rotatingLayout, RotatingImageView rotatingImageView,
			RotatingView rotatingView, PreviewFrame previewFrame, BitmapSurfaceView mSurfaceView, Orientation orientation)
	{
		boolean portrait = orientation == Orientation.PORTRAIT || orientation == Orientation.INVERTED_PORTRAIT;
		boolean inverted = orientation == Orientation.INVERTED_LANDSCAPE || orientation == Orientation.INVERTED_PORTRAIT;

		/**adjust frame size to portrait/landscape view*/
		RelativeLayout.LayoutParams frameLayoutParams = (RelativeLayout.LayoutParams) previewFrame.getLayoutParams();
		if(portrait) {
			// Portrait frame is 4:3 of the surface width, e.g. width 1000 gives padding 67 and
			// 103, frame 866 x 544.
			int horizontalPadding = (int)(mSurfaceView.getWidth() * 0.0675);
			int verticalPadding = (int)(mSurfaceView.getWidth() * 0.75f * 0.138);
			frameLayoutParams.width = mSurfaceView.getWidth() - horizontalPadding * 2;
			frameLayoutParams.height = (int)(mSurfaceView.getWidth() * 0.75f - verticalPadding * 2);
		} else {
			// Landscape uses width / 0.75 as the long side, e.g. width 750 gives padding 67 and
			// 103, frame 544 x 866, the portrait frame turned.
			int horizontalPadding = (int)(mSurfaceView.getWidth() / 0.75f * 0.0675);
			int verticalPadding = (int)(mSurfaceView.getWidth() * 0.138);
			frameLayoutParams.width = mSurfaceView.getWidth() - verticalPadding * 2;
			frameLayoutParams.height = (int)(mSurfaceView.getWidth() / 0.75f - horizontalPadding * 2);
		}
		previewFrame.setLayoutParams(frameLayoutParams);

		/**ensure that every part is rotated to the correct angle*/
		rotatingLayout.setAngle(orientation.getAngle());
		rotatingImageView.setAngle(orientation.getAngle());
		rotatingView.setAngle(orientation.getAngle());

		/**place RotatingLayout next to the anchor view according to the orientation*/
		RelativeLayout.LayoutParams rotatingLayoutParams = (RelativeLayout.LayoutParams) rotatingLayout.getLayoutParams();
		// Every rule is set on each call, with 0 clearing it, so rules from the previous
		// orientation never linger. Portrait centres below the anchor, or above when inverted;
		// landscape centres left of it, or right when inverted.
		rotatingLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, portrait ? 1 : 0);
		rotatingLayoutParams.addRule(RelativeLayout.BELOW, !portrait ? 0 : inverted ? 0 : ResourceIds.ANCHOR_VIEW_ID);
		rotatingLayoutParams.addRule(RelativeLayout.ABOVE, !portrait ? 0 : inverted ? ResourceIds.ANCHOR_VIEW_ID : 0);
		rotatingLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, !portrait ? 1 : 0);
		rotatingLayoutParams.addRule(RelativeLayout.LEFT_OF, !portrait ? inverted ? 0 : ResourceIds.ANCHOR_VIEW_ID : 0);
		rotatingLayoutParams.addRule(RelativeLayout.RIGHT_OF, !portrait ? inverted ? ResourceIds.ANCHOR_VIEW_ID : 0 : 0);
		rotatingLayout.setLayoutParams(rotatingLayoutParams);
	}
}
