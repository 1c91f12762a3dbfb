/*
 * Shows a three-line feedback message. The first and third lines are chosen by the feedback id
 * extra, and the middle line comes from the message extra or a default. The screen closes when
 * dismissed, when paused, or, unless this is a demo build, after a 10-second timer.
 */
package com.ralnonex.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnonex.lib.Service.Logic.Feedback.FeedbackManager;

import java.util.Timer;
import java.util.TimerTask;

public class FeedbackActivity extends Activity {

	public static final String EXTRA_FID = "feedbackID";

	public static final String EXTRA_MESSAGE = "feedback_message";

	private String msg0;
	private String msg1;
	private String msg2;

	private int feedbackId = 0;
	private Timer myTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback_layout);

		// Falls back to the proximity feedback id when the extra is missing.
		feedbackId = getIntent().getIntExtra(EXTRA_FID, FeedbackManager.BUDDY_PROXIMITY_FEEDBACK);

		msg1 = getIntent().getStringExtra(EXTRA_MESSAGE);

		if (feedbackId == FeedbackManager.BUDDY_PROXIMITY_FEEDBACK) {
			msg0 = getString(R.string.feedback_distant_from_body_0);
			msg2 = getString(R.string.feedback_distant_from_body_2);
		} else {
			msg0 = getString(R.string.feedback_peripheral_0);
			msg2 = getString(R.string.feedback_peripheral_2);
		}

		// The default middle line is the distant-from-body text, whichever feedback id was given.
		if (msg1 == null) {
			msg1 = getString(R.string.feedback_distant_from_body_1);
		}

		((TextView) findViewById(R.id.feedback_message_0)).setText(msg0);
		((TextView) findViewById(R.id.feedback_message_1)).setText(msg1);
		((TextView) findViewById(R.id.feedback_message_2)).setText(msg2);

		Button btnDismiss = (Button) findViewById(R.id.feedback_dismiss);

		btnDismiss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		if (!RalnonexConfig.DEMO_VERSION) {

			myTimer = new Timer();
			// First run after 10000 ms; the task cancels its own timer, so it runs only once
			// despite the 1000 ms period.
			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					myTimer.cancel();
					finish();
				}
			}, 10000, 1000);

		}
	}

	@Override
	protected void onPause() {
		// Same DEMO_VERSION check as in onCreate, so myTimer is only used when it was created.
		if (!RalnonexConfig.DEMO_VERSION) {
			myTimer.cancel();
		}

		super.onPause();
		// Any pause, such as another screen coming to the front, closes this screen.
		finish();
	}
}
