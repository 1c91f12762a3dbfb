/*
 * Stand-in for the card detection engine's exception. The engine is a vendor's native library
 * that can't be had; see CardDetectionEngine.
 */
package com.ixrerex.ocr.impl.smartEngines.swig;

public class OcrException extends Exception {

    public OcrException(String message) {
        super(message);
    }
}
