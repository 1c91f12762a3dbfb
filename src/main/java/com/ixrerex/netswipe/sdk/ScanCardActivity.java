package com.ixrerex.netswipe.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixrerex.netswipe.sdk.enums.CaptureMode;
import com.ixrerex.netswipe.sdk.enums.Orientation;
import com.ixrerex.netswipe.sdk.ocr.OcrClient;
import com.ixrerex.netswipe.sdk.util.CameraUtils;
import com.ixrerex.netswipe.sdk.util.OrientationHelper;
import com.ixrerex.netswipe.sdk.util.ViewAnimations;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;
import com.ixrerex.netswipe.sdk.widget.BitmapSurfaceView;
import com.ixrerex.netswipe.sdk.widget.GlowEffect;
import com.ixrerex.netswipe.sdk.widget.LocalizedStrings;
import com.ixrerex.netswipe.sdk.widget.PreviewFrame;
import com.ixrerex.netswipe.sdk.widget.ResourceIds;
import com.ixrerex.netswipe.sdk.widget.RotatingImageView;
import com.ixrerex.netswipe.sdk.widget.RotatingLayout;
import com.ixrerex.netswipe.sdk.widget.RotatingView;
import com.ixrerex.netswipe.sdk.widget.ScanErrorLayout;
import com.ixrerex.ocr.impl.smartEngines.swig.DetectionResult;

/**
 * Shows the camera preview with the card frame and feeds the frames to the OCR engine. A detected
 * card goes to the controller as a JPEG; its answers (success, error, finish) come back as local
 * broadcasts.
 */
public class ScanCardActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "ScanCardActivity";
    private static final int FPS = 10;

    Camera camera;
    private Camera.Size previewSize;
    private OcrClient ocrClient;
    private OrientationHelper orientationHelper;
    private OrientationEventListener orientationListener;
    private Orientation shownOrientation;

    private BitmapSurfaceView surfaceView;
    private PreviewFrame previewFrame;
    private RotatingLayout rotatingLayout;
    private RotatingImageView iconView;
    private RotatingView hintText;
    private ImageView glowTarget;
    private RotatingImageView glowView;
    ScanErrorLayout errorLayout;

    private boolean surfaceReady = false;
    private boolean detecting = true;
    private long lastFrame = 0;

    private int glowingFlashColor;
    private boolean vibrate;
    private int playSound;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.ixrerex.sdk.ACTION_SHOW_ERROR_VIEW")) {
                showError(intent.getStringExtra("com.ixrerex.sdk.EXTRA_ERROR_MESSAGE"));
            } else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_START")) {
                showSuccess();
            } else if (action.equals("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY")) {
                if (intent.getBooleanExtra("cleanImages", false))
                    surfaceView.setBitmap(null, null);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        int textColor = intent.getIntExtra("com.ixrerex.sdk.EXTRA_CUSTOM_TEXT_COLOR", Color.BLACK);
        int[] gradientColors = intent.getIntArrayExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GRADIENT_COLORS");
        int borderColor = intent.getIntExtra("com.ixrerex.sdk.EXTRA_CUSTOM_BORDER_COLOR", Color.WHITE);
        boolean keyInEnabled = intent.getBooleanExtra("com.ixrerex.sdk.EXTRA_KEY_IN_ENABLED", true);
        glowingFlashColor = intent.getIntExtra("com.ixrerex.sdk.EXTRA_CUSTOM_GLOWING_FLASH_COLOR", Color.WHITE);
        vibrate = intent.getBooleanExtra("com.ixrerex.sdk.EXTRA_CUSTOM_VIBRATE", false);
        playSound = intent.getIntExtra("com.ixrerex.sdk.EXTRA_CUSTOM_PLAY_SOUND", -1);

        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);

        surfaceView = new BitmapSurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                if (r - l != oldR - oldL)
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            layoutViews();
                        }
                    });
            }
        });
        root.addView(surfaceView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        previewFrame = new PreviewFrame(this, borderColor);
        previewFrame.setId(ResourceIds.ANCHOR_VIEW_ID);
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(0, 0);
        frameParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(previewFrame, frameParams);

        // glow and hints lie over the frame
        RelativeLayout overlay = new RelativeLayout(this);
        RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(0, 0);
        overlayParams.addRule(RelativeLayout.ALIGN_LEFT, ResourceIds.ANCHOR_VIEW_ID);
        overlayParams.addRule(RelativeLayout.ALIGN_TOP, ResourceIds.ANCHOR_VIEW_ID);
        overlayParams.addRule(RelativeLayout.ALIGN_RIGHT, ResourceIds.ANCHOR_VIEW_ID);
        overlayParams.addRule(RelativeLayout.ALIGN_BOTTOM, ResourceIds.ANCHOR_VIEW_ID);
        glowTarget = new ImageView(this);
        glowView = new RotatingImageView(this);
        glowView.setVisibility(View.INVISIBLE);
        overlay.addView(glowTarget, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay.addView(glowView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlay.addView(hintView(ResourceIds.PORTRAIT_HINT_ID), new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        overlay.addView(hintView(ResourceIds.LANDSCAPE_HINT_ID), new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        root.addView(overlay, overlayParams);

        rotatingLayout = new RotatingLayout(this);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        rotatingLayout.setPadding(padding, padding, padding, padding);
        if (gradientColors != null)
            rotatingLayout.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors));
        iconView = new RotatingImageView(this);
        iconView.setId(View.generateViewId());
        iconView.setImageBitmap((Bitmap) intent.getParcelableExtra("com.ixrerex.sdk.EXTRA_CUSTOM_ICON"));
        rotatingLayout.addView(iconView);
        hintText = new RotatingView(this);
        hintText.setText(LocalizedStrings.getString(this, "scan_hint"));
        hintText.setTextColor(textColor);
        hintText.setTypeface(ResourceIds.customTypeface);
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hintParams.addRule(RelativeLayout.RIGHT_OF, iconView.getId());
        rotatingLayout.addView(hintText, hintParams);
        root.addView(rotatingLayout, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        if (keyInEnabled) {
            Button keyIn = new Button(this);
            keyIn.setText(LocalizedStrings.getString(this, "keyin_button"));
            keyIn.setTypeface(ResourceIds.customTypeface);
            keyIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    broadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED"));
                }
            });
            RelativeLayout.LayoutParams keyInParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            keyInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            keyInParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            root.addView(keyIn, keyInParams);
        }

        errorLayout = new ScanErrorLayout(this, keyInEnabled, ResourceIds.customTypeface);
        errorLayout.getScanAgainButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorLayout.setVisibility(View.GONE);
                hintText.setText(LocalizedStrings.getString(ScanCardActivity.this, "scan_hint"));
                detecting = true;
                broadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_STARTED"));
            }
        });
        if (errorLayout.getKeyInButton() != null)
            errorLayout.getKeyInButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    broadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED"));
                }
            });
        root.addView(errorLayout);
        setContentView(root);

        orientationHelper = new OrientationHelper(this, CaptureMode.PSEUDO);
        shownOrientation = orientationHelper.getOrientation();
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle == ORIENTATION_UNKNOWN)
                    return;
                orientationHelper.updateOrientation(angle);
                if (!orientationHelper.isOrientation(shownOrientation))
                    layoutViews();
            }
        };
        ocrClient = new OcrClient(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ixrerex.sdk.ACTION_SHOW_ERROR_VIEW");
        filter.addAction("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_START");
        filter.addAction("com.ixrerex.sdk.ACTION_SCANNING_FINISH_ACTIVITY");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // an error raised before this view was open
        Intent error = intent.getParcelableExtra("com.ixrerex.sdk.DATA_PRE_VIEW_ERROR_INTENT");
        if (error != null)
            showError(error.getStringExtra("com.ixrerex.sdk.EXTRA_ERROR_MESSAGE"));
        broadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_STARTED"));
    }

    private ImageView hintView(int id) {
        ImageView hint = new ImageView(this);
        hint.setId(id);
        hint.setScaleType(ImageView.ScaleType.FIT_XY);
        hint.setVisibility(View.INVISIBLE);
        return hint;
    }

    /**
     * Sizes the frame and turns the views for the current orientation, and restarts the hint.
     */
    private void layoutViews() {
        shownOrientation = orientationHelper.getOrientation();
        if (surfaceView.getWidth() == 0)
            return;
        ViewAnimations.layoutForOrientation(rotatingLayout, iconView, hintText, previewFrame, surfaceView, shownOrientation);
        findViewById(ResourceIds.PORTRAIT_HINT_ID).clearAnimation();
        findViewById(ResourceIds.LANDSCAPE_HINT_ID).clearAnimation();
        Pair hint = ViewAnimations.createHintAnimation(this, shownOrientation, null);
        ((View) hint.first).startAnimation((Animation) hint.second);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = CameraUtils.openDefaultCamera();
        } catch (RuntimeException e) {
            DebugLog.logError(TAG, "camera can't be opened: " + e);
            broadcast(new Intent("com.ixrerex.sdk.ACTION_USER_CANCELED"));
            finish();
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size screen = camera.new Size(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Camera.Size size = CameraUtils.getOptimalPreviewSize(camera, screen, false);
        if (size == null)
            size = CameraUtils.getOptimalPreviewSize(camera, screen, true);
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setDisplayOrientation(orientationHelper.isLandscapeDevice() ? 0 : 90);
        camera.setPreviewCallback(this);
        startPreview();
        orientationListener.enable();
    }

    private void startPreview() {
        try {
            if (surfaceReady)
                camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            DebugLog.logError(TAG, "preview failed: " + e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        orientationListener.disable();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        broadcast(new Intent("com.ixrerex.sdk.ACTION_USER_CANCELED"));
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            camera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!detecting || previewFrame.getWidth() == 0 || CameraUtils.isWithinFrameInterval(FPS, lastFrame))
            return;
        lastFrame = System.currentTimeMillis();
        DetectionResult result = ocrClient.feedNextImageData(previewSize, surfaceView, orientationHelper, data,
                previewFrame.getWidth(), previewFrame.getHeight());
        if (result != null && result.isCardDetected())
            cardDetected(data);
    }

    /**
     * Sends the frame, cropped to the card, to the controller for remote OCR.
     */
    private void cardDetected(byte[] nv21) {
        detecting = false;
        int width = previewSize.width, height = previewSize.height;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int uv = width * height + (y / 2) * width + (x & ~1);
                int l = 1192 * Math.max((nv21[y * width + x] & 0xff) - 16, 0);
                int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                int r = Math.min(Math.max(l + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(l - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(l + 2066 * u, 0), 262143);
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        Bitmap frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Intent detected = new Intent("com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED");
        detected.putExtra("com.ixrerex.sdk.DATA_SCANNING_CARD_DETECTED", ocrClient.encodeCroppedBitmap(previewSize, surfaceView,
                orientationHelper, frame, previewFrame.getWidth(), previewFrame.getHeight()));
        broadcast(detected);
        hintText.setText(LocalizedStrings.getString(this, "reading_card"));
        if (vibrate)
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        if (playSound != -1) {
            MediaPlayer player = MediaPlayer.create(this, playSound);
            if (player != null) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
    }

    void showError(String message) {
        detecting = false;
        errorLayout.getErrorTextView().setText(message);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the frame glow, then tells the controller that the success is shown.
     */
    private void showSuccess() {
        if (previewFrame.getWidth() > 0) {
            Bitmap frame = Bitmap.createBitmap(previewFrame.getWidth(), previewFrame.getHeight(), Bitmap.Config.ARGB_8888);
            previewFrame.draw(new Canvas(frame));
            GlowEffect glow = new GlowEffect(frame, glowTarget, glowView, getResources().getDisplayMetrics().density);
            glow.setGlowColor(glowingFlashColor);
            glowView.setVisibility(View.VISIBLE);
            glow.start();
        }
        surfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
                broadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_SHOW_SUCCESS_FINISHED"));
            }
        }, 1000);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
