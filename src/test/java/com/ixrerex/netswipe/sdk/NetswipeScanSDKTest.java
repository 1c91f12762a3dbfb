package com.ixrerex.netswipe.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ixrerex.netswipe.sdk.core.INetswipeScannerCallback;
import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.core.NetswipeScanSDK;
import com.ixrerex.netswipe.sdk.enums.CreditCardType;
import com.ixrerex.netswipe.sdk.enums.RemoteCallState;
import com.ixrerex.netswipe.sdk.remote.RemoteCallback;
import com.ixrerex.netswipe.sdk.remote.RemoteManager;
import com.ixrerex.netswipe.sdk.util.CreditCardUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scanner's jobs as the checkout drives it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetswipeScanSDKTest {

    private static final String CONNECT_ERROR = "Could not connect to the server. (Error: 1)";

    private final List<String> events = new ArrayList<String>();
    private final List<Runnable> remoteCalls = new ArrayList<Runnable>();
    private NetswipeCardInformation result;
    private Activity host;

    private final INetswipeScannerCallback callback = new INetswipeScannerCallback() {
        public void netswipeScannerDidCancel() { events.add("cancel"); }
        public void netswipeScannerDidFinishWithCardInfo(NetswipeCardInformation card) { result = card; events.add("card"); }
        public void platformNotSupported() { events.add("unsupported"); }
    };

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // remote calls wait until the test runs them
        ShadowPausedAsyncTask.overrideExecutor(remoteCalls::add);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void open(boolean keyIn) {
        create(keyIn).openNetswipeScanner();
    }

    private NetswipeScanSDK create(boolean keyIn) {
        NetswipeScanSDK scanner = NetswipeScanSDK.createNetswipeScanner(host, "token", "secret", callback,
                Arrays.asList(CreditCardType.VISA, CreditCardType.MASTER_CARD));
        scanner.setVibrateEffect(true);
        scanner.allowManualCardInformationInput(keyIn);
        scanner.allowManualCardDetailInput(false);
        return scanner;
    }

    private void runRemoteCalls() {
        while (!remoteCalls.isEmpty()) {
            remoteCalls.remove(0).run();
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private List<Intent> listen(String action) {
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { received.add(intent); }
        }, new IntentFilter(action));
        return received;
    }

    /** An NV21 frame with a bright card upright in the middle, as a portrait screen sees it. */
    private static byte[] cardFrame(int width, int height) {
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 16);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        int cardHeight = height * 8 / 10, cardWidth = (int) (cardHeight / 1.586f);
        for (int y = (height - cardHeight) / 2; y < (height + cardHeight) / 2; y++)
            Arrays.fill(frame, y * width + (width - cardWidth) / 2, y * width + (width + cardWidth) / 2, (byte) 230);
        return frame;
    }

    private static String nextYear() {
        return String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + 1) % 100);
    }

    @Test
    public void scanningACardSendsItsImageToRemoteOcrWhichEndsInTheConnectError() {
        List<Intent> detected = listen("com.ixrerex.sdk.ACTION_SCANNING_CARD_DETECTED");
        open(false);
        ScanCardActivity scan = next(ScanCardActivity.class);
        Camera.Size size = scan.camera.getParameters().getPreviewSize();

        shadowOf(scan.camera).invokePreviewCallback(cardFrame(size.width, size.height));
        idle();

        assertEquals(1, detected.size());
        byte[] jpeg = detected.get(0).getByteArrayExtra("com.ixrerex.sdk.DATA_SCANNING_CARD_DETECTED");
        assertTrue(jpeg.length > 0);
        assertEquals(View.GONE, scan.errorLayout.getVisibility());

        runRemoteCalls();
        assertEquals(View.VISIBLE, scan.errorLayout.getVisibility());
        assertEquals(CONNECT_ERROR, scan.errorLayout.getErrorTextView().getText().toString());
        assertTrue(events.isEmpty());
    }

    @Test
    public void aScanStoppedWhileTheServerStillReadsItStopsPolling() throws Exception {
        final RemoteManager manager = new RemoteManager(host, "token", "secret", (RemoteCallback) Proxy.newProxyInstance(
                RemoteCallback.class.getClassLoader(), new Class<?>[] {RemoteCallback.class}, (proxy, method, args) -> null));
        final int[] polls = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String answer = "{\"status\":\"\",\"ocrStatus\":\"OCR_ERROR\",\"requestReference\":\"r\"}";
            if (exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                // the user leaves the scan at the first answer; the server would go on pending
                if (++polls[0] == 1)
                    manager.stop();
                answer = polls[0] < 5 ? "{\"status\":\"\",\"httpOcrRequestStatus\":\"PENDING\",\"nrOfProgressEvents\":1}" : "{\"status\":\"TIMEOUT\"}";
            }
            exchange.sendResponseHeaders(200, answer.length());
            exchange.getResponseBody().write(answer.getBytes());
            exchange.close();
        });
        server.start();
        ReflectionHelpers.setStaticField(RemoteManager.class, "serverHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            ReflectionHelpers.setField(manager, "callState", RemoteCallState.CLIENT_LOGIN_CALL_FINISHED);
            manager.startOcrScanTask(new byte[] {1}, null);
            runRemoteCalls();
            assertEquals(1, polls[0]);
        } finally {
            // stop() cancels the task with an interrupt, and the task ran on this thread
            Thread.interrupted();
            ReflectionHelpers.setStaticField(RemoteManager.class, "serverHost", null);
            server.stop(0);
        }
    }

    @Test
    public void keyingInACardReturnsItToTheCaller() {
        open(true);
        ScanCardActivity scan = next(ScanCardActivity.class);
        runRemoteCalls();
        scan.errorLayout.getKeyInButton().performClick();
        idle();
        assertTrue(scan.isFinishing());

        EnterCardDetailsActivity details = next(EnterCardDetailsActivity.class);
        details.numberText.setText("4111111111111111");
        assertEquals("4111 1111 1111 1111", details.numberText.getText().toString());
        details.monthText.setText("12");
        details.yearText.setText(nextYear());
        details.done();
        idle();

        assertEquals(Arrays.asList("card"), events);
        assertEquals("4111111111111111", result.getCardNumber());
        assertEquals(CreditCardType.VISA, result.getCardType());
    }

    @Test
    public void rescanFromTheDetailsOpensTheScanViewAgain() {
        open(true);
        next(ScanCardActivity.class);
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED"));
        idle();
        EnterCardDetailsActivity details = next(EnterCardDetailsActivity.class);
        ArrayList<View> buttons = new ArrayList<View>();
        details.getWindow().getDecorView().findViewsWithText(buttons, "Scan again", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        idle();
        assertTrue(details.isFinishing());
        next(ScanCardActivity.class);
    }

    @Test
    public void cancellingAndANoCameraDeviceAreToldToTheCaller() {
        open(false);
        ScanCardActivity scan = next(ScanCardActivity.class);
        scan.onBackPressed();
        idle();
        assertEquals(Arrays.asList("cancel"), events);

        ShadowCamera.clearCameraInfo();
        open(false);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(Arrays.asList("cancel", "unsupported"), events);
    }

    @Test
    public void theUserSeesWhyRemoteOcrFailed() {
        // an error before the scan view opens is shown when it opens
        NetswipeScanSDK scanner = create(false);
        runRemoteCalls();
        scanner.openNetswipeScanner();
        assertEquals(CONNECT_ERROR, next(ScanCardActivity.class).errorLayout.getErrorTextView().getText().toString());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        open(false);
        ScanCardActivity scan = next(ScanCardActivity.class);
        runRemoteCalls();
        assertEquals("You are offline. Please check your connection. (Error: 1)", scan.errorLayout.getErrorTextView().getText().toString());
    }

    @Test
    public void cardTypeLuhnAndGroupingFollowTheNumber() {
        NetswipeCardInformation card = new NetswipeCardInformation();
        assertEquals(CreditCardType.UNKNOWN, card.getCardType());
        card.setCardNumber("4111 1111 1111 1111");
        assertEquals(CreditCardType.VISA, card.getCardType());
        card.setCardNumber("30950000000000");
        assertEquals(CreditCardType.DINERS_CLUB, card.getCardType());
        card.setCardNumber("9999");
        assertEquals(CreditCardType.UNKNOWN, card.getCardType());
        assertTrue(CreditCardUtils.isValidCardNumber("4111 1111 1111 1111"));
        assertFalse(CreditCardUtils.isValidCardNumber("4111111111111112"));
        assertEquals("3782 822463 10005", CreditCardUtils.formatCardNumber("378282246310005"));
        assertEquals(15, CreditCardUtils.getSecurityCodeLength("378282246310005", false));
    }

    @Test
    public void theDetailsAcceptOnlyAValidSupportedCardAndAFutureExpiry() {
        open(true);
        next(ScanCardActivity.class);
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("com.ixrerex.sdk.ACTION_SCANNING_KEY_IN_PRESSED"));
        idle();
        EnterCardDetailsActivity details = next(EnterCardDetailsActivity.class);

        // month input: 5 becomes 05 and moves on to the year; a third digit goes on into the year
        details.monthText.requestFocus();
        details.monthText.setText("5");
        assertEquals("05", details.monthText.getText().toString());
        assertTrue(details.yearText.hasFocus());
        details.monthText.setText("123");
        assertEquals("12", details.monthText.getText().toString());
        assertEquals("3", details.yearText.getText().toString());

        String[][] rejected = {
                {"4111111111111112", "12", nextYear()},     // Luhn
                {"411111111111111", "12", nextYear()},      // too short for Visa
                {"378282246310005", "12", nextYear()},      // Amex is not supported
                {"4111111111111111", "13", nextYear()},     // no such month
                {"4111111111111111", "12", "00"}};          // expired
        for (String[] r : rejected) {
            details.numberText.setText(r[0]);
            details.monthText.setText(r[1]);
            details.yearText.setText(r[2]);
            details.done();
            idle();
            assertTrue(r[0] + " " + r[1] + "/" + r[2], events.isEmpty());
        }
        assertEquals("This card type is not supported.", details.statusView.getText().toString());
    }
}
