/*
 * Stand-in for the card detection engine's result of one frame. The engine is a vendor's native
 * library that can't be had; see CardDetectionEngine.
 */
package com.ixrerex.ocr.impl.smartEngines.swig;

public class DetectionResult {

    private final boolean cardDetected;

    DetectionResult(boolean cardDetected) {
        this.cardDetected = cardDetected;
    }

    /**
     * @return true when the frame holds a card inside the region of interest
     */
    public boolean isCardDetected() {
        return cardDetected;
    }
}
