package com.ixrerex.netswipe.sdk.ocr;

/**
 * Class contains the version strings reported to the server:
 * <ul>
 * <li>sdkVersion - version number of the Android SDK</li>
 * <li>buildNumber - build number of the OCR engine</li>
 * <li>placeholder - an empty placeholder.</li>
 * </ul>
 *
 */
public class OcrVersions {

    public static String sdkVersion = "1.4.2";
    public static String buildNumber = "1.7.0";
    public static String placeholder = "";
}
