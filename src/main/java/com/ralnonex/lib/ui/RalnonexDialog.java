/*
 * A dialog with no title and a transparent window background that dims the content behind it by
 * half. fixBackgroundRepeat lets a caller make a view's bitmap background tile in both directions.
 * onStop only logs before the normal stop handling.
 */
package com.ralnonex.lib.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralnonex.lib.R;
import com.ralnonex.lib.utils.Log;

public class RalnonexDialog extends Dialog {
	private static final String TAG = RalnonexDialog.class.getSimpleName();

	public RalnonexDialog(Context context) {
		super(context);

        // Must run before any content is set on this dialog, or the framework rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // The dim amount applies because FLAG_DIM_BEHIND is set above; 0 means no dimming and 1
        // means fully dark.
        getWindow().getAttributes().dimAmount = 0.5f;

	}
	

	public void fixBackgroundRepeat(View view) {
		if (view == null) {
			Log.d(TAG, "cannot find view");
			return;
		}
		Log.d(TAG, "fix background bg0");
		Drawable bg = view.getBackground();
		// Only BitmapDrawable backgrounds are changed; a null background or any other drawable
		// type is left as it is.
		if (bg != null) { 
			Log.d(TAG, "fix background bg1");
		    if (bg instanceof BitmapDrawable) {
				Log.d(TAG, "fix background bg2");
		        BitmapDrawable bmp = (BitmapDrawable) bg;
		        bmp.mutate(); // make sure that we aren't sharing state anymore
		        bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		    }
		}
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, "onStop()");
		super.onStop();
	}
	
}
