/*
 * Holds one call's statistics in a single mutable record: ring and call timestamps, durations,
 * colour-named periods, absorbed periods split by audio route, two double totals, counters, and a
 * route string. The public fields and their getters and setters read and write the same storage,
 * so a value written either way is seen both ways. Nothing is computed or checked here; each value
 * is exactly what a caller last stored. A second group of private fields (cell data, start time,
 * accuracy, rx, state, off-hook flag, error line) is reachable only through accessors and is left
 * out of both the full constructor and toString.
 */
package com.ralnonex.lib.Service.Statistics;

import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;

import com.ralnonex.lib.utils.Log;

import java.util.List;

/**
 * The class has no synchronization. A caller that fills it from one thread and reads it from
 * another must arrange its own ordering.
 */
public class CallStatistics {

    /**
     * TAG is public, static and not final. Assigning to it changes the tag that toString logs
     * under for every instance at once.
     */
    public static String TAG = CallStatistics.class.getSimpleName();

    /**
     * This is the only boxed time field. It stays null after the no-arg constructor, and a caller
     * that unboxes it into a long before setting it gets a NullPointerException. ringStartTime and
     * callEndTime are primitives and default to 0 instead.
     */
    public Long callStartTime;
    public long ringStartTime;
    public long callEndTime;
    public boolean isOutgoing;
    /**
     * The durations are stored independently of the start and end timestamps. No code here derives
     * one from the other or checks that they agree.
     */
    public int ringDuration;
    public int callDuration;
    /**
     * Nothing here ties the four colour periods to each other or to callDuration. Their sum is
     * whatever the writers produced.
     */
    public int redPeriod;
    public int yellowPeriod;
    public int greenPeriod;
    public int greyPeriod;
    /**
     * The absorbed periods, including the per-route red split below, are plain counters. This
     * class does not enforce that the route values add up to absorbedRedPeriod or stay within
     * redPeriod.
     */
    public int absorbedRedPeriod;
    public int absorbedYellowPeriod;
    public int absorbedGreenPeriod;
    public int absorbedRedEarpicePeriod;
    public int absorbedRedHeadsetPeriod;
    public int absorbedRedSpeakerPeriod;
    public int absorbedRedBluetoothPeriod;
    /**
     * These are the only floating-point statistics. Concatenation in toString prints them in
     * Java's double format, for example 3.0 rather than 3.
     */
    public double totalAbsorbedTri;
    public double totalNotAbsorbedTri;
    public int earpiecePeriod;
    public int headsetPeriod;
    public int speakerPeriod;
    public int bluetoothPeriod;
    /**
     * These counters start at 0 and are changed only by a caller storing a new value. This class
     * never increments them.
     */
    public int feedbacksNumber;
    public int suggestionsNumber;
    public int suggestionsLaunched;
    public int precallAlertNumber;
    public int afterFeedbackTime;
    /**
     * This field is null unless set, and toString then prints the word null for it.
     */
    public String audioRouteTypes;
    /**
     * The private fields below are absent from the 29-argument constructor and from toString. They
     * can be populated only through their setters, and they never appear in the logged or returned
     * text.
     */
    private CellLocation cellLocation;
    private List<NeighboringCellInfo> neighboringCellInfos;
    /**
     * startTime is separate storage from callStartTime and ringStartTime. Setting one never
     * updates the others.
     */
    private long startTime;
    private float accuracy;
    private int rx;
    private String lastState;
    private boolean wasOffHook;
    private String errorLogLine;

    /**
     * Every field keeps its Java default: callStartTime and the reference fields are null, numbers
     * are zero, and booleans are false.
     */
    public CallStatistics() {
    }

    /**
     * This constructor sets only callStartTime, which may be null. Every other field keeps its
     * default as in the no-arg constructor.
     */
    public CallStatistics(Long callStartTime) {
        this.callStartTime = callStartTime;
    }

    /**
     * Arguments are assigned strictly by position, and many neighbouring parameters share the int
     * type. Swapping two of them still compiles and silently stores each value in the other field,
     * so callers must follow this exact order.
     */
    public CallStatistics(Long callStartTime, long ringStartTime, long callEndTime, boolean isOutgoing, int ringDuration,
                          int callDuration, int redPeriod, int yellowPeriod, int greenPeriod, int greyPeriod,
                          int absorbedRedPeriod,
                          int absorbedYellowPeriod, int absorbedGreenPeriod, int absorbedRedEarpicePeriod, int absorbedRedHeadsetPeriod, int absorbedRedSpeakerPeriod, int absorbedRedBluetoothPeriod, double totalAbsorbedTri, double totalNotAbsorbedTri,
                          int earpiecePeriod, int headsetPeriod, int speakerPeriod, int bluetoothPeriod, int feedbacksNumber, int suggestionsNumber, int suggestionsLaunched, int precallAlertNumber,
                          int afterFeedbackTime, String audioRouteTypes) {
        this.callStartTime = callStartTime;
        this.ringStartTime = ringStartTime;
        this.callEndTime = callEndTime;
        this.isOutgoing = isOutgoing;
        this.ringDuration = ringDuration;
        this.callDuration = callDuration;
        this.redPeriod = redPeriod;
        this.yellowPeriod = yellowPeriod;
        this.greenPeriod = greenPeriod;
        this.greyPeriod = greyPeriod;
        this.absorbedRedPeriod = absorbedRedPeriod;
        this.absorbedYellowPeriod = absorbedYellowPeriod;
        this.absorbedGreenPeriod = absorbedGreenPeriod;
        this.absorbedRedEarpicePeriod = absorbedRedEarpicePeriod;
        this.absorbedRedHeadsetPeriod = absorbedRedHeadsetPeriod;
        this.absorbedRedSpeakerPeriod = absorbedRedSpeakerPeriod;
        this.absorbedRedBluetoothPeriod = absorbedRedBluetoothPeriod;
        this.totalAbsorbedTri = totalAbsorbedTri;
        this.totalNotAbsorbedTri = totalNotAbsorbedTri;
        this.earpiecePeriod = earpiecePeriod;
        this.headsetPeriod = headsetPeriod;
        this.speakerPeriod = speakerPeriod;
        this.bluetoothPeriod = bluetoothPeriod;
        this.feedbacksNumber = feedbacksNumber;
        this.suggestionsNumber = suggestionsNumber;
        this.suggestionsLaunched = suggestionsLaunched;
        this.precallAlertNumber = precallAlertNumber;
        this.afterFeedbackTime = afterFeedbackTime;
        this.audioRouteTypes = audioRouteTypes;
    }

    /**
     * This getter returns the boxed value and may return null if no start time was ever given.
     */
    public Long getCallStartTime() {
        return callStartTime;
    }

    public void setCallStartTime(Long callStartTime) {
        this.callStartTime = callStartTime;
    }

    public long getRingStartTime() {
        return ringStartTime;
    }

    public void setRingStartTime(long ringStartTime) {
        this.ringStartTime = ringStartTime;
    }

    public long getCallEndTime() {
        return callEndTime;
    }

    public void setCallEndTime(long callEndTime) {
        this.callEndTime = callEndTime;
    }

    /**
     * The getter keeps the field's name, so it reads getIsOutgoing rather than the usual
     * isOutgoing boolean form.
     */
    public boolean getIsOutgoing() {
        return isOutgoing;
    }

    public void setIsOutgoing(boolean isOutgoing) {
        this.isOutgoing = isOutgoing;
    }

    public int getRingDuration() {
        return ringDuration;
    }

    public void setRingDuration(int ringDuration) {
        this.ringDuration = ringDuration;
    }

    public int getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public int getRedPeriod() {
        return redPeriod;
    }

    public void setRedPeriod(int redPeriod) {
        this.redPeriod = redPeriod;
    }

    public int getYellowPeriod() {
        return yellowPeriod;
    }

    public void setYellowPeriod(int yellowPeriod) {
        this.yellowPeriod = yellowPeriod;
    }

    public int getGreenPeriod() {
        return greenPeriod;
    }

    public void setGreenPeriod(int greenPeriod) {
        this.greenPeriod = greenPeriod;
    }

    public int getGreyPeriod() {
        return greyPeriod;
    }

    public void setGreyPeriod(int greyPeriod) {
        this.greyPeriod = greyPeriod;
    }

    public int getAbsorbedRedPeriod() {
        return absorbedRedPeriod;
    }

    public void setAbsorbedRedPeriod(int absorbedRedPeriod) {
        this.absorbedRedPeriod = absorbedRedPeriod;
    }

    public int getAbsorbedYellowPeriod() {
        return absorbedYellowPeriod;
    }

    public void setAbsorbedYellowPeriod(int absorbedYellowPeriod) {
        this.absorbedYellowPeriod = absorbedYellowPeriod;
    }

    public int getAbsorbedGreenPeriod() {
        return absorbedGreenPeriod;
    }

    public void setAbsorbedGreenPeriod(int absorbedGreenPeriod) {
        this.absorbedGreenPeriod = absorbedGreenPeriod;
    }

    public int getAbsorbedRedEarpicePeriod() {
        return absorbedRedEarpicePeriod;
    }

    public void setAbsorbedRedEarpicePeriod(int absorbedRedEarpicePeriod) {
        this.absorbedRedEarpicePeriod = absorbedRedEarpicePeriod;
    }

    public int getAbsorbedRedHeadsetPeriod() {
        return absorbedRedHeadsetPeriod;
    }

    public void setAbsorbedRedHeadsetPeriod(int absorbedRedHeadsetPeriod) {
        this.absorbedRedHeadsetPeriod = absorbedRedHeadsetPeriod;
    }

    public int getAbsorbedRedSpeakerPeriod() {
        return absorbedRedSpeakerPeriod;
    }

    public void setAbsorbedRedSpeakerPeriod(int absorbedRedSpeakerPeriod) {
        this.absorbedRedSpeakerPeriod = absorbedRedSpeakerPeriod;
    }

    public int getAbsorbedRedBluetoothPeriod() {
        return absorbedRedBluetoothPeriod;
    }

    public void setAbsorbedRedBluetoothPeriod(int absorbedRedBluetoothPeriod) {
        this.absorbedRedBluetoothPeriod = absorbedRedBluetoothPeriod;
    }

    public double getTotalAbsorbedTri() {
        return totalAbsorbedTri;
    }

    public void setTotalAbsorbedTri(double totalAbsorbedTri) {
        this.totalAbsorbedTri = totalAbsorbedTri;
    }

    public double getTotalNotAbsorbedTri() {
        return totalNotAbsorbedTri;
    }

    public void setTotalNotAbsorbedTri(double totalNotAbsorbedTri) {
        this.totalNotAbsorbedTri = totalNotAbsorbedTri;
    }

    public int getEarpiecePeriod() {
        return earpiecePeriod;
    }

    public void setEarpiecePeriod(int earpiecePeriod) {
        this.earpiecePeriod = earpiecePeriod;
    }

    public int getHeadsetPeriod() {
        return headsetPeriod;
    }

    public void setHeadsetPeriod(int headsetPeriod) {
        this.headsetPeriod = headsetPeriod;
    }

    public int getSpeakerPeriod() {
        return speakerPeriod;
    }

    public void setSpeakerPeriod(int speakerPeriod) {
        this.speakerPeriod = speakerPeriod;
    }

    public int getBluetoothPeriod() {
        return bluetoothPeriod;
    }

    public void setBluetoothPeriod(int bluetoothPeriod) {
        this.bluetoothPeriod = bluetoothPeriod;
    }

    public int getFeedbacksNumber() {
        return feedbacksNumber;
    }

    public void setFeedbacksNumber(int feedbacksNumber) {
        this.feedbacksNumber = feedbacksNumber;
    }

    public int getSuggestionsNumber() {
        return suggestionsNumber;
    }

    public void setSuggestionsNumber(int suggestionsNumber) {
        this.suggestionsNumber = suggestionsNumber;
    }

    public int getSuggestionsLaunched() {
        return suggestionsLaunched;
    }

    public void setSuggestionsLaunched(int suggestionsLaunched) {
        this.suggestionsLaunched = suggestionsLaunched;
    }

    public int getPrecallAlertNumber() {
        return precallAlertNumber;
    }

    public void setPrecallAlertNumber(int precallAlertNumber) {
        this.precallAlertNumber = precallAlertNumber;
    }

    public int getAfterFeedbackTime() {
        return afterFeedbackTime;
    }

    public void setAfterFeedbackTime(int afterFeedbackTime) {
        this.afterFeedbackTime = afterFeedbackTime;
    }

    public String getAudioRouteTypes() {
        return audioRouteTypes;
    }

    public void setAudioRouteTypes(String audioRouteTypes) {
        this.audioRouteTypes = audioRouteTypes;
    }

    /**
     * Each value is formatted twice: once into a local string for the return value and once in its
     * own Log.i line. Every call therefore writes 29 info log lines as a side effect, and that
     * includes implicit calls made by string concatenation of this object.
     */
    @Override
    public String toString() {
        String isOutgoingString = "[isOutgoing]: " + isOutgoing;
        Log.i(TAG, "[isOutgoing]: " + isOutgoing);
        String ringStartTimeString = "[ring start]: " + ringStartTime;
        Log.i(TAG, "[ring start]: " + ringStartTime);
        // A null callStartTime does not throw here. Concatenation turns it into the text "[call
        // start]: null".
        String callStartTimeString = "[call start]: " + callStartTime;
        Log.i(TAG, "[call start]: " + callStartTime);
        String callEndTimeString = "[call end]: " + callEndTime;
        Log.i(TAG, "[call end]: " + callEndTime);
        String ringDurationString = "[ring time]: " + ringDuration;
        Log.i(TAG, "[ring time]: " + ringDuration);
        String callDurationString = "[call time]: " + callDuration;
        Log.i(TAG, "[call time]: " + callDuration);
        String redPeriodString = "[red time]: " + redPeriod;
        Log.i(TAG, "[red time]: " + redPeriod);
        String yellowPeriodString = "[yellow time]: " + yellowPeriod;
        Log.i(TAG, "[yellow time]: " + yellowPeriod);
        String greenPeriodString = "[green time]: " + greenPeriod;
        Log.i(TAG, "[green time]: " + greenPeriod);
        String greyPeriodString = "[grey time]: " + greyPeriod;
        Log.i(TAG, "[grey time]: " + greyPeriod);
        String absorbedRedPeriodString = "[red absorbed]: " + absorbedRedPeriod;
        Log.i(TAG, "[red absorbed]: " + absorbedRedPeriod);
        String absorbedYellowPeriodString = "[yellow absorbed]: " + absorbedYellowPeriod;
        Log.i(TAG, "[yellow absorbed]: " + absorbedYellowPeriod);
        String absorbedGreenPeriodString = "[green absorbed]: " + absorbedGreenPeriod;
        Log.i(TAG, "[green absorbed]: " + absorbedGreenPeriod);
        String absorbedRedEarpicePeriodString = "[absorbed Red Earpice]: " + absorbedRedEarpicePeriod;
        Log.i(TAG, "[absorbed Red Earpice]: " + absorbedRedEarpicePeriod);
        String absorbedRedHeadsetPeriodString = "[absorbed Red Headset]: " + absorbedRedHeadsetPeriod;
        Log.i(TAG, "[absorbed Red Headset]: " + absorbedRedHeadsetPeriod);
        String absorbedRedSpeakerPeriodString = "[absorbed Red Speaker]: " + absorbedRedSpeakerPeriod;
        Log.i(TAG, "[absorbed Red Speaker]: " + absorbedRedSpeakerPeriod);
        String absorbedRedBluetoothPeriodString = "[absorbed Red Bluetooth]: " + absorbedRedBluetoothPeriod;
        Log.i(TAG, "[absorbed Red Bluetooth]: " + absorbedRedBluetoothPeriod);
        String totalAbsorbedTriString = "[tri absorbed]: " + totalAbsorbedTri;
        Log.i(TAG, "[tri absorbed]: " + totalAbsorbedTri);
        String totalNotAbsorbedTriString = "[tri not absorbed]: " + totalNotAbsorbedTri;
        Log.i(TAG, "[tri not absorbed]: " + totalNotAbsorbedTri);
        String earpicePeriodString = "[earpiece time]: " + earpiecePeriod;
        Log.i(TAG, "[earpiece time]: " + earpiecePeriod);
        String headsetPeriodString = "[headset time]: " + headsetPeriod;
        Log.i(TAG, "[headset time]: " + headsetPeriod);
        String speakerPeriodString = "[speaker time]: " + speakerPeriod;
        Log.i(TAG, "[speaker time]: " + speakerPeriod);
        String bluetoothPeriodString = "[bluetooth time]: " + bluetoothPeriod;
        Log.i(TAG, "[bluetooth time]: " + bluetoothPeriod);
        String feedbacksNumberString = "[feedbacks number]: " + feedbacksNumber;
        Log.i(TAG, "[feedbacks number]: " + feedbacksNumber);
        String suggestionsNumberString = "[suggestion number]: " + suggestionsNumber;
        Log.i(TAG, "[suggestion number]: " + suggestionsNumber);
        String suggestionsLaunchedString = "[suggestion launched]: " + suggestionsLaunched;
        Log.i(TAG, "[suggestion launched]: " + suggestionsLaunched);
        String precallAlertNumberString = "[precall]: " + precallAlertNumber;
        Log.i(TAG, "[precall]: " + precallAlertNumber);
        // audioRouteTypes and afterFeedbackTime are emitted in the reverse of their declaration
        // and constructor order. Anything that parses this output by position depends on this
        // sequence.
        String audioRouteTypesString = "[audioRouteTypes]: " + audioRouteTypes;
        Log.i(TAG, "[audioRouteTypes]: " + audioRouteTypes);
        String afterFeedbackTimeString = "[afterFeedbackTime]: " + afterFeedbackTime;
        Log.i(TAG, "[afterFeedbackTime]: " + afterFeedbackTime);
        // The segments are joined with no separator, so each label runs straight after the
        // previous value. For example, with isOutgoing true and ringStartTime 0 the text begins
        // "[isOutgoing]: true[ring start]: 0[call start]: ...". A parser must split on the
        // bracketed labels, not on whitespace.
        return isOutgoingString + ringStartTimeString + callStartTimeString + callEndTimeString + ringDurationString + callDurationString +
                redPeriodString + yellowPeriodString + greenPeriodString + greyPeriodString + absorbedRedPeriodString +
                absorbedYellowPeriodString + absorbedGreenPeriodString + absorbedRedEarpicePeriodString +
                absorbedRedHeadsetPeriodString + absorbedRedSpeakerPeriodString + absorbedRedBluetoothPeriodString +
                totalAbsorbedTriString + totalNotAbsorbedTriString + earpicePeriodString + headsetPeriodString +
                speakerPeriodString + bluetoothPeriodString + feedbacksNumberString + suggestionsNumberString +
                suggestionsLaunchedString + precallAlertNumberString + audioRouteTypesString + afterFeedbackTimeString;
    }

    /**
     * This returns the same list reference the setter stored, with no copy. Changes made through
     * either reference are visible through the other.
     */
    public List<NeighboringCellInfo> getNeighboringCellInfos() {
        return neighboringCellInfos;
    }

    /**
     * The list is kept as given, including null. No defensive copy is made.
     */
    public void setNeighboringCellInfos(List<NeighboringCellInfo> neighboringCellInfos) {
        this.neighboringCellInfos = neighboringCellInfos;
    }

    /**
     * Returns the stored CellLocation reference, or null if the setter was never called.
     */
    public CellLocation getCellLocation() {
        return cellLocation;
    }

    public void setCellLocation(CellLocation cellLocation) {
        this.cellLocation = cellLocation;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The parameter name differs from the field, but the value goes straight into startTime. No
     * other time field is touched.
     */
    public void setStartTime(long totalStartTime) {
        this.startTime = totalStartTime;
    }

    /**
     * Accuracy is kept as a float with default 0.0f. No range is enforced here.
     */
    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public int getRx() {
        return rx;
    }

    public void setRx(int rx) {
        this.rx = rx;
    }

    /**
     * lastState is free text with no checked set of values, and it is null until set.
     */
    public String getLastState() {
        return lastState;
    }

    public void setLastState(String lastState) {
        this.lastState = lastState;
    }

    /**
     * This accessor is named wasOffHook rather than following the get or is prefix convention.
     * Tools that find properties by accessor name will not see it as the wasOffHook property.
     */
    public boolean wasOffHook() {
        return wasOffHook;
    }

    public void setWasOffHook(boolean wasOffHook) {
        this.wasOffHook = wasOffHook;
    }

    /**
     * errorLogLine is stored and returned unchanged. It is not part of toString, so it never
     * reaches the log output produced there.
     */
    public String getErrorLogLine() {
        return errorLogLine;
    }

    public void setErrorLogLine(String errorLogLine) {
        this.errorLogLine = errorLogLine;
    }
}
