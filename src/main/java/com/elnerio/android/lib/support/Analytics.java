package com.elnerio.android.lib.support;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Every method acts only when the base URL is the production host. So before ServerConnector.init,
 * or in sandbox, all of them do nothing.
 */
public final class Analytics {

    private static GoogleAnalyticsTracker tracker;

    /**
     * Stop the analytics tracker session.
     * Analytics are only active against the production server.
     */
    public static void endSession() {
        if ("https://app.checkout.example".equals(ServerConnector.getInstance().getBaseUrl())) {
            // tracker is assigned only in startSession, so that must run before endSession,
            // trackPage or trackClick.
            tracker.stopSession();
        }
    }

    /**
     * Start a new analytics session.
     * Analytics are only active against the production server.
     *
     * @param context
     *  activity reference
     */
    public static void startSession(Context context) {
        if ("https://app.checkout.example".equals(ServerConnector.getInstance().getBaseUrl())) {
            tracker = GoogleAnalyticsTracker.getInstance();
            // The second argument is the dispatch interval in seconds.
            tracker.startNewSession("YOUR_ANALYTICS_TRACKING_ID", 10, context);
        }
    }

    /**
     * Track activity as page
     *
     * @param name
     *  page name
     */
    public static void trackPage(String name) {
        if ("https://app.checkout.example".equals(ServerConnector.getInstance().getBaseUrl())) {
            // Page names get a leading slash, so "Checkout" is tracked as "/Checkout".
            tracker.trackPageView("/" + name);
        }
    }

    /**
     * Track view click event
     *
     * @param activityName
     *  the name of the view
     */
    public static void trackClick(String activityName, String actionName) {
        if ("https://app.checkout.example".equals(ServerConnector.getInstance().getBaseUrl())) {
            tracker.trackEvent("ButtonClick", activityName, actionName, 1);
        }
    }
}
