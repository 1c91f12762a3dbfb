package com.ixrerex.netswipe.sdk.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Images of the SDK's views. They ship beside this class and are decoded once; turned copies are
 * kept under the key they are asked for with.
 */
public class BitmapProvider {

    /** the scan line that slides across the frame */
    public static final String HINT_IMAGE = "hint";

    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static Bitmap getBitmap(String key) {
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            try (InputStream in = BitmapProvider.class.getResourceAsStream(key + ".png")) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
            cache.put(key, bitmap);
        }
        return bitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int angle, String key) {
        Bitmap rotated = cache.get(key);
        if (rotated == null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            cache.put(key, rotated);
        }
        return rotated;
    }
}
