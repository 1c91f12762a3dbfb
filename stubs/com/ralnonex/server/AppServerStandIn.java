package com.ralnonex.server;

import com.bellelin.server.ClutchServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (accounts, tokens, contacts, invitations, call uploads, share
 * policy, tips and the IP lookup), which can't be had: on this machine's loopback it serves every
 * "/name.php" the app asks, keeping users and their data in memory. Authorized requests carry
 * "Authorization: Basic token:T"; an unknown token gets 403 with token "invalid", an expired one
 * 403 with a fresh token. Gzip bodies (JSONEntity) are read.
 */
public class AppServerStandIn {
  public static class User {
    public String id, email, password, name, gender, photoUrl;
    public final List<String> addresses = new ArrayList<String>();
    public boolean subscribed = true;
  }

  private final HttpServer server;
  public final Map<String, User> users = new LinkedHashMap<String, User>();
  /** Invitations as {from user id, invited address, type}; relations as {user id, user id, type}. */
  public final List<String[]> invitations = new ArrayList<String[]>(), relations = new ArrayList<String[]>();
  public final List<JSONObject> endCalls = new ArrayList<JSONObject>(), inCalls = new ArrayList<JSONObject>();
  public final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
  public final Map<String, String> c2dmIds = new HashMap<String, String>();
  public final Map<String, List<String>> tips = new HashMap<String, List<String>>();
  private final Map<String, String> tokenUser = new HashMap<String, String>();
  private final Map<String, Long> tokenTime = new HashMap<String, Long>();
  public long tokenLifetime = 7 * 24 * 3600 * 1000L;
  public String sharePolicy = "Share_Invite_Feedback";
  public double redThreshold = 0.5;

  private static class Forbidden extends Exception {
    final String token;
    Forbidden(String token) { this.token = token; }
  }

  public AppServerStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().replaceAll("^/|\\.php$", "");
    Map<String, String> query = new HashMap<String, String>();
    String rawQuery = exchange.getRequestURI().getRawQuery();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
    }
    String text = read(exchange.getRequestBody()).trim();
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    int code;
    String body;
    synchronized (this) {
      try {
        JSONObject in = text.startsWith("{") && !name.equals("incall") ? new JSONObject(text) : new JSONObject();
        JSONObject data = new JSONObject();
        code = answer(name, in, text, query, auth, exchange.getRemoteAddress().getAddress().getHostAddress(), data);
        boolean bare = name.equals("getSharePolicy") || name.equals("ip2c");
        body = (bare ? data : new JSONObject().put("data", data)).toString();
      } catch (Forbidden f) {
        code = 403;
        body = "{\"data\":{\"token\":" + JSONObject.quote(f.token) + "}}";
      } catch (JSONException e) {
        code = 400;
        body = "{\"data\":{\"resval\":\"bad request\"}}";
      }
    }
    ClutchServer.reply(exchange, code, body);
  }

  /** Fills data for the script name and gives the status code. */
  private int answer(String name, JSONObject in, String text, Map<String, String> query, String auth,
      String remote, JSONObject data) throws JSONException, Forbidden {
    User me;
    switch (name) {
      case "newuser":
        devices.put(in.optString("imei"), in);
        return newUser(in, data);
      case "checkuser":
        data.put("resval", taken(in.optString("email"), in.optString("email"), true));
        return 200;
      case "login":
        devices.put(in.optString("imei"), in);
        me = users.get(in.optString("user_id"));
        if (me == null || me.password.isEmpty() || !me.password.equals(in.optString("password"))) {
          data.put("resval", "invalid");
          return 200;
        }
        data.put("resval", me.name).put("token", newToken(me.id)).put("gender", me.gender);
        return 200;
      case "forgotpassword":
        me = find(in.optString("user_id"));
        data.put("resval", me != null && !me.password.isEmpty() ? "ok" : "invalid");
        return 200;
      case "newdevice":
      case "skip":
        devices.put(in.optString("imei"), in);
        data.put("resval", "ok");
        return 200;
      case "logout":
        authorize(auth);
        tokenUser.remove(token(auth));
        data.put("resval", "ok");
        return 200;
      case "endcall":
        endCalls.add(in);
        data.put("resval", "ok");
        return 200;
      case "incall":
        for (String line : text.split("\n")) inCalls.add(new JSONObject(line));
        data.put("resval", "ok");
        return 200;
      case "tips":
        List<String> all = tips.containsKey(query.get("language")) ? tips.get(query.get("language")) : new ArrayList<String>();
        int num = query.containsKey("num") ? Integer.parseInt(query.get("num")) : all.size();
        data.put("tips", new JSONArray(all.subList(0, Math.min(num, all.size()))));
        return 200;
      case "c2dm_reg":
        c2dmIds.put(in.getString("user_id"), in.getString("reg_id"));
        data.put("resval", "ok");
        return 200;
      case "updatename":
        authorize(auth).name = in.getString("name");
        data.put("resval", "ok");
        return 200;
      case "updategender":
        authorize(auth).gender = in.getString("gender");
        data.put("resval", "ok");
        return 200;
      case "resubscribe":
        authorize(auth).subscribed = in.getString("status").equals("active");
        data.put("resval", "ok");
        return 200;
      case "info":
        return info(in, data);
      case "contacts":
        return contacts(authorize(auth), data);
      case "contactlist":
        me = authorize(auth);
        JSONArray found = new JSONArray();
        JSONArray asked = in.getJSONArray("contacts");
        for (int i = 0; i < asked.length(); i++) {
          User other = find(asked.getString(i));
          if (other != null && other != me) found.put(asked.getString(i));
        }
        data.put("tkn_contacts", found);
        return 200;
      case "invite":
        me = authorize(auth);
        JSONArray to = in.getJSONArray("contacts");
        for (int i = 0; i < to.length(); i++) {
          invitations.remove(invitation(me.id, to.getString(i), null));
          invitations.add(new String[] {me.id, to.getString(i), in.getString("type")});
        }
        data.put("resval", "ok");
        return 200;
      case "accept":
      case "ignore":
        me = authorize(auth);
        String[] invitation = invitation(in.getString("friend"), null, me);
        if (invitation == null) {
          data.put("resval", "invalid");
          return 404;
        }
        invitations.remove(invitation);
        if (name.equals("accept")) {
          User friend = users.get(invitation[0]);
          relations.add(new String[] {friend.id, me.id, invitation[2]});
          long[] sums = sums(friend.id, null);
          data.put("name", friend.name).put("total_talk_time", sums[0] / 60).put("total_red_time", sums[1] / 60);
        }
        data.put("resval", "ok");
        return 200;
      case "getSharePolicy":
        data.put("share_policy", users.containsKey(query.get("user_id")) ? sharePolicy : "Share_Disabled");
        return 200;
      case "ip2c":
        data.put("ip", remote);
        return 200;
      default:
        data.put("resval", "no such script");
        return 404;
    }
  }

  private int newUser(JSONObject in, JSONObject data) throws JSONException {
    String id = in.getString("user_id"), email = in.optString("email"), password = in.optString("password");
    User user = users.get(id);
    String taken = taken(id, email, !password.isEmpty());
    // A Facebook login (no password) of a known Facebook user signs in again.
    if (!taken.equals("ok") && !(user != null && password.isEmpty() && user.password.isEmpty())) {
      data.put("resval", taken);
      return 200;
    }
    if (user == null) users.put(id, user = new User());
    user.id = id;
    user.email = email;
    user.password = password;
    user.name = in.optString("name");
    user.gender = in.optString("gender");
    user.photoUrl = in.optString("photoUrl");
    user.addresses.clear();
    user.addresses.add(email);
    JSONArray secondary = in.optJSONArray("sec_emails");
    for (int i = 0; secondary != null && i < secondary.length(); i++) user.addresses.add(secondary.getString(i));
    data.put("resval", "ok").put("token", newToken(id));
    return 200;
  }

  /** "exists" when the id or email has an account, "caught" when a Facebook account holds the email. */
  private String taken(String id, String email, boolean withPassword) {
    if (users.containsKey(id)) return "exists";
    for (User user : users.values()) {
      if (!email.isEmpty() && user.email.equalsIgnoreCase(email)) return user.password.isEmpty() && withPassword ? "caught" : "exists";
    }
    return "ok";
  }

  /** Share of red time in the talk time of the past week's calls on this operator network. */
  private int info(JSONObject in, JSONObject data) throws JSONException {
    long[] sums = sums(null, in.getInt("mcc") + "/" + in.getInt("mnc"));
    data.put("weekly_red_time", sums[0] == 0 ? 0 : sums[1] / (double) sums[0]);
    data.put("red_threshold", redThreshold);
    return 200;
  }

  private int contacts(User me, JSONObject data) throws JSONException {
    JSONArray contacts = new JSONArray(), pending = new JSONArray(), invited = new JSONArray();
    Map<String, long[]> groups = new HashMap<String, long[]>();
    groups.put("family", new long[4]);
    groups.put("friends", new long[4]);
    for (String[] relation : relations) {
      if (!relation[0].equals(me.id) && !relation[1].equals(me.id)) continue;
      User other = users.get(relation[0].equals(me.id) ? relation[1] : relation[0]);
      long[] sums = sums(other.id, null);
      contacts.put(new JSONObject().put("user_id", other.id).put("name", other.name).put("type", relation[2])
          .put("photoUrl", other.photoUrl).put("total_talk_time", sums[0] / 60).put("total_red_time", sums[1] / 60));
      long[] group = groups.get(relation[2].equals("family") ? "family" : "friends");
      group[0]++;
      group[1] += sums[0] / 60;
      group[2] += sums[1] / 60;
      group[3] += sums[2] / 60;
    }
    for (String[] invitation : invitations) {
      if (invitation[0].equals(me.id)) {
        User other = find(invitation[1]);
        pending.put(new JSONObject().put("user_id", invitation[1]).put("type", invitation[2])
            .put("name", other == null ? invitation[1] : other.name).put("photoUrl", other == null ? "" : other.photoUrl));
      } else if (find(invitation[1]) == me) {
        invited.put(new JSONObject().put("user_id", invitation[0]).put("name", users.get(invitation[0]).name)
            .put("type", invitation[2]));
      }
    }
    JSONObject general = new JSONObject();
    for (String type : groups.keySet()) {
      long[] group = groups.get(type);
      long count = Math.max(1, group[0]);
      general.put(type, new JSONObject().put("avg_talk_time", group[1] / count)
          .put("avg_red_time", group[2] / count).put("total_talk_time", group[1]).put("total_saving_time", group[3]));
    }
    data.put("contacts", contacts).put("pending", pending).put("invitations", invited)
        .put("general", new JSONArray().put(general));
    return 200;
  }

  /**
   * Sums talk, red and off the earpiece (headset, speaker, Bluetooth) seconds of the uploaded calls
   * of a user id or an "mcc/mnc" network in the past 7 days. Replies give them in whole minutes.
   */
  private long[] sums(String userId, String network) {
    long since = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
    long[] sums = new long[3];
    for (JSONObject call : endCalls) {
      if (userId != null && !userId.equals(call.optString("user_id"))) continue;
      if (network != null && !network.equals(call.optInt("mcc") + "/" + call.optInt("mnc"))) continue;
      if (call.optLong("time") < since) continue;
      sums[0] += call.optLong("talk_time");
      sums[1] += call.optLong("red_time");
      sums[2] += call.optLong("headset_time") + call.optLong("speaker_time") + call.optLong("bluetooth_time");
    }
    return sums;
  }

  /** The user with this id, email or secondary email. */
  private User find(String address) {
    if (users.containsKey(address)) return users.get(address);
    for (User user : users.values()) {
      for (String own : user.addresses) if (own.equalsIgnoreCase(address)) return user;
    }
    return null;
  }

  /** The invitation from a user id to an address, or to any address of a user. */
  private String[] invitation(String from, String address, User to) {
    for (String[] invitation : invitations) {
      if (invitation[0].equals(from) && (to == null ? invitation[1].equals(address) : find(invitation[1]) == to)) return invitation;
    }
    return null;
  }

  private String newToken(String userId) {
    String token = UUID.randomUUID().toString();
    tokenUser.put(token, userId);
    tokenTime.put(token, System.currentTimeMillis());
    return token;
  }

  private static String token(String auth) {
    return auth != null && auth.startsWith("Basic token:") ? auth.substring("Basic token:".length()) : "";
  }

  private User authorize(String auth) throws Forbidden {
    String token = token(auth), userId = tokenUser.get(token);
    if (userId == null || !users.containsKey(userId)) throw new Forbidden("invalid");
    if (System.currentTimeMillis() - tokenTime.get(token) > tokenLifetime) {
      tokenUser.remove(token);
      throw new Forbidden(newToken(userId));
    }
    return users.get(userId);
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
    byte[] bytes = body.toByteArray();
    if (bytes.length > 1 && bytes[0] == (byte) 0x1f && bytes[1] == (byte) 0x8b) {
      return read(new GZIPInputStream(new ByteArrayInputStream(bytes)));
    }
    return new String(bytes, "UTF-8");
  }
}
