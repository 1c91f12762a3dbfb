package com.elnerio.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the checkout's payment server, a billing service that can't be had. On this
 * machine's loopback it speaks the checkout's protocol: form posts with the command in "cmd" to
 * /mobile/LibraryServlet (plain) and /mobile/LibrarySecuredServlet (the app key AES-encrypted with
 * the device's key, the device id in ZooZUDID), answering JSON with ResponseStatus (0 or 1) and
 * ResponseObject. It registers devices (giving each a symmetric key), answers init, keeps each
 * device's saved payment methods and pattern (PIN), and answers every payment unpaid (declined)
 * unless paid is set. It also serves the pages a payment opens in the checkout's WebView (the Qiwi
 * bill, the Dwolla checkout and the invoice terms: each returns to the checkout's success address
 * when paid is set, else to the failure or not-captured answer) and the logos of /mobile/ImageServlet.
 */
public class PaymentServer {
  private final HttpServer server;
  private final Map<String, Device> devices = new HashMap<String, Device>();
  private final SecureRandom random = new SecureRandom();
  private int lastId;
  /** Payments are declined unless this is set. */
  public volatile boolean paid;

  private static class Device {
    String key;
    String appKey;
    String pin;
    final List<JSONObject> fundSources = new ArrayList<JSONObject>();
  }

  public PaymentServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/mobile/LibraryServlet", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange, false);
      }
    });
    server.createContext("/mobile/LibrarySecuredServlet", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange, true);
      }
    });
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        page(exchange);
      }
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws IOException {
    System.out.println(new PaymentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8767).url());
  }

  private synchronized void answer(HttpExchange exchange, boolean secure) throws IOException {
    JSONObject response = new JSONObject();
    try {
      Map<String, String> form = parse(read(exchange.getRequestBody()));
      String appKey = exchange.getRequestHeaders().getFirst("ZooZAppKey");
      Device device = null;
      if (secure) {
        device = devices.get(exchange.getRequestHeaders().getFirst("ZooZUDID"));
        if (device == null || !device.appKey.equals(decrypt(appKey, device.key))) {
          throw new Exception("Unknown device.");
        }
      } else if (appKey == null || appKey.isEmpty()) {
        throw new Exception("Missing app key.");
      }
      response.put("ResponseObject", command(form.get("cmd"), form, device, appKey));
      response.put("ResponseStatus", 0);
    } catch (Exception e) {
      Map<String, Object> error = new HashMap<String, Object>();
      error.put("ResponseStatus", 1);
      error.put("ResponseObject", Collections.singletonMap("errorMessage", e.getMessage()));
      response = new JSONObject(error);
    }
    byte[] body = response.toString().getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private JSONObject command(String cmd, Map<String, String> form, Device device, String appKey) throws Exception {
    JSONObject result = new JSONObject();
    if ("registerDevice".equals(cmd)) {
      byte[] key = new byte[16];
      random.nextBytes(key);
      Device added = new Device();
      added.key = Base64.getEncoder().encodeToString(key);
      added.appKey = appKey;
      devices.put(form.get("udid"), added);
      return result.put("symmetricKey", added.key);
    } else if (device == null) {
      throw new Exception("Please register the device first.");
    } else if ("init".equals(cmd)) {
      result.put("isPinCodeRequired", device.pin != null);
      result.put("pointOfSales", new JSONObject().put("processor", "").put("operatorLogoTimeStamp", 1)
          .put("supportedCardTypes", new JSONArray().put("VISA").put("MasterCard").put("AmericanExpress").put("Diners").put("Discover"))
          .put("fundSourceTypes", new JSONArray().put("CreditCard").put("PayPal").put("Klarna").put("Qiwi").put("Dwolla").put("CarrierBilling")));
      result.put("account", new JSONObject().put("merchantId", appKey).put("languageCode", "EN"));
      result.put("userDetails", new JSONObject());
      result.put("systemVariables", new JSONObject().put("sessionId", UUID.randomUUID().toString()).put("IXREREX", true)
          .put("IS_PAYPAL_ACCEPTED", true).put("MOBILE_OPERATOR_PHONE_NUMBER", "7" + Math.abs(String.valueOf(form.get("operatorName")).hashCode() % 10000)));
      if (!device.fundSources.isEmpty()) {
        result.put("fundSources", new JSONArray(device.fundSources));
      }
      return result;
    } else if ("deleteFundSource".equals(cmd)) {
      device.fundSources.remove(fundSource(device, form));
      return result;
    } else if ("rememberUser".equals(cmd)) {
      if (!Boolean.parseBoolean(form.get("remember"))) {
        device.fundSources.clear();
        device.pin = null;
      }
      return result;
    } else if ("setPin".equals(cmd)) {
      device.pin = form.get("pin");
      return result;
    } else if ("checkPin".equals(cmd)) {
      if (device.pin == null || !device.pin.equals(form.get("pin"))) {
        throw new Exception("Wrong pattern.");
      }
      return result;
    } else if ("initPayPal".equals(cmd)) {
      // the user's PayPal account, linked to the device (PayPal itself is not reached)
      JSONObject account = new JSONObject().put("id", ++lastId).put("fundSourceType", "PayPal")
          .put("email", form.get("email")).put("accountName", form.get("email"));
      device.fundSources.add(account);
      return account;
    } else if ("devicePayment".equals(cmd) || "unregisteredDevicePayment".equals(cmd)) {
      // Qiwi and Dwolla are paid on their page: the answer is the bill to open there
      int transaction = ++lastId;
      return result.put("transactionId", "T" + transaction).put("displayId", String.valueOf(100000 + transaction))
          .put("status", "Pending").put("url", url() + "/qiwi/external?order=T" + transaction).put("checkoutId", "T" + transaction);
    } else if (cmd == null || !(cmd.endsWith("Payment") || cmd.startsWith("authorize"))) {
      throw new Exception("Unknown command " + cmd + ".");
    }
    JSONObject source = form.containsKey("fundSourceId") ? fundSource(device, form) : null;
    if (!paid) {
      throw new Exception("The payment was declined.");
    }
    if (source == null && form.containsKey("cardNumber")) {
      String number = form.get("cardNumber");
      source = new JSONObject().put("id", ++lastId).put("fundSourceType", "CreditCard")
          .put("cardType", form.get("cardType")).put("lastDigits", number.substring(number.length() - 4));
      device.fundSources.add(source);
    }
    int transaction = ++lastId;
    return result.put("transactionId", "T" + transaction).put("displayId", String.valueOf(100000 + transaction))
        .put("status", "Succeed");
  }

  /** The web pages and images: each page's link goes where a paid (or unpaid) payment returns. */
  private void page(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    byte[] body;
    String type = "text/html; charset=UTF-8";
    if (path.startsWith("/mobile/ImageServlet/")) {
      BufferedImage image = new BufferedImage(41, 17, BufferedImage.TYPE_INT_RGB);
      Graphics graphics = image.getGraphics();
      graphics.setColor(new Color(path.hashCode() | 0x404040));
      graphics.fillRect(0, 0, 41, 17);
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      body = png.toByteArray();
      type = "image/png";
    } else {
      String link = path.startsWith("/qiwi/") ? "http://success.checkout.example?status=" + (paid ? "captured" : "rejected") + "&merchant_" + query
          : path.startsWith("/payment/checkout/") ? (paid ? "http://success.checkout.example?" : "http://failure.checkout.example?") + path
          : path.startsWith("/villkor") ? null : "";
      if ("".equals(link)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      body = ("<html><body><h1>" + path + "</h1>" + (link == null ? "<p>Terms of the invoice payment.</p>"
          : "<p><a id=\"pay\" href=\"" + link + "\">Pay</a></p>") + "</body></html>").getBytes("UTF-8");
    }
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static JSONObject fundSource(Device device, Map<String, String> form) throws Exception {
    for (JSONObject source : device.fundSources) {
      if (String.valueOf(source.getLong("id")).equals(form.get("fundSourceId"))) {
        return source;
      }
    }
    throw new Exception("Unknown payment method.");
  }

  private static String decrypt(String text, String key) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
    return new String(cipher.doFinal(Base64.getDecoder().decode(text)), "UTF-8").replaceAll("\u0000+$", "");
  }

  private static Map<String, String> parse(String body) throws IOException {
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (pair.length() > 0) {
        form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) {
      body.write(buffer, 0, n);
    }
    return body.toString("UTF-8");
  }
}
