/*
 * Sends app analytics to the Flurry SDK through static helpers. Most methods turn their arguments
 * into an event name and, often, a map of string parameters, then make one FlurryAgent.logEvent
 * call. onStartSession configures location reporting and HTTPS before it opens the session, and
 * onEndSession closes it with the same Context. Numeric codes from FeedbackManager,
 * SuggestionManager and alert settings become readable labels. Many methods build the event name
 * by appending a caller-supplied status or suffix to a fixed prefix. No state is kept apart from
 * the log tag.
 */
package com.ralnonex.lib.utils;

import android.content.Context;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.ralnonex.lib.Samplers.States.AudioRouteState;
import com.ralnonex.lib.Service.Logic.Feedback.FeedbackManager;
import com.ralnonex.lib.Service.Logic.Suggestion.SuggestionManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Every method is static and there is no instance field, so callers reach it through the class
 * name.
 */
public class RalnonexFlurry {

    /**
     * Tag passed to Log.d by the methods that also write their event to the local log; it holds
     * the simple class name, "RalnonexFlurry".
     */
    private static final String TAG = RalnonexFlurry.class
            .getSimpleName();

    /**
     * Writes the message to Log.d first, then sends it to Flurry as an event with no parameters,
     * so the log text and event name are the same string.
     */
    public static void logEvent(String message) {
        Log.d(TAG, message);
        FlurryAgent.logEvent(message);
    }


    /**
     * Opens a Flurry session for the given Context; each call should be paired with onEndSession
     * on the same Context. Location reporting, its criteria and HTTPS are set first, so they are
     * already in force when the session opens.
     */
    public static void onStartSession(Context context) {

        FlurryAgent.setReportLocation(true);

        // Location for reports is requested at low power and coarse accuracy rather than fine
        // precision.
        Criteria criteria = new Criteria();

        criteria.setPowerRequirement(Criteria.POWER_LOW);

        criteria.setAccuracy(

                Criteria.ACCURACY_COARSE);

        FlurryAgent.setLocationCriteria(criteria);

        FlurryAgent.setUseHttps(true);

        // Called last so every setting above already applies to this session.
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");

    }

    /**
     * Closes the session opened by onStartSession; pass the Context used there.
     */
    public static void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    /**
     * Logs a "feedback" event with two parameters: feedback_type, a label chosen from the
     * FeedbackManager constant in type, and audio_route, the route's toString. audioRoute must be
     * non-null because toString is called on it directly.
     */
    public static void logFeedbackEvent(int type, AudioRouteState.AudioRoute audioRoute) {
        Map<String, String> articleParams = new HashMap<String, String>();

        // The chain is checked top down, and the else arm catches any code without a branch, so a
        // FeedbackManager constant not listed here is reported as "other".
        if (type == FeedbackManager.AUDIO_ROUTE_FEEDBACK) {
            articleParams.put("feedback_type", "audio_route");
        } else if (type == FeedbackManager.BUDDY_PROXIMITY_FEEDBACK) {
            articleParams.put("feedback_type", "body_proximity");
        } else if (type == FeedbackManager.CHANGE_LOCATION_FEEDBACK) {
            articleParams.put("feedback_type", "change_location");
        } else if (type == FeedbackManager.ORIENTATION_FEEDBACK) {
            articleParams.put("feedback_type", "orientation");
        } else if (type == FeedbackManager.REDUCE_SPEED_FEEDBACK) {
            articleParams.put("feedback_type", "reduce_speed");
        } else {
            articleParams.put("feedback_type", "other");
        }

        articleParams.put("audio_route", audioRoute.toString());

        FlurryAgent.logEvent("feedback", articleParams);
    }

    /**
     * Logs a "suggestion" event with four to five parameters: suggestion kind, call direction,
     * stage, launched flag, and a reason only when the suggestion was not launched.
     */
    public static void logSuggestionEvent(int type,
                                          int number, boolean isOutgoing, boolean isPrecall, boolean isLaunched,
                                          boolean wasRemembered) {
        Map<String, String> articleParams = new HashMap<String, String>();

        // Codes with no matching SuggestionManager constant fall through to "other".
        if (type == SuggestionManager.SUGGESTION_BUDDY_PROXIMITY) {
            articleParams.put("suggestion_type", "body_proximity");
        } else if (type == SuggestionManager.SUGGESTION_CHANGE_LOCATION) {
            articleParams.put("suggestion_type", "change_location");
        } else if (type == SuggestionManager.SUGGESTION_TALKING_WHILE_TRAVELING) {
            articleParams.put("suggestion_type", "talk_while_traveling");
        } else if (type == SuggestionManager.SUGGESTION_USE_PERIPHERAL) {
            articleParams.put("suggestion_type", "peripheral");
        } else {
            articleParams.put("suggestion_type", "other");
        }

        // Direction is binary here, so false is always reported as incoming.
        if (isOutgoing) {
            articleParams.put("call_type", "outgoing");
        } else {
            articleParams.put("call_type", "incoming");
        }

        if (isPrecall) {
            articleParams.put("suggestion_stage", "precall");
        } else {
            articleParams.put("suggestion_stage", "incall");
        }

        // wasRemembered is consulted only when isLaunched is false; for example isLaunched=false,
        // wasRemembered=false gives launched=no and not_launch_reason=duplicated_suggestion, while
        // isLaunched=true adds no reason key at all.
        if (isLaunched) {
            articleParams.put("launched", "yes");
        } else {
            articleParams.put("launched", "no");
            if (wasRemembered) {
                articleParams.put("not_launch_reason", "remembered_location");
            } else {
                articleParams.put("not_launch_reason", "duplicated_suggestion");
            }
        }

        FlurryAgent.logEvent("suggestion", articleParams);
    }

    /**
     * Reports that the user acted on a pre-call suggestion. alertType true maps to an outgoing
     * call direction and false to incoming. The timer value is stored as a decimal string, so 7
     * becomes "7". The shared helper then adds result=action_taken.
     */
    public static void logPrecallSuggestionActionTaken(boolean alertType,
                                                       int timer_remaining) {
        Map<String, String> articleParams = new HashMap<String, String>();

        if (alertType) {
            articleParams.put("call_direction", "outgoing");
        } else {
            articleParams.put("call_direction", "incoming");
        }

        articleParams.put("timer_remaining", Integer.toString(timer_remaining));

        logPrecallSuggestionResult("action_taken", articleParams);

    }

    /**
     * Same parameters as the action-taken case, but the helper records result=cancel_call.
     */
    public static void logPrecallSuggestionCancelCall(boolean alertType,
                                                      int timer_remaining) {
        Map<String, String> articleParams = new HashMap<String, String>();

        if (alertType) {
            articleParams.put("call_direction", "outgoing");
        } else {
            articleParams.put("call_direction", "incoming");
        }

        articleParams.put("timer_remaining", Integer.toString(timer_remaining));

        logPrecallSuggestionResult("cancel_call", articleParams);
    }

    /**
     * No timer parameter is sent; only call_direction and result=timeout reach the event.
     */
    public static void logPrecallSuggestionTimeout(boolean alertType) {
        Map<String, String> articleParams = new HashMap<String, String>();

        if (alertType) {
            articleParams.put("call_direction", "outgoing");
        } else {
            articleParams.put("call_direction", "incoming");
        }
        logPrecallSuggestionResult("timeout", articleParams);
    }

    /**
     * Unlike its siblings, this method picks the timer key by direction. Outgoing stores the
     * argument under timer_remaining, and incoming stores the same argument under timer_elapsed.
     * For example, alertType false with 12 gives call_direction=incoming and timer_elapsed=12.
     */
    public static void logPrecallSuggestionTalkOn(boolean alertType,
                                                  int timer_remaining) {
        Map<String, String> articleParams = new HashMap<String, String>();

        if (alertType) {
            articleParams.put("call_direction", "outgoing");
            articleParams.put("timer_remaining", Integer.toString(timer_remaining));
        } else {
            articleParams.put("call_direction", "incoming");
            articleParams.put("timer_elapsed", Integer.toString(timer_remaining));
        }


        logPrecallSuggestionResult("talk_on", articleParams);
    }


    /**
     * Shared tail of the four pre-call methods. It writes result into the caller's map, which must
     * be mutable. All outcomes go under the single event name precall_suggestion and differ only
     * in the value of result.
     */
    private static void logPrecallSuggestionResult(String string,
                                                   Map<String, String> articleParams) {
        articleParams.put("result", string);
        FlurryAgent.logEvent("precall_suggestion", articleParams);
    }

    public static void logStartCallEvent() {
        FlurryAgent.logEvent("start_call");
    }

    /**
     * The event name is the fixed prefix plus status, so status "success" gives
     * main_activity_download_stats_success. A non-null buildSignature is attached under reason;
     * null sends the event with no parameters.
     */
    public static void logDownloadStatsTaskEvent(String status, String buildSignature) {
        if (buildSignature == null) {
            FlurryAgent.logEvent("main_activity_download_stats_" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", buildSignature);
            FlurryAgent.logEvent("main_activity_download_stats_" + status, detailsParams);
        }
    }

    /**
     * Same null-or-reason pattern as logDownloadStatsTaskEvent, under the accept/reject prefix.
     */
    public static void logAcceptRejectTaskEvent(String status, String buildSignature) {
        if (buildSignature == null) {
            FlurryAgent.logEvent("main_activity_accept_reject_task_" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", buildSignature);
            FlurryAgent.logEvent("main_activity_accept_reject_task_" + status, detailsParams);
        }
    }

    /**
     * status is joined directly to settings_activity, so any separator must come from status
     * itself; a non-null phoneNumber is sent under reason.
     */
    public static void logUpdateServerTaskEvent(String status, String phoneNumber) {
        if (phoneNumber == null) {
            FlurryAgent.logEvent("settings_activity" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", phoneNumber);
            FlurryAgent.logEvent("settings_activity" + status, detailsParams);
        }
    }

    /**
     * Null buildSignature gives a bare event; otherwise it is sent under reason.
     */
    public static void logInviteExistingUsersEvent(String status, String buildSignature) {
        if (buildSignature == null) {
            FlurryAgent.logEvent("invite_activity_invite_existing_user_" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", buildSignature);
            FlurryAgent.logEvent("invite_activity_invite_existing_user_" + status, detailsParams);
        }
    }

    /**
     * status is joined directly to the prefix, so the caller supplies any separator.
     */
    public static void logFindingExistingUsersEvent(String status, String buildSignature) {
        if (buildSignature == null) {
            FlurryAgent.logEvent("invite_activity_finding_existing_users" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", buildSignature);
            FlurryAgent.logEvent("invite_activity_finding_existing_users" + status, detailsParams);
        }
    }

    /**
     * event is used both as the parameter key and in the event name, with emailNumber as its
     * value. For example, event "sent" with 3 gives invite_activity_sent with sent=3. Unlike the
     * null-check siblings, this always sends a parameter map, and reason is added only when
     * buildSignature is non-null.
     */
    public static void logInviteTaskEvent(String event, int emailNumber, String buildSignature) {
        Map<String, String> detailsParams = new HashMap<String, String>();
        detailsParams.put(event, "" + emailNumber);
        if (buildSignature != null) {
            detailsParams.put("reason", buildSignature);
        }
        FlurryAgent.logEvent("invite_activity_" + event, detailsParams);
    }

    /**
     * Parameterless event; the argument becomes the name suffix.
     */
    public static void logInviteActivityEvent(String string) {
        FlurryAgent.logEvent("invite_activity_" + string);
    }

    /**
     * Same pattern as logUpdateServerTaskEvent: status is appended with no separator, and
     * phoneNumber goes under reason when non-null.
     */
    public static void logLogoutEvent(String status, String phoneNumber) {
        if (phoneNumber == null) {
            FlurryAgent.logEvent("settings_activity_logout" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", phoneNumber);
            FlurryAgent.logEvent("settings_activity_logout" + status, detailsParams);
        }
    }

    /**
     * Parameterless event under the settings_activity_ prefix.
     */
    public static void logSettingActivityEvent(String string) {
        FlurryAgent.logEvent("settings_activity_" + string);
    }

    /**
     * Parameterless variant; the overload below adds purchase details to the same name.
     */
    public static void logRetroPhoneProductActivityEvent(String string) {
        FlurryAgent.logEvent("retrophone_product_activity_" + string);
    }

    /**
     * Adds buy_text and shipping_style as given to the event named from eventString.
     */
    public static void logRetroPhoneProductActivityEvent(String eventString, String buyText, String shippingStyle) {
        Map<String, String> detailsParams = new HashMap<String, String>();
        detailsParams.put("buy_text", buyText);
        detailsParams.put("shipping_style", shippingStyle);
        FlurryAgent.logEvent("retrophone_product_activity_" + eventString, detailsParams);
    }

    /**
     * Parameterless event under the main_activity_ prefix.
     */
    public static void logMainActivityEvent(String string) {
        FlurryAgent.logEvent("main_activity_" + string);
    }

    /**
     * Null buildSignature gives a bare sign-up event; otherwise it is sent under reason.
     */
    public static void logSignUpActivityEvent(String status, String buildSignature) {
        if (buildSignature == null) {
            FlurryAgent.logEvent("sign_up_activity_" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", buildSignature);
            FlurryAgent.logEvent("sign_up_activity_" + status, detailsParams);
        }
    }

    /**
     * Same pattern as sign-up, under the sign_in_activity_ prefix.
     */
    public static void logSignInActivityEvent(String status, String buildSignature) {
        if (buildSignature == null) {
            FlurryAgent.logEvent("sign_in_activity_" + status);
        } else {
            Map<String, String> detailsParams = new HashMap<String, String>();
            detailsParams.put("reason", buildSignature);
            FlurryAgent.logEvent("sign_in_activity_" + status, detailsParams);
        }
    }

    /**
     * Parameterless event under the login_activity_ prefix.
     */
    public static void logLoginActivityEvent(String string) {
        FlurryAgent.logEvent("login_activity_" + string);
    }

    /**
     * Maps the alert type code to a label: 8 gives none, 2 gives sound and 4 gives vibrate. Any
     * other value, such as 6 or 0, falls through to sound_vibrate.
     */
    public static void logAlertTypeChangeEvent(int type) {
        Map<String, String> articleParams = new HashMap<String, String>();

        if (type == 8) {
            articleParams.put("alert_type", "none");
        } else if (type == 2) {
            articleParams.put("alert_type", "sound");
        } else if (type == 4) {
            articleParams.put("alert_type", "vibrate");
        } else {
            articleParams.put("alert_type", "sound_vibrate");
        }

        FlurryAgent.logEvent("settings_activity_alert_type_changed", articleParams);
    }

    /**
     * Sends subscribe_weekly_report as "on" when option is true and "off" otherwise.
     */
    public static void logSubscribeOptChangeEvent(String PhoneNumber, boolean option, String Time) {

        Map<String, String> articleParams = new HashMap<String, String>();

        if (option == true) {
            articleParams.put("subscribe_weekly_report", "on");
        } else
             {
            articleParams.put("subscribe_weekly_report", "off");
        }
        FlurryAgent.logEvent("settings_activity_subscribe_option_change_", articleParams);
    }

    /**
     * Sends pre_call_alert_type as "on" or "off" from option.
     */
    public static void logPreCallAlertOptChangeEvent(boolean option) {

        Map<String, String> articleParams = new HashMap<String, String>();

        if (option == true) {
            articleParams.put("pre_call_alert_type", "on");
        } else
             {
            articleParams.put("pre_call_alert_type", "off");
        }

        FlurryAgent.logEvent("settings_activity_pre_call_alert_type_changed", articleParams);

    }

    /**
     * Counts are turned into decimal text, so 2 suggestions and 0 feedback give suggestion_count=2
     * and feedback_count=0.
     */
    public static void logEndCallEvent(int numSuggestions, int numFeedback) {
        Map<String, String> articleParams = new HashMap<String, String>();

        articleParams.put("suggestion_count", Integer.toString(numSuggestions));
        articleParams.put("feedback_count", Integer.toString(numFeedback));

        FlurryAgent.logEvent("end_call", articleParams);
    }

    /**
     * audioRoute must be non-null; its toString becomes audio_route_type.
     */
    public static void logAudioRouteChangeEvent(AudioRouteState.AudioRoute audioRoute) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("audio_route_type", audioRoute.toString());
        FlurryAgent.logEvent("audio_route_changed", articleParams);
    }


    /**
     * Passes the first two strings unchanged and reduces the class to its simple name. class1 must
     * be non-null because getSimpleName is called on it.
     */
    public static void onError(String uncaughtException, String string,
                               Class<?> class1) {
        FlurryAgent.onError(uncaughtException, string, class1.getSimpleName());

    }

    /**
     * first_time is "true" only when contactCount is exactly 1, so both 0 and 2 give "false".
     * button_text and assignment_method are put as given.
     */
    public static void logInviteAlertDialogShowEvent(int contactCount,
                                                     String string, String assignmentMethod) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("first_time", (contactCount == 1 ? "true" : "false"));
        eventProperties.put("button_text", string);
        eventProperties.put("assignment_method", assignmentMethod);
        Log.d(TAG, "invite_alert_dialog_shown");
        FlurryAgent.logEvent("invite_alert_dialog_shown", eventProperties);
    }

    /**
     * Same parameters and first_time rule as the alert-dialog variant; only the event name
     * differs.
     */
    public static void logInviteFeedbackDialogShowEvent(int contactCount,
                                                        String string, String assignmentMethod) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("first_time", contactCount == 1 ? "true" : "false");
        eventProperties.put("button_text", string);
        eventProperties.put("assignment_method", assignmentMethod);
        Log.d(TAG, "invite_feedback_dialog_shown");
        FlurryAgent.logEvent("invite_feedback_dialog_shown", eventProperties);
    }

    /**
     * Only first_time is sent, using the same contactCount == 1 test.
     */
    public static void logPostAlertDialogShowEvent(int contactCount) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("first_time", contactCount == 1 ? "true" : "false");

        Log.d(TAG, "post_alert_dialog_shown");
        FlurryAgent.logEvent("post_alert_dialog_shown", eventProperties);
    }

    /**
     * Feedback counterpart of the post-alert dialog event, with the same first_time rule.
     */
    public static void logPostFeedbackDialogShowEvent(int contactCount) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("first_time", (contactCount == 1 ? "true" : "false"));

        Log.d(TAG, "post_feedback_dialog_shown");
        FlurryAgent.logEvent("post_feedback_dialog_shown", eventProperties);
    }

    /**
     * contacts_selected is the decimal count and via_ralnonex is "true" or "false". The keys match
     * the alert-dialog press event; only the event name differs.
     */
    public static void logInviteFeedbackDialogButttonPressEvent(
            String string, int selectedContactCount, String assignmentMethod, boolean isViaRalnonex) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("button_text", string);
        eventProperties.put("contacts_selected", Integer.toString(selectedContactCount));
        eventProperties.put("assignment_method", assignmentMethod);
        eventProperties.put("via_ralnonex", Boolean.toString(isViaRalnonex));
        Log.d(TAG, "invite_feedback_dialog_pressed");
        FlurryAgent.logEvent("invite_feedback_dialog_pressed", eventProperties);
    }

    /**
     * Alert-dialog counterpart with the same four parameters.
     */
    public static void logInviteAlertDialogButttonPressEvent(String string,
            int selectedContactCount, String assignmentMethod, boolean isViaRalnonex) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("button_text", string);
        eventProperties.put("contacts_selected", Integer.toString(selectedContactCount));
        eventProperties.put("assignment_method", assignmentMethod);
        eventProperties.put("via_ralnonex", Boolean.toString(isViaRalnonex));
        Log.d(TAG, "invite_alert_dialog_pressed");
        FlurryAgent.logEvent("invite_alert_dialog_pressed", eventProperties);
    }

    /**
     * Parameterless; the same name goes to Log.d and to Flurry.
     */
    public static void logPostFeedbackDialogButttonPressEvent() {

        Log.d(TAG, "post_feedback_dialog_pressed");
        FlurryAgent.logEvent("post_feedback_dialog_pressed");
    }

    /**
     * Parameterless; the same name goes to Log.d and to Flurry.
     */
    public static void logPostAlertDialogButttonPressEvent() {

        Log.d(TAG, "post_alert_dialog_pressed");
        FlurryAgent.logEvent("post_alert_dialog_pressed");
    }

    /**
     * The logged name says dialog pressed, and the same string is sent to Flurry without
     * parameters.
     */
    public static void logPostFacebookDialogAlertSucceedEvent() {

        Log.d(TAG, "post_alert_facebook_dialog_pressed");
        FlurryAgent.logEvent("post_alert_facebook_dialog_pressed");
    }
    
    /**
     * Feedback counterpart of the alert Facebook event, again parameterless.
     */
    public static void logPostFacebookDialogFeeedbackSucceedEvent() {

        Log.d(TAG, "post_feedback_facebook_dialog_pressed");
        FlurryAgent.logEvent("post_feedback_facebook_dialog_pressed");
    }

    /**
     * oldNew is spliced into the event name between invite_ and _server_invitation_sent, so "new"
     * gives invite_new_server_invitation_sent. failureReason is stored under remark as given.
     */
    public static void logInviteServerInvitationSent(String string,
            int selectedContactCount, String assignmentMethod,
            String oldNew, String failureReason) {

        Map<String, String> eventProperties = new HashMap<String, String>();

        eventProperties.put("button_text", string);
        eventProperties.put("contacts_selected", Integer.toString(selectedContactCount));
        eventProperties.put("assignment_method", assignmentMethod);
        eventProperties.put("remark", failureReason);
        Log.d(TAG, "invite_" + oldNew + "_server_invitation_sent");
        FlurryAgent.logEvent("invite_" + oldNew + "_server_invitation_sent", eventProperties);
        
    }

    /**
     * Parameterless; the same name goes to Log.d and to Flurry.
     */
    public static void logPostAlertSent() {
        Log.d(TAG, "post_alert_sent");
        FlurryAgent.logEvent("post_alert_sent");
    }

    /**
     * Parameterless; the same name goes to Log.d and to Flurry.
     */
    public static void logPostFeedbackSent() {
        Log.d(TAG, "post_feedback_sent");
        FlurryAgent.logEvent("post_feedback_sent");
    }

    /**
     * Sent without any Log.d output.
     */
    public static void logLogcationWarningEvent() {
        FlurryAgent.logEvent("location_warning");
    }

    /**
     * result selects one of two distinct event names rather than setting a parameter: true gives
     * location_warning_yes_hit and false gives location_warning_no_hit.
     */
    public static void logLocationWarningEventResult(boolean result) {
        if (result)
            FlurryAgent.logEvent("location_warning_yes_hit");
        else
            FlurryAgent.logEvent("location_warning_no_hit");
    }

    /**
     * missingcount is concatenated onto an empty string to get its decimal text, so 3 becomes "3".
     * missingFields and remark are put as given.
     */
    public static void logSignUpButtonPressedEvent(String missingFields, int missingcount, String remark) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("missing_fields_count", "" + missingcount);
        eventProperties.put("missing_fields", missingFields);
        eventProperties.put("remark", remark);
        FlurryAgent.logEvent("sign_up_activity_sign_up_button_pressed", eventProperties);
    }

    /**
     * Both counts become decimal text the same way, each next to its field list.
     */
    public static void logBuyNowButtonPressedEvent(int missingCount, String missingFields, int errorCount, String errorFields) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("missing_fields_count", "" + missingCount);
        eventProperties.put("missing_fields", missingFields);
        eventProperties.put("error_fields_count", "" + errorCount);
        eventProperties.put("error_fields", errorFields);
        FlurryAgent.logEvent("billing_info_activity_buy_now_button_pressed", eventProperties);
    }
    
    /**
     * fromActivity is stored under activity_type.
     */
    public static void logZoozActivityLaunched(String fromActivity) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("activity_type", fromActivity);
        FlurryAgent.logEvent("billing_info_details_filled_zooz_launched", eventProperties);
    }
    
    /**
     * Same activity_type parameter as the payment-launch event, under the entered event name.
     */
    public static void logBillingActivityLaunched(String fromActivity) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("activity_type", fromActivity);
        FlurryAgent.logEvent("billing_info_activity_entered", eventProperties);
    }
    
    /**
     * Sends AlertType under alert_type.
     */
    public static void logAlertPreference(String AlertType, String majorVersion) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("alert_type", AlertType);
        FlurryAgent.logEvent("default_alert_preference_updated", eventProperties);
    }
    
    /**
     * The version string is sent under version.
     */
    public static void logappfirstlaunchedEvent(String majorVersion) {
        Map<String, String> eventProperties = new HashMap<String, String>();
        eventProperties.put("version", majorVersion);
        FlurryAgent.logEvent("app_first_launched", eventProperties);
    }
    
    /**
     * The Log.d line is a fixed message rather than the event name. paymentResult is sent under
     * Post_payment.
     */
    public static void logPostPaymentEvent(String paymentResult) {

        Log.d(TAG, "Post Payment of RetroProduct");
        Map<String, String> PaymentOption = new HashMap<String, String>();
        PaymentOption.put("Post_payment", paymentResult);
        FlurryAgent.logEvent("billinginfo_retro_payment_result", PaymentOption);
    }
}
