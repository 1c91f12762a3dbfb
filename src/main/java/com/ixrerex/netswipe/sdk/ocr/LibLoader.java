package com.ixrerex.netswipe.sdk.ocr;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Loads the OCR engine and tells about the device it runs on.
 */
public class LibLoader {

    public static boolean requiredAPI(int api) {
        return Build.VERSION.SDK_INT >= api;
    }

    /**
     * Prepares the engine's data directory. The engine in this build is plain Java, so there is no
     * native library to load.
     */
    public static void loadJniInterfaceLib(Context context) {
        new File(context.getFilesDir(), "data").mkdirs();
    }

    public static int getCpuCount(Context context) {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getCpuFamily(Context context) {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : System.getProperty("os.arch");
    }

    /**
     * @return the CPU feature list of /proc/cpuinfo, or "" when it can't be read
     */
    public static String getCpuFeatures(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Features") || line.startsWith("flags"))
                    return line.substring(line.indexOf(':') + 1).trim();
            }
        } catch (IOException e) {
            // no cpuinfo
        }
        return "";
    }

    /**
     * @return the device's id, sent as its digital fingerprint
     */
    public static String getID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
