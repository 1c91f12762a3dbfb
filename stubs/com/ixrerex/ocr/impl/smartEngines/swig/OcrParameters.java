/*
 * Stand-in for the card detection engine's parameter set. The engine is a vendor's native
 * library that can't be had; see CardDetectionEngine.
 */
package com.ixrerex.ocr.impl.smartEngines.swig;

import java.util.HashMap;

public class OcrParameters {

    final HashMap<String, Object> values = new HashMap<String, Object>();

    public void set(String name, String value) throws OcrException {
        values.put(name, value);
    }

    public void set(String name, double value) throws OcrException {
        values.put(name, value);
    }

    public void set(String name, int value) throws OcrException {
        values.put(name, value);
    }

    double get(String name, double fallback) {
        Object value = values.get(name);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }
}
