package com.ralnonex.lib.Service.UI;

import android.content.Intent;

import com.ralnonex.lib.FeedbackActivity;
import com.ralnonex.lib.RalnonexAlertActivity;
import com.ralnonex.lib.Samplers.SamplersManager;
import com.ralnonex.lib.Service.BackgroundService;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;

/**
 * Shows the in-call suggestions and feedbacks of the background service as their screens.
 */
public class Dialoger {
	private final BackgroundService service;

	public Dialoger(BackgroundService service, SamplersManager samplersManager) {
		this.service = service;
	}

	/** sID is the suggestion's string resource id. */
	public void createSuggestionDialog(int sID) {
		Intent intent = new Intent(service, RalnonexAlertActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(RalnonexAlertActivity.ALERT_TYPE_KEY, RalnonexAlertActivity.ALERT_TYPE_SUGGESTION);
		intent.putExtra(RalnonexAlertActivity.ALERT_STRING_ID_KEY, sID);
		intent.putExtra(RalnonexAlertActivity.ALERT_ICON_ID_KEY, SuggestionManager.getImageDrawableForSuggestion(sID));
		service.startActivity(intent);
	}

	/** fID is the feedback's string resource id, message its text. */
	public void createFeedbackDialog(int fID, String message) {
		Intent intent = new Intent(service, FeedbackActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(FeedbackActivity.EXTRA_FID, fID);
		intent.putExtra(FeedbackActivity.EXTRA_MESSAGE, message);
		service.startActivity(intent);
	}

	/** The screens close themselves (on feedback, on timeout or by the user); nothing is kept here. */
	public void reset() {
	}
}
