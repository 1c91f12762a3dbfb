/*
 * Stand-in for the vendor's native card detection engine (a SWIG wrapper over a native library
 * with its own data files, none of which can be had). It is a plain Java check, not the vendor's
 * method: a frame holds a card when the region of interest contains a bright, evenly filled area
 * shaped like a card (about 1.59:1, turned upright in the frame of a portrait screen) whose long
 * side spans at least 60% of the region along that side.
 */
package com.ixrerex.ocr.impl.smartEngines.swig;

public class CardDetectionEngine {

    private static final int BRIGHT = 160;

    private OcrParameters parameters;
    private boolean session;

    public void configure(OcrParameters parameters) throws OcrException {
        this.parameters = parameters;
    }

    public void beginSession() throws OcrException {
        if (parameters == null)
            throw new OcrException("not configured");
        session = true;
    }

    /**
     * Looks for a card in the luminance plane of an NV21 frame, within the given region.
     */
    public DetectionResult feedImageData(byte[] nv21, long timeMillis, int width, int height, int channels, int step,
                                         int roiLeft, int roiTop, int roiWidth, int roiHeight,
                                         boolean portrait, int finderWidth, int finderHeight) throws OcrException {
        if (!session)
            throw new OcrException("no session");
        if (nv21 == null || nv21.length < width * height)
            throw new OcrException("frame too small");
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1, bright = 0;
        for (int y = roiTop; y < roiTop + roiHeight; y++) {
            for (int x = roiLeft; x < roiLeft + roiWidth; x++) {
                if ((nv21[y * width + x] & 0xff) >= BRIGHT) {
                    bright++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (bright == 0)
            return new DetectionResult(false);
        int w = right - left + 1, h = bottom - top + 1;
        int longSide = portrait ? h : w, shortSide = portrait ? w : h;
        float ratio = (float) longSide / shortSide;
        double deviation = parameters.get("roi_horizontal_deviation", 0.06) * 2;
        boolean card = longSide >= (portrait ? roiHeight : roiWidth) * 0.6f && Math.abs(ratio - 1.586f) <= 1.586f * (0.1 + deviation)
                && bright >= w * h * 0.9f;
        return new DetectionResult(card);
    }
}
