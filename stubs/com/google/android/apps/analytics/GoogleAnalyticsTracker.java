package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracker library, which can't be had: it only logs the session, the
 * pages and the events the checkout tracks.
 */
public class GoogleAnalyticsTracker {

  private static final String TAG = "Analytics";
  private static GoogleAnalyticsTracker instance;
  private String accountId;

  public static GoogleAnalyticsTracker getInstance() {
    if (instance == null) {
      instance = new GoogleAnalyticsTracker();
    }
    return instance;
  }

  public void startNewSession(String accountId, int dispatchPeriod, Context context) {
    this.accountId = accountId;
    Log.i(TAG, "session " + accountId + " started");
  }

  public void stopSession() {
    Log.i(TAG, "session " + accountId + " stopped");
  }

  public void trackPageView(String page) {
    Log.i(TAG, "page " + page);
  }

  public void trackEvent(String category, String action, String label, int value) {
    Log.i(TAG, "event " + category + "/" + action + "/" + label + " " + value);
  }
}
