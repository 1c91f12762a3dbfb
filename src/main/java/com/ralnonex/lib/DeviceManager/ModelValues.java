/*
 * Chooses, once per process when the class initializes, which IModelValues implementation
 * describes the running handset, by matching android.os.Build.MODEL without regard to letter case.
 * The choice is kept in a static field that getCurrentPhoneModelValues hands back. Separate static
 * predicates test Build.MODEL against fixed model lists on every call, without caching, and
 * combine those lists into the special-treatment and precall-support flags. No order of calls is
 * needed, because the static block has run before any method here can return.
 */
package com.ralnonex.lib.DeviceManager;

import com.ralnonex.lib.Samplers.Radio.Algorithm.Algorithm;

public class ModelValues {
    public static final int ICS_SDK_LEVEL = 14;

    /**
     * Per-model constants plus an algorithm factory; the implementations in this package return
     * fixed numbers, and getModelAlgorithm builds a fresh object on every call.
     */
    public interface IModelValues {
        int getDeviceTriMaxValue();

        Algorithm.Device getModelAlgorithm();

        int getModel2GChannel();

        int getModel3GChannel();
    }

    /**
     * Static initializers run in textual order, so this null is overwritten by the block below
     * before any method can read it; after that it is never reassigned, and every caller shares
     * one instance.
     */
    private static IModelValues currentDevice = null;

    static {
        // Each branch needs an exact match on the whole model string, ignoring case: "gt-i9000b"
        // maps to the GT-I9000 values, while a variant such as "SGH-T959V" matches no branch and
        // falls to the GT-I9000 default.
        try {
            if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000M")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000B")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000T")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("GT-I9000L")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SC-02B")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SHW-M110S")) {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SGH-T959")) {
                currentDevice = new SamsungGalaxySVibrantSGHT959();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I897")) {
                currentDevice = new SamsungGalaxySCaptivate();
            } else if (android.os.Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I896")) {
                currentDevice = new SamsungGalaxySCaptivate();
            } else {
                currentDevice = new SamsungGalaxySVibrantGTI9000();
            }
        } catch (Exception e) {
            currentDevice = new SamsungGalaxySVibrantGTI9000(); // make sure we
            // have one in
            // case of
            // failure
        }
    }

    /**
     * True for any of twelve model strings; like the other predicates, it rereads Build.MODEL on
     * each call and ignores letter case.
     */
    public static boolean isSamsungGalaxyS2Device() {
        return android.os.Build.MODEL.
                equalsIgnoreCase("SGH-T989") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-I777") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-I727") ||
                android.os.Build.MODEL.equalsIgnoreCase("SC-02C") ||
                android.os.Build.MODEL.equalsIgnoreCase("SHW-M250S") ||
                android.os.Build.MODEL.equalsIgnoreCase("SHW-M250K") ||
                android.os.Build.MODEL.equalsIgnoreCase("SHW-M250L") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9100M") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9100T") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9103") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9100") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9100G");
    }


    private static boolean isSamsungGalaxyNoteDevice() {
        return android.os.Build.MODEL.equalsIgnoreCase("SGH-I717") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-N7000") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-I9220");
    }

    /**
     * Matching ignores case, so mixed-case entries such as "SCH-i605" also match "SCH-I605".
     */
    private static boolean isSamsungGalaxyNote2Device() {
        return android.os.Build.MODEL.equalsIgnoreCase("GT-N7100") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-N7102") ||
                android.os.Build.MODEL.equalsIgnoreCase("GT-N7105") ||
				android.os.Build.MODEL.equalsIgnoreCase("GT-N7108") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-i605") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-R950") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-i317") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-i317M") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-T889") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-T889V") ||
                android.os.Build.MODEL.equalsIgnoreCase("SPH-L900") ||
                android.os.Build.MODEL.equalsIgnoreCase("SCH-N719") ||
                android.os.Build.MODEL.equalsIgnoreCase("SHV-E250K") ||
                android.os.Build.MODEL.equalsIgnoreCase("SHV-E250L") ||
                android.os.Build.MODEL.equalsIgnoreCase("SHV-E250S") ||
                android.os.Build.MODEL.equalsIgnoreCase("SGH-N025") ||
                android.os.Build.MODEL.equalsIgnoreCase("SC-02E");
    }

    /**
     * Only GT-I9300, in any letter case, counts here.
     */
    public static boolean isSamsungGalaxyS3Device() {
        return android.os.Build.MODEL.equalsIgnoreCase("GT-I9300");
    }

    /**
     * True for every model covered by the four list predicates; isIncomingPrecallSupported is
     * exactly its negation, so editing any list changes both answers.
     */
    public static boolean isDeviceNeedSpecialTreat() {
        return isSamsungGalaxyS2Device() || isSamsungGalaxyNoteDevice() ||
               isSamsungGalaxyNote2Device() || isSamsungGalaxyS3Device();
    }

    public static boolean isIncomingPrecallSupported() {
        return !(isSamsungGalaxyNoteDevice() ||
                isSamsungGalaxyNote2Device() ||
                isSamsungGalaxyS2Device() ||
                isSamsungGalaxyS3Device());
    }

    /**
     * False only for GT-I9300; models in the S2 and Note lists still report outgoing support.
     */
    public static boolean isOutgoingPrecallSupported() {
        return !(isSamsungGalaxyS3Device());
    }

    /**
     * Returns the instance chosen during class initialization, which reflects Build.MODEL as it
     * was read then.
     */
    public static IModelValues getCurrentPhoneModelValues() {
        return currentDevice;
    }
}
