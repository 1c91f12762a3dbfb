/*
 * Abstract base for the checkout dialogs. The constructor builds a window with no title and
 * installs the view from createContentView at a fixed 295 by 420 dp, so each subclass builds its
 * layout before its own constructor body runs. Closing goes through a dismiss listener picked just
 * before dismiss(): reset the screen flow, show the screen for a code, or step back on the screen
 * stack. show() records a page view named from getDialogName before the dialog appears.
 */
package com.elnerio.android.lib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.support.ActivityProvider;
import com.elnerio.android.lib.support.Analytics;
import com.elnerio.android.lib.support.DensityUtils;

public abstract class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context);
		// FEATURE_NO_TITLE has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// createContentView runs here, inside the superclass constructor, so a subclass field it
		// assigns must have no initialiser; Java runs initialisers after super() returns, and one
		// would overwrite the view just built.
		setContentView(createContentView(), new android.widget.LinearLayout.LayoutParams(
				DensityUtils.dpToPx(295),
				DensityUtils.dpToPx(420)));
		setCanceledOnTouchOutside(false);
	}

	protected abstract String getDialogName();

	/**
	 * Any dismiss listener set earlier is replaced, so only the screen for code is shown after the
	 * dialog closes.
	 */
	public final void dismissWithCode(int code) {
		setOnDismissListener(new ResultDismissListener(this, code));
		dismiss();
	}

	protected abstract View createContentView();

	public final void dismissAndReset() {
		setOnDismissListener(new ResetDismissListener(this));
		dismiss();
	}

	@Override
	public void onBackPressed() {
		ActivityProvider activityProvider = ActivityProvider.getInstance();
		// Screens 4 and 5 always reset the flow, and so does screen 3 once IS_PIN_SET is true;
		// otherwise a stack of more than one entry steps back, and a stack of one or none resets.
		if ((activityProvider.getCurrentScreen() == 4) ||
				(activityProvider.getCurrentScreen() == 5) ||
				((activityProvider.getCurrentScreen() == 3) && (CheckoutSession.getInstance().getBoolean("IS_PIN_SET")))) {
			dismissAndReset();
		} else if (activityProvider.getScreenStack().size() > 1) {
			// go back to the previous screen on the stack
			setOnDismissListener(new StepBackDismissListener(this));
			dismiss();
		} else {
			dismissAndReset();
		}
	}

	@Override
	public void show() {
		Analytics.trackPage("1.4.3.1-" + getDialogName());
		super.show();
	}
}
