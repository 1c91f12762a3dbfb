package com.elnerio.android.lib.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the HTTP client and two reusable post objects. Call init before any
 * request, because baseUrl, both posts and the client are only set there.
 */
public final class ServerConnector {

    private String baseUrl;
    private String userAgent;
    private HttpPost securePost;
    private HttpPost post;
    private HttpClient httpClient;
    private static ServerConnector instance;
    private String packageName;
    /** Takes the place of the server address settings when set (tests point it at their stand-in). */
    public static String serverUrl;

    private ServerConnector() { }

    /**
     * Returns null on any failure (bad URL, network error, undecodable data). The cause is logged,
     * never thrown. The stream is closed before the connection is disconnected.
     */
    public static Bitmap downloadBitmap(String url) {
        InputStream in = null;
        HttpURLConnection connection = null;
        Bitmap temp = null;
        try {
            URL serverUrl = new URL(url);
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setDoInput(true);

            connection.connect();
            in = connection.getInputStream();
            temp = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(CheckoutActivity.TAG ,"Error to get image. " + e.getMessage());
        } finally {
            // Errors from close are ignored so a decoded bitmap is still returned.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return temp;
    }

    /**
     * Return the only instance of server connector
     *
     * @return the instance of server connector
     */
    public static ServerConnector getInstance() {
        if (instance == null) {
            instance = new ServerConnector();
        }
        return instance;
    }

    /**
     * Post a request to the server.
     *
     * Method support both post, and secure tokenization post
     *
     * @param postRequest
     * the component request.
     * @return the http response, or null if the request could not be encoded.
     */
    private JSONObject executePost(List<NameValuePair> postRequest, HttpPost post) {
        // Catches every Throwable and rethrows it through sneakyThrow, so ApiException reaches
        // callers without a throws clause.
        try {
            String responseText = null;
            Log.d(CheckoutActivity.TAG, "Post to Acme server...");
            JSONObject jsonResponse = null;
            try {
                // Request a JSON response from the server.
                post.setHeader("ZooZResponseType", "JSon");
                // These headers stay on the shared post object between calls. Each call overwrites
                // them.
                post.setHeader("User-Agent", userAgent);

                // If UTF-8 encoding is refused, the exception is swallowed below and jsonResponse
                // stays null, so null is returned.
                UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(postRequest, "UTF-8");
                post.setEntity(httpEntity);
                HttpResponse response = httpClient.execute(post);

                responseText = EntityUtils.toString(response.getEntity());
                jsonResponse = new JSONObject(responseText);

                // Parse Response here
                if ((Integer) jsonResponse.get("ResponseStatus") != 0) {
                    String errorField = null;
                    if ((Integer) jsonResponse.get("ResponseStatus") != 0) {
                        errorField = (String) ((JSONObject) jsonResponse
                                .get("ResponseObject")).get("errorMessage");
                    }
                    throw new ApiException(errorField);
                }
            } catch (UnsupportedEncodingException e) {
            } catch (JSONException e) {
                // Malformed JSON or a missing field maps to the general error text.
                throw new ApiException(ResourceHelper.getString(R.string.server_general_error));
            } catch (ParseException e) {
                Log.e(CheckoutActivity.TAG, ResourceHelper.getString(R.string.server_api_error), e);
                throw new ApiException(ResourceHelper.getString(R.string.server_api_error) + e.getMessage());
            } catch (IOException e) {
                Log.e(CheckoutActivity.TAG, ResourceHelper.getString(R.string.server_api_error), e);
                // The caller only gets the network error text. The full exception goes to the log.
                throw new ApiException(ResourceHelper.getString(R.string.server_network_error));
            }
            return jsonResponse;
        } catch (Throwable thrown) {
            // ApiException is passed on to the caller without being declared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Get image from server.
     *
     * @param path
     * the server image URL path
     * @param defaultIcon
     * the resource id of the icon that will be used by default if
     * no image is returned from server.
     * @return image from server
     */
    public Bitmap getImage(String path, int defaultIcon) {
        // path is appended as-is, so it must carry its own leading slash.
        Bitmap bitmap = downloadBitmap(baseUrl + "/mobile/ImageServlet" + path);

        if (bitmap == null) {
            Log.w(CheckoutActivity.TAG, "Cannot get image from server use default icon.");
            bitmap = ResourceHelper.getBitmap(defaultIcon);
        }
        return bitmap;
    }

    /**
     * Post not secure request.
     *
     * @param postRequests
     * the component request.
     * @return the http response, or null if the request could not be encoded.
     */
    public JSONObject postRequest(List<NameValuePair> postRequests) {
        // The plain post sends the package name and the session APP_KEY, but no device ID header.
        post.setHeader("ZooZUniqueID", packageName);
        post.setHeader("ZooZAppKey", CheckoutSession.getInstance().getString("APP_KEY"));

        return executePost(postRequests, post);
    }

    /**
     * Post secure/tokenization request.
     *
     * @param postRequests
     * the component request.
     * @param appKey
     * the application unique key
     * @param deviceId
     * the device ID provided from the server.
     * @return the http response, or null if the request could not be encoded.
     */
    public JSONObject postSecureRequest(List<NameValuePair> postRequests, String appKey,
                    String deviceId) {
        // The secure post also carries the device ID, and uses the app key the caller passes
        // rather than the session one.
        securePost.setHeader("ZooZUDID", deviceId);
        securePost.setHeader("ZooZUniqueID", packageName);
        securePost.setHeader("ZooZAppKey", appKey);

        return executePost(postRequests, securePost);
    }

    /**
     * Initialize server connector held data and objects. This method must be called before any
     * other call to server connector.
     */
    public void init(Activity context) {
        baseUrl = ResourceHelper.getString(R.string.checkout_server_url);
        // The sandbox flag is read only here, so a later change takes effect only after init runs
        // again.
        if (CheckoutSession.getInstance().getBoolean("IS_SANDBOX")) {
            baseUrl = ResourceHelper.getString(R.string.checkout_sandbox_url);
        }
        if (serverUrl != null) {
            baseUrl = serverUrl;
        }
        // The package name is reused in the User-Agent and in the ZooZUniqueID header.
        packageName = context.getPackageName();

        Log.d(CheckoutActivity.TAG, "Host: " + baseUrl);

        // Set the user agent
        this.userAgent = "AcmeSDK/1.4.3.1/"
                + packageName + " (" + android.os.Build.MODEL + "; Android/"
                + android.os.Build.VERSION.SDK_INT + ")";

        securePost = new HttpPost(baseUrl + "/mobile/LibrarySecuredServlet");
        post = new HttpPost(baseUrl + "/mobile/LibraryServlet");

        HttpParams httpParameters = new BasicHttpParams();

        // Values are milliseconds: 40 s to connect, 60 s waiting for data.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 40000);
        HttpConnectionParams.setSoTimeout(httpParameters, 60000);

        httpClient = new DefaultHttpClient(httpParameters);
    }

    /**
     * Return the server address.
     *
     * @return the server address.
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    public String getWhatsZoozUrl() {
        return baseUrl + "/mobile/whatsacme.html";
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
