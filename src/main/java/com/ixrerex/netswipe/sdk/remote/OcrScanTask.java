/*
 * Uploads one card image as a multipart POST, together with device details, merchant credentials,
 * a device ID and the detection tuning values, then interprets the server's JSON reply. An
 * OCR_SUCCESS reply delivers the card number at once through manager.callback.onCardResult. An
 * OCR_ERROR reply switches to polling a second URL with the returned requestReference and reports
 * each poll through onProgress until the status leaves PENDING. Failures go to manager.handleError
 * unless the manager was aborted or the task was cancelled. The class has no onPostExecute, so it
 * starts no further pending tasks.
 */
package com.ixrerex.netswipe.sdk.remote;

import org.apache.http.entity.mime.MultipartEntity;

import android.os.AsyncTask;
import android.os.Build;

import com.ixrerex.netswipe.sdk.util.crypto.StringDecryptor;
import com.ixrerex.netswipe.sdk.util.log.DebugLog;
import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.OcrStatus;
import com.ixrerex.netswipe.sdk.enums.RemoteCallState;
import com.ixrerex.netswipe.sdk.ocr.LibLoader;
import com.ixrerex.netswipe.sdk.ocr.OcrVersions;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class OcrScanTask extends AsyncTask<Void, Void, Boolean> {

    final RemoteManager manager;

    OcrScanTask(RemoteManager manager) {
        this.manager = manager;
    }

    @Override
    protected Boolean doInBackground(Void... param) {
        // callState later moves to FINISHED or to PENDING_AND_POLLING, depending on the first
        // reply.
        manager.callState = RemoteCallState.INITIATE_OCR_SCAN_CALL_PENDING;

        boolean result = false;
        try {
            final String urlString = StringDecryptor.decrypt(new byte[]{}, -2501886002573854064L) + RemoteManager.serverHost + StringDecryptor.decrypt(new byte[]{}, 7121953110498230557L);

            HttpPost httppost = new HttpPost(urlString);

            MultipartEntity entity = new MultipartEntity(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);

            JSONObject mobileDeviceDetail                    = new JSONObject();
            mobileDeviceDetail.put("sdk-platform", "Android");
            mobileDeviceDetail.put("sdk-version", OcrVersions.sdkVersion);
            mobileDeviceDetail.put("manufacturer", Build.MANUFACTURER);
            mobileDeviceDetail.put("model", Build.MODEL);
            mobileDeviceDetail.put("software-version", Build.VERSION.RELEASE);
            mobileDeviceDetail.put("software-build-number", Build.DISPLAY);
            mobileDeviceDetail.put("kernel-version", System.getProperty("os.version"));
            mobileDeviceDetail.put("cpuCount", LibLoader.getCpuCount(manager.context));
            mobileDeviceDetail.put("cpuFamily", LibLoader.getCpuFamily(manager.context));
            mobileDeviceDetail.put("cpuFeatures", LibLoader.getCpuFeatures(manager.context));
            // Without a location, the coordinates are sent as the string "0" instead of as
            // numbers, so the JSON value type differs between the two cases.
            if (manager.location != null) {
                mobileDeviceDetail.put("latitude", manager.location.getLatitude());
                mobileDeviceDetail.put("longitude", manager.location.getLongitude());
            } else {
                mobileDeviceDetail.put("latitude", "0");
                mobileDeviceDetail.put("longitude", "0");
            }
            entity.addPart("mobileDeviceDetail", new org.apache.http.entity.mime.content.StringBody(mobileDeviceDetail.toString()));

            entity.addPart("merchantApiToken", new org.apache.http.entity.mime.content.StringBody(manager.merchantApiToken));
            entity.addPart("merchantApiSecret", new org.apache.http.entity.mime.content.StringBody(manager.merchantApiSecret));
            final String id = LibLoader.getID(manager.context);
            entity.addPart("digitalFingerprint", new org.apache.http.entity.mime.content.StringBody(id));

            // These values equal the ones OcrClient sets on its engine under the same keys. The
            // two lists are separate literals, so editing one does not change the other.
            JSONObject mobileOcrRequest   = new JSONObject();
            mobileOcrRequest.put("roi_left_margin", 0.0675);
            mobileOcrRequest.put("roi_right_margin", 0.0675);
            mobileOcrRequest.put("roi_top_margin", 0.138);
            mobileOcrRequest.put("roi_bottom_margin", 0.138);

            mobileOcrRequest.put("roi_horizontal_deviation", 0.06);
            mobileOcrRequest.put("roi_vertical_deviation", 0.08);

            mobileOcrRequest.put("ldp_top_line_weight_threshold", 90.0);
            mobileOcrRequest.put("ldp_bottom_line_weight_threshold", 90.0);
            mobileOcrRequest.put("ldp_left_line_weight_threshold", 54.0);
            mobileOcrRequest.put("ldp_right_line_weight_threshold", 54.0);

            mobileOcrRequest.put("lines_hard_threshold", 3.25);
            mobileOcrRequest.put("lines_soft_threshold", 3.25);
            mobileOcrRequest.put("lines_alpha", 0.85);

            mobileOcrRequest.put("corners_hard_threshold", 1.5);
            mobileOcrRequest.put("corners_soft_threshold", 1.5);
            mobileOcrRequest.put("corners_alpha", 0.2);

            mobileOcrRequest.put("frame_time_base_distance", 0.04);
            mobileOcrRequest.put("focus_score_hard_threshold", 150);

            mobileOcrRequest.put("run_logo_detection", 0);
            mobileOcrRequest.put("run_corner_detection", 0);

            mobileOcrRequest.put("ocrBuildNumber", OcrVersions.buildNumber);

            entity.addPart("mobileOcrRequest", new org.apache.http.entity.mime.content.StringBody(mobileOcrRequest.toString()));
            // imageData is read only here, so it must be set on the manager before the task
            // executes.
            entity.addPart("mobileOCRImage", new org.apache.http.entity.mime.content.ByteArrayBody(manager.imageData, "image"));

            httppost.setEntity(entity);

            HttpResponse response = manager.httpClient.execute(httppost);

            DebugLog.logDebug("RemoteManager", "INITIATE_OCR_SCAN_CALL got response");
            String responseString = EntityUtils.toString(response.getEntity());
            JSONObject jsonResponse = new JSONObject(responseString);
            String requestStatus = jsonResponse.getString("status");

            // Only this one status value leads on to reading ocrStatus; ERROR and every other
            // value become exceptions further down.
            if (requestStatus.equals("")) {
                String ocrStatus = jsonResponse.getString("ocrStatus");

                if (ocrStatus.equals("OCR_SUCCESS")) {
                    final NetswipeCardInformation cardInformation = new NetswipeCardInformation();
                    cardInformation.setCardNumber(jsonResponse.getString("cardNumber"));

                    manager.callState = RemoteCallState.INITIATE_OCR_SCAN_CALL_FINISHED;
                    // After an abort or cancel the callback is skipped, but callState is still set
                    // to FINISHED and result becomes true.
                    if (!manager.aborted && !isCancelled()) {
                        manager.callback.onCardResult(cardInformation);
                    }
                } else if (ocrStatus.equals("OCR_ERROR")) {

                    manager.callState = RemoteCallState.INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING;

                    // The requestReference from this reply identifies the request on the poll URL.
                    String requestReference = jsonResponse.getString("requestReference");

                    // we're still processing
                    final String pollUrl = StringDecryptor.decrypt(new byte[]{}, -2501886002573854064L) + RemoteManager.serverHost + StringDecryptor.decrypt(new byte[]{}, -977007590278458498L);

                    HttpPost pollPost = new HttpPost(pollUrl);

                    List<NameValuePair> pollingParams = new ArrayList<NameValuePair>();
                    pollingParams.add(new BasicNameValuePair("merchantApiToken", manager.merchantApiToken));
                    pollingParams.add(new BasicNameValuePair("merchantApiSecret", manager.merchantApiSecret));
                    pollingParams.add(new BasicNameValuePair("requestReference", requestReference));

                    // UrlEncodedFormEntity is repeatable, so the same request object and body are
                    // sent again on every poll.
                    pollPost.setEntity(new UrlEncodedFormEntity(pollingParams, HTTP.UTF_8));


                    OcrStatus lastOcrStatus = OcrStatus.PENDING;
                    // The card object is shared across polls and gets a number only on the success
                    // branch, so onProgress receives it without a number from this loop until
                    // then.
                    final NetswipeCardInformation cardInformation = new NetswipeCardInformation();
                    do {
                        long startCallMillisecond = System.currentTimeMillis();
                        HttpResponse pollResponse = manager.httpClient.execute(pollPost);
                        String pollResponseText = EntityUtils.toString(pollResponse.getEntity());
                        JSONObject pollJson = new JSONObject(pollResponseText);

                        String pollStatus = pollJson.getString("status");

                        // A TIMEOUT status ends the loop. Otherwise httpOcrRequestStatus decides,
                        // and any unrecognised value maps to UNKNOWN, which also ends the loop.
                        if (pollStatus.equals("TIMEOUT")) {
                            lastOcrStatus = OcrStatus.TIMEOUT;
                        } else {
                            String pollOcrStatus = pollJson.getString("httpOcrRequestStatus");
                            if (pollOcrStatus.equals("")) {
                                cardInformation.setCardNumber(pollJson.getString("cardNumber"));
                                lastOcrStatus = OcrStatus.OK;
                            } else if (pollOcrStatus.equals("NOT_READABLE")) {
                                lastOcrStatus = OcrStatus.NOT_READABLE;
                            } else if (pollOcrStatus.equals("PENDING")) {
                                lastOcrStatus = OcrStatus.PENDING;
                            } else {
                                lastOcrStatus = OcrStatus.UNKNOWN;
                            }
                        }

                        // After an abort or cancel, neither onProgress nor the sleep runs, and the
                        // while condition stops the loop without another request.
                        if (!manager.aborted && !isCancelled()) {
                            // getInt throws JSONException if nrOfProgressEvents is missing, which
                            // ends polling through the general handler.
                            manager.callback.onProgress(pollJson.getInt("nrOfProgressEvents"), lastOcrStatus, cardInformation);
                            if (lastOcrStatus == OcrStatus.PENDING) {
                                // Each poll cycle is padded to at least one second: a request that
                                // took 300 ms sleeps for 700 ms, and one that took 1200 ms does
                                // not sleep.
                                long millisecondsPassed = System.currentTimeMillis() - startCallMillisecond;
                                if (millisecondsPassed < 1000) {
                                    Thread.sleep(1000 - millisecondsPassed);
                                }
                            }
                        }
                    } while (lastOcrStatus == OcrStatus.PENDING && !manager.aborted && !isCancelled());
                } else {
                    throw new Exception("ocrStatus: " + ocrStatus);
                }
            } else {
                if (requestStatus.equals("ERROR")) {
                    // optString avoids a JSONException when errorText is absent; the exception
                    // message is then empty.
                    String ocrErrorText = jsonResponse.optString("errorText", "");
                    throw new Exception(ocrErrorText);
                } else {
                    throw new Exception("requestStatus: " + requestStatus);
                }
            }
            // This line is reached on every path that throws nothing, including a poll loop that
            // ended with TIMEOUT, NOT_READABLE or UNKNOWN, or that stopped because of an abort or
            // cancel.
            result = true;
        } catch (InterruptedException e) {
            // interrupted while polling: result stays false
        } catch (Exception e) {
            // An interrupt during the sleep is caught separately above and is reported to no one;
            // only other failures reach handleError.
            if (!manager.aborted && !isCancelled()) {
                manager.handleError(e);
            }
        }
        return result;
    }
}
