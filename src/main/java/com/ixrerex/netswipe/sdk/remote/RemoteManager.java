package com.ixrerex.netswipe.sdk.remote;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ixrerex.netswipe.sdk.enums.RemoteCallState;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Stack;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs the remote calls in order: load balancer (once per process), client login, OCR scan. A
 * task that must wait for another is kept in pendingTasks; each finished call starts the next.
 */
public class RemoteManager {

    static String serverHost;
    static String loadBalancerUrl;

    final Context context;
    final String merchantApiToken;
    final String merchantApiSecret;
    final RemoteCallback callback;
    final HttpClient httpClient = new DefaultHttpClient();

    RemoteCallState callState;
    boolean aborted = false;
    final Stack<AsyncTask<Void, Void, Boolean>> pendingTasks = new Stack<AsyncTask<Void, Void, Boolean>>();
    AsyncTask<Void, Void, Boolean> currentTask;

    Location location;
    byte[] imageData;

    public RemoteManager(Context context, String merchantApiToken, String merchantApiSecret, RemoteCallback callback) {
        this.context = context;
        this.merchantApiToken = merchantApiToken;
        this.merchantApiSecret = merchantApiSecret;
        this.callback = callback;
    }

    /**
     * Logs in, after asking the load balancer for the server first if no server is known yet.
     */
    public void startLoginTask() {
        stop();
        aborted = false;
        callState = null;
        if (serverHost == null) {
            pendingTasks.push(new ClientLoginTask(this));
            run(new LoadBalancerTask(this));
        } else {
            run(new ClientLoginTask(this));
        }
    }

    /**
     * Sends a card image to OCR, at once when logged in, else after the login.
     */
    public void startOcrScanTask(byte[] imageData, Location location) {
        this.imageData = imageData;
        this.location = location;
        if (callState == RemoteCallState.CLIENT_LOGIN_CALL_FINISHED || callState == RemoteCallState.INITIATE_OCR_SCAN_CALL_FINISHED) {
            aborted = false;
            run(new OcrScanTask(this));
        } else {
            // a login that has failed is tried again
            if (currentTask == null || currentTask.getStatus() == AsyncTask.Status.FINISHED)
                startLoginTask();
            // below the login, so it runs after it
            pendingTasks.add(0, new OcrScanTask(this));
        }
    }

    /**
     * Cancels the running call and drops the pending ones.
     */
    public void stop() {
        aborted = true;
        pendingTasks.clear();
        if (currentTask != null)
            currentTask.cancel(true);
    }

    public RemoteCallState getCurrentState() {
        return callState;
    }

    private void run(AsyncTask<Void, Void, Boolean> task) {
        currentTask = task;
        task.execute();
    }

    /**
     * Tells the callback what went wrong: no network (offline), a timeout, no connection, a
     * refused login (authentication) or anything else (unknown). The pending calls are dropped.
     */
    void handleError(Exception e) {
        DebugLog.logError("RemoteManager", "remote call failed in state " + callState + ": " + e);
        pendingTasks.clear();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected())
            callback.onFinished();
        else if (e instanceof InterruptedIOException)
            callback.onRetry();
        else if (e instanceof IOException || callState == null || callState == RemoteCallState.LOAD_BALANCER_CALL_FINISHED)
            callback.onCancelled();
        else if (callState == RemoteCallState.CLIENT_LOGIN_CALL_PENDING)
            callback.onStarted();
        else
            callback.onError(e.getMessage());
    }
}
