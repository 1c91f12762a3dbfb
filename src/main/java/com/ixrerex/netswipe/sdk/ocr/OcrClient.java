/*
 * Wraps a native card-detection engine. The constructor loads the JNI library, configures the
 * engine with fixed tuning values and opens a session; after that, feedNextImageData is called
 * once per camera frame. Each call centres a region of interest in the preview frame, shaped by
 * the finder layout and the device orientation, and passes the NV21 buffer and that region to the
 * engine. encodeCroppedBitmap applies a matching crop, scale and rotation to a captured bitmap and
 * returns it as JPEG bytes.
 */
package com.ixrerex.netswipe.sdk.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.View;

import com.ixrerex.netswipe.sdk.util.CameraUtils;
import com.ixrerex.netswipe.sdk.util.OrientationHelper;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;
import com.ixrerex.netswipe.sdk.enums.CaptureMode;
import com.ixrerex.ocr.impl.smartEngines.swig.CardDetectionEngine;
import com.ixrerex.ocr.impl.smartEngines.swig.DetectionResult;
import com.ixrerex.ocr.impl.smartEngines.swig.OcrException;
import com.ixrerex.ocr.impl.smartEngines.swig.OcrParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * This class feeds camera images to the OCR card detection engine, which is accessed through JNI.
 *
 */
public class OcrClient {
    private static final String TAG = "OcrClient";
    private Context context = null;
    private CardDetectionEngine engine;
    private Thread loadThread = null;

    /**
     * Load the JNI interface library and pass all relevant configuration parameters to the detection engine
     *
     * @param context Android context used to locate the data directory and load the library
     */
    public OcrClient(Context context) {
        this.context = context;
        //Get absolute path name
        String data_path = new File(this.context.getFilesDir(), "data").getPath();
        DebugLog.logDebug(TAG, "Start Load JNIINTERFACE");

        // load the JNI interface library
        LibLoader.loadJniInterfaceLib(context);
        DebugLog.logDebug(TAG, "End Load JNIINTERFACE");

        //Create an instance of CardDetectionEngine
        engine = new CardDetectionEngine();

        // All values go into one parameter object and are applied by a single configure call. If
        // any set or configure throws, the remaining sets are skipped and the failure is only
        // logged, but beginSession below is still attempted.
        OcrParameters parameters = new OcrParameters();
        //Set configuration per parameter
        try {
            // The engine is pointed at the "data" folder under the app's private files directory.
            parameters.set("data_path", data_path);
            parameters.set("roi_left_margin", 0.0675);
            parameters.set("roi_right_margin", 0.0675);
            parameters.set("roi_top_margin", 0.138);
            parameters.set("roi_bottom_margin", 0.138);

            parameters.set("roi_horizontal_deviation", 0.06);
            parameters.set("roi_vertical_deviation", 0.08);

            parameters.set("ldp_top_line_weight_threshold", 90.0);
            parameters.set("ldp_bottom_line_weight_threshold", 90.0);
            parameters.set("ldp_left_line_weight_threshold", 54.0);
            parameters.set("ldp_right_line_weight_threshold", 54.0);

            parameters.set("lines_hard_threshold", 3.25);
            parameters.set("lines_soft_threshold", 3.25);
            parameters.set("lines_alpha", 0.85);

            parameters.set("corners_hard_threshold", 1.5);
            parameters.set("corners_soft_threshold", 1.5);
            parameters.set("corners_alpha", 0.2);

            parameters.set("frame_time_base_distance", 0.04);
            parameters.set("focus_score_hard_threshold", 150);

            parameters.set("run_logo_detection", 0);
            parameters.set("run_corner_detection", 0);

            parameters.set("region_E1_row_1_threshold", 0.15);
            parameters.set("region_E1_row_3_threshold", 0.15);
            parameters.set("region_E1_row_3_col_1_threshold", 0.15);
            parameters.set("region_E1_row_3_col_2_threshold", 0.15);
            parameters.set("region_E1_row_3_col_3_threshold", 0.15);
            parameters.set("region_E1_row_3_col_4_threshold", 0.1);
            parameters.set("region_E1_row_4_threshold", 0.1);
            parameters.set("region_E2_row_1_threshold", 0.1);
            parameters.set("region_E2_row_3_threshold", 0.07);
            parameters.set("region_E2_row_3_col_1_threshold", 0.1);
            parameters.set("region_E2_row_3_col_2_threshold", 0.12);
            parameters.set("region_E2_row_3_col_3_threshold", 0.05);
            parameters.set("region_E2_row_3_col_4_threshold", 0.05);
            parameters.set("region_E2_row_4_threshold", 0.05);
            parameters.set("E1_global_threshold", 50.0);
            parameters.set("E2_global_threshold", 90.0);

            parameters.set("variance_low_threshold", 500.0);
            parameters.set("variance_high_threshold", 600.0);

            parameters.set("bad_state_run_length", 2);
            parameters.set("good_sate_run_length", 3);

            parameters.set("E1_running_avg_threshold", 0.2);
            parameters.set("E2_running_avg_threshold", 0.05);
            parameters.set("logo_nologo_switch_threshold", 2);
            parameters.set("min_num_line_to_start_ocr", 4);
            parameters.set("running_avg_weight", 0.5);
            parameters.set("running_avg_changing_range", 0.05);

            parameters.set("mode", 1);
            parameters.set("focus_alpha", 0.5);
            parameters.set("flash_turnon_level", 20.0);
            engine.configure(parameters);
        } catch (OcrException exception) {
            DebugLog.logDebug(TAG, "OcrClient mOcrCardDetectionEngine.configure failed!");
            exception.printStackTrace();
        }
        //Start the detection session
        try {
            // A failure here is also only logged, so a constructed client can still hold an engine
            // without an open session; any OcrException from later frames is caught in
            // feedNextImageData and yields null.
            engine.beginSession();
        } catch (OcrException exception) {
            DebugLog.logDebug(TAG, "OcrClient mOcrCardDetectionEngine.beginSession failed!");
            exception.printStackTrace();
        }
    }

    /**
     * Main function interacting with the OCR interface and responsible for the image processing.
     * The detection results are written and returned in a {@link DetectionResult} object.
     *
     * @param previewSize        parameters of the displayed camera preview
     * @param mView              view displaying the camera preview feed
     * @param orientationHelper  an orientationHelper containing information about the last known device orientation
     * @param nv21ImageBuffer    image data of the current camera frame
     * @param finderLayoutWidth  width of the finder layout
     * @param finderLayoutHeight height of the finder layout
     * @return detection results for the currently processed image, or null if processing failed
     */
    public DetectionResult feedNextImageData(Camera.Size previewSize, View mView,
                                             OrientationHelper orientationHelper, byte[] nv21ImageBuffer,
                                             int finderLayoutWidth, int finderLayoutHeight) {

        if (loadThread != null) {
            try {
                loadThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The region of interest is computed in preview-buffer pixels, not in view pixels.
        int mImageWidth = previewSize.width;
        int mImageHeight = previewSize.height;

        int roiWidth;
        int roiHeight;

        int targetViewHeight = mView.getWidth();
        int targetViewWidth = mView.getHeight();


        // Three cases choose the region. In portrait and pseudo-lock landscape, one image side is
        // kept and the other is derived from the finder aspect. In ordinary landscape, the full
        // image height is kept and the width is derived from the finder aspect. Example for
        // ordinary landscape with a 1280x720 preview and a 600x380 finder: roiHeight is 720 and
        // roiWidth is (int)(720*600/380) = 1136.
        if (orientationHelper.isPortrait()) {
            roiHeight = (int) ((float) mImageHeight / targetViewHeight * targetViewHeight);

            roiWidth = (int) ((float) roiHeight * finderLayoutHeight / finderLayoutWidth);
        } else {
            if (orientationHelper.isLockMode(CaptureMode.PSEUDO)) {
                roiWidth = (int) ((float) mImageWidth / targetViewWidth * targetViewWidth);

                roiHeight = (int) ((float) roiWidth * finderLayoutHeight / finderLayoutWidth);
            } else {
                roiHeight = mImageHeight;
                roiWidth = (int) ((float) mImageHeight * finderLayoutWidth / finderLayoutHeight);
            }

        }

        // The clamps keep the region inside the frame. In the example neither fires, but a finder
        // whose aspect is wider than 1280:720 would be cut back to 1280 wide.
        if (roiHeight > mImageHeight) {
            roiHeight = mImageHeight;
        }

        if (roiWidth > mImageWidth) {
            roiWidth = mImageWidth;
        }

        int roiLeft, roiTop;

        // Integer halving centres the region and leaves any odd pixel on the right or bottom; in
        // the example roiLeft is (1280-1136)/2 = 72 and roiTop is 0.
        roiLeft = (mImageWidth - roiWidth) / 2;
        roiTop = (mImageHeight - roiHeight) / 2;

        // The result stays null when the engine throws, so callers must treat null as a skipped
        // frame, not as a negative detection.
        DetectionResult result = null;
        //Feed the image buffer of the current camera image and the current image parameters to the OCR
        if (engine != null) {
            try {
                // Wall-clock time is passed as the frame timestamp, and the orientation and finder
                // size go along with the region that was derived from them.
                result = engine.feedImageData(nv21ImageBuffer, System.currentTimeMillis(), mImageWidth, mImageHeight, 3, 1, roiLeft, roiTop, roiWidth, roiHeight,
                        orientationHelper.isPortrait(), finderLayoutWidth, finderLayoutHeight);
            } catch (OcrException exception) {
                exception.printStackTrace();
                DebugLog.logError(TAG, "OcrClient.feedNextImageData failed");
            }
        }

        return result;
    }

    /**
     * Crops the bitmap horizontally to the finder aspect, scales it to the finder size, rotates it
     * for the current orientation and returns it as JPEG at quality 90.
     */
    public byte[] encodeCroppedBitmap(Camera.Size previewSize, View mView, OrientationHelper orientationHelper,
                                      Bitmap bitmap, int finderLayoutWidth, int finderLayoutHeight) {
        // The scale factors below use the preview size, not the bitmap's own size, so they assume
        // the bitmap has the preview's dimensions.
        float mImageWidth = previewSize.width;
        float mImageHeight = previewSize.height;

        // argBoundX is the number of columns to drop, split evenly between the left and right
        // sides; pseudo-lock landscape drops none. In the landscape example, a 1280x720 bitmap
        // with a 600x380 finder keeps (int)(600/380*720) = 1136 columns, so argBoundX is 144.
        int argBoundX;
        if (orientationHelper.isPortrait()) {
            float screenRatio = (float) finderLayoutWidth / finderLayoutHeight;
            argBoundX = (int) (bitmap.getHeight() / screenRatio);
            argBoundX = bitmap.getWidth() - argBoundX;
        } else if (orientationHelper.isLockMode(CaptureMode.PSEUDO)) {
            argBoundX = 0;
        } else {
            float screenRatio = (float) finderLayoutWidth / finderLayoutHeight;
            argBoundX = (int) (screenRatio * bitmap.getHeight());
            argBoundX = bitmap.getWidth() - argBoundX;
        }


        // Scaling happens before rotation. In portrait, the kept width maps to finderLayoutHeight
        // and the height maps to finderLayoutWidth, so the quarter turn yields a finderLayoutWidth
        // by finderLayoutHeight image. In the landscape example both factors are about 0.528
        // (600/1136 and 380/720).
        Matrix matrix = new Matrix();
        if (orientationHelper.isPortrait()) {
            float scaleWidth = finderLayoutHeight / (mImageWidth - argBoundX);
            float scaleHeight = finderLayoutWidth / mImageHeight;

            matrix.postScale(scaleWidth, scaleHeight);
            // When CameraUtils.flashEnabled is set, the portrait quarter turn goes the other way.
            if(CameraUtils.flashEnabled) {
            matrix.postRotate(orientationHelper.isInverted() ? 90 : 270);
            } else {
                matrix.postRotate(orientationHelper.isInverted() ? 270 : 90);
            }
        } else {
            float scaleWidth = finderLayoutWidth / (mImageWidth - argBoundX);
            float scaleHeight = finderLayoutHeight / mImageHeight;

            matrix.postScale(scaleWidth, scaleHeight);
            matrix.postRotate(orientationHelper.isInverted() ? 180 : 0);
        }

        int bitmapBoundX = argBoundX;

        // The crop starts at half of argBoundX and keeps the width minus argBoundX, so the example
        // keeps columns 72 to 1207. Bitmap.createBitmap throws IllegalArgumentException if
        // argBoundX is negative, which happens when the finder aspect is wider than the bitmap's.
        bitmap = Bitmap.createBitmap(bitmap, (int) (bitmapBoundX * 0.5), 0,
                bitmap.getWidth() - bitmapBoundX, bitmap.getHeight(), matrix, true);
        byte[] arrayOfFrame = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
            // toByteArray runs before close, so the bytes are already captured; an IOException
            // only prints its trace.
            arrayOfFrame = outputStream
                    .toByteArray();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return arrayOfFrame;
    }

}
