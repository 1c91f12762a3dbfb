package com.bellelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A/B tests. setup fetches the test definitions ({"tests": {name: [weight A, weight B, ...]}}) from
 * the server, off the UI thread. test runs the variant chosen for this device, which is drawn once by
 * the weights and kept in preferences across runs. goalReached reports a goal to the server.
 */
public class ClutchAB {
  private static final String TAG = "ClutchAB";
  private static final String PREFS = "clutchab";
  private static final String[] VARIANTS = {"A", "B", "C"};

  public enum SetupResult {
    SUCESS, FAILURE
  }

  public interface SetupResultListener {
    void onSetupResult(SetupResult setupResult);
  }

  private static Context context;
  private static String appKey;
  private static String serverUrl;
  private static final ExecutorService sender = Executors.newSingleThreadExecutor();
  private static final Random random = new Random();

  public static void setup(Context appContext, String key, String url, final SetupResultListener listener) {
    context = appContext.getApplicationContext();
    appKey = key;
    serverUrl = url;
    sender.execute(new Runnable() {
      public void run() {
        SetupResult result;
        try {
          String body = request("GET", serverUrl + "/tests?key=" + URLEncoder.encode(appKey, "UTF-8")
              + "&udid=" + URLEncoder.encode(deviceId(), "UTF-8"), null);
          prefs().edit().putString("tests", new JSONObject(body).getJSONObject("tests").toString()).commit();
          result = SetupResult.SUCESS;
        } catch (Exception e) {
          Log.d(TAG, "setup failed: " + e);
          result = SetupResult.FAILURE;
        }
        if (listener != null) listener.onSetupResult(result);
      }
    });
  }

  /** Runs the variant of this device synchronously; an unknown test runs none. */
  public static void test(String name, ClutchABTest test) {
    String variant = variant(name);
    if ("A".equals(variant)) test.A();
    else if ("B".equals(variant)) test.B();
    else if ("C".equals(variant)) test.C();
  }

  public static void goalReached(final String name) {
    if (context == null) return;
    final String variant = variant(name), key = appKey, url = serverUrl;
    sender.execute(new Runnable() {
      public void run() {
        try {
          Map<String, Object> goal = new HashMap<String, Object>();
          goal.put("key", key);
          goal.put("udid", deviceId());
          goal.put("test", name);
          goal.put("variant", variant);
          request("POST", url + "/goal", ClutchUtils.jsonEncode(goal));
        } catch (Exception e) {
          Log.d(TAG, "goal not sent: " + e);
        }
      }
    });
  }

  static synchronized String variant(String name) {
    if (context == null) return null;
    SharedPreferences prefs = prefs();
    String chosen = prefs.getString("variant_" + name, null);
    if (chosen != null) return chosen;
    try {
      JSONArray weights = new JSONObject(prefs.getString("tests", "{}")).optJSONArray(name);
      if (weights == null || weights.length() == 0) return null;
      double total = 0;
      int count = Math.min(weights.length(), VARIANTS.length);
      for (int i = 0; i < count; i++) total += weights.getDouble(i);
      double pick = random.nextDouble() * total;
      int i = 0;
      while (i < count - 1 && (pick -= weights.getDouble(i)) >= 0) i++;
      chosen = VARIANTS[i];
      prefs.edit().putString("variant_" + name, chosen).commit();
      return chosen;
    } catch (Exception e) {
      return null;
    }
  }

  private static SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static String deviceId() {
    SharedPreferences prefs = prefs();
    String id = prefs.getString("udid", null);
    if (id == null) {
      id = ClutchUtils.getUUID();
      prefs.edit().putString("udid", id).commit();
    }
    return id;
  }

  private static String request(String method, String url, String json) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestMethod(method);
    if (json != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      OutputStream out = connection.getOutputStream();
      out.write(json.getBytes("UTF-8"));
      out.close();
    }
    try {
      if (connection.getResponseCode() != 200)
        throw new Exception("HTTP " + connection.getResponseCode());
      InputStream in = connection.getInputStream();
      try {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
        return body.toString("UTF-8");
      } finally {
        in.close();
      }
    } finally {
      connection.disconnect();
    }
  }
}
