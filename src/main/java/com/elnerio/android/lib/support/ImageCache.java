/*
 * Keeps one downloaded image per component name in the app's private "images" directory, with a
 * stamp file beside it. loadImage compares the caller's timestamp with the stored one and either
 * decodes the cached file or downloads through ServerConnector. saveImage writes the stamp first
 * and then the PNG. If a download falls back to the default icon, nothing is saved, so the next
 * call tries the server again.
 */
package com.elnerio.android.lib.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageCache {
    public static Bitmap loadImage(Context context, String componentName, long timeStamp,
                                    String imageURl) {

        Bitmap bitmap = null;
        Long currentTimeStamp = readTimeStamp(context, componentName);
        // A missing or unreadable stamp comes back as null and forces a download. For example, a
        // stored 1200 with a requested 1500 downloads again, while a stored 1500 with a requested
        // 1500 or 1400 reads the cached file.
        if (currentTimeStamp == null || currentTimeStamp < timeStamp) {
            // getImage falls back to the default icon; saveImage does not cache that icon, so the
            // next load tries again.
            bitmap = ServerConnector.getInstance().getImage(imageURl, R.drawable.zooz_icon);
            saveImage(context, bitmap, componentName, timeStamp);
        } else {
            File cacheDir = context.getDir("images", Context.MODE_PRIVATE);
            String path = cacheDir.getPath() + "/" + componentName + "_image";
            bitmap = BitmapFactory.decodeFile(path);
            // If the stamp is current but the image file is missing or cannot be decoded, the
            // image is downloaded and saved again. This covers a stamp that was written when the
            // image write after it failed.
            if (bitmap == null) {
                bitmap = ServerConnector.getInstance().getImage(imageURl, R.drawable.zooz_icon);
                saveImage(context, bitmap, componentName, timeStamp);
            }
        }
        return bitmap;
    }

    private static Long readTimeStamp(Context context, String timeStampName) {
        File timeStamp = null;
        Long time = null;
        File cacheDir = context.getDir("images", Context.MODE_PRIVATE);
        timeStamp = new File(cacheDir, timeStampName + "_timeStamp");
        FileInputStream inputStream = null;
        try {
            if (!timeStamp.exists()) {
                // Creates an empty stamp file if none exists. parseLong then throws on its empty
                // content, and the catch below logs it and returns null, which means no usable
                // stamp.
                timeStamp.createNewFile();
            }
            inputStream = new FileInputStream(timeStamp);
            // The whole file is read in one call, sized from its length, and decoded with the
            // platform default charset to match how saveImage encodes it.
            byte[] timeInBytes = new byte[(int) timeStamp.length()];
            inputStream.read(timeInBytes);
            String timeString = new String(timeInBytes);
            time = Long.parseLong(timeString);
        } catch (Exception e) {
            Log.w(CheckoutActivity.TAG,"Error to get image from local storage " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Either the parsed stamp or null; every failure is logged and never thrown.
        return time;
    }

    private static void saveImage(Context context, Bitmap bitmap, String componentName,
                    long timeStamp) {
        // With a null bitmap or the default icon nothing is written, so the old stamp stays and
        // the next load tries again.
        if (bitmap == null || bitmap.sameAs(ResourceHelper.getBitmap(R.drawable.zooz_icon))) {
            // Returning here leaves both the old stamp and the old image untouched.
            return;
        }

        File timeStampFile = null;
        File cacheDir = context.getDir("images", Context.MODE_PRIVATE);
        timeStampFile = new File(cacheDir, componentName + "_timeStamp");
        FileOutputStream fileOutputStream = null;
        try {
            if (!timeStampFile.exists()) {
                timeStampFile.createNewFile();
            }
            // Opening without append replaces the old stamp rather than adding to it.
            fileOutputStream = new FileOutputStream(timeStampFile);
            fileOutputStream.write(String.valueOf(timeStamp).getBytes());
        } catch (Exception e) {
            Log.w(CheckoutActivity.TAG, "Error to save timeStamp to local storage " + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }

        File imageFile = null;
        try {
            imageFile = new File(cacheDir, componentName + "_image");

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            // The same variable is reused for the image stream; the finally above has already
            // closed the stamp stream.
            fileOutputStream = new FileOutputStream(imageFile);
            // A PNG is written whatever the source format, and the quality value 100 has no effect
            // on PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (Exception e) {
            Log.w(CheckoutActivity.TAG, "Error to save image to local storage " + e.getMessage());
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
