/*
 * Shows one of the pattern dialog's message overlays and blocks pattern input while it is visible.
 * After a two-second pause it restores input and hides the overlay. The saved overlay is
 * different: it skips the pause and stays up, with the finish button enabled.
 */
package com.elnerio.android.lib.ui.dialog;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import com.elnerio.android.lib.R;
import com.elnerio.android.lib.support.ResourceHelper;

final class DelayedFlashTask extends AsyncTask<Void, Void, Void> {

	final PatternCreateDialog owner;
	LinearLayout layout;

	public DelayedFlashTask(PatternCreateDialog dialog, LinearLayout layout) {
		owner = dialog;
		this.layout = layout;
	}

	@Override
	protected final Void doInBackground(Void... params) {
		if (!layout.equals(owner.savedLayout)) {
			try {
				// If the thread is interrupted, the pause just ends early, and the post-execute
				// step still runs.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		}
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		if (layout.equals(owner.redrawLayout)) {
			owner.hintText.setText(ResourceHelper.getString(R.string.redraw_pattern_text));
			owner.patternView.enableInput();
		}
		if (layout.equals(owner.savedLayout)) {
			owner.finishButton.setEnabled(true);
		} else {
			layout.setVisibility(View.INVISIBLE);
			owner.patternView.enableInput();
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected final void onPreExecute() {
		layout.setVisibility(View.VISIBLE);
		owner.patternView.disableInput();
	}
}
