package com.bellelin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the A/B test server, which can't be had: on this machine's loopback it serves the test
 * definitions of a data file (GET /ab/tests) and records the goals that apps report (POST /ab/goal).
 */
public class ClutchServer {
  private final HttpServer server;
  private final String definitionsFile;
  public final List<JSONObject> goals = Collections.synchronizedList(new ArrayList<JSONObject>());

  public ClutchServer(int port, String definitionsFile) throws IOException {
    this.definitionsFile = definitionsFile;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/ab/tests", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        reply(exchange, 200, new String(Files.readAllBytes(Paths.get(ClutchServer.this.definitionsFile)), "UTF-8"));
      }
    });
    server.createContext("/ab/goal", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        try {
          goals.add(new JSONObject(read(exchange.getRequestBody())));
          reply(exchange, 200, "{\"status\":\"ok\"}");
        } catch (Exception e) {
          reply(exchange, 400, "{\"status\":\"bad goal\"}");
        }
      }
    });
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/ab";
  }

  public void stop() {
    server.stop(0);
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
    return body.toString("UTF-8");
  }

  public static void reply(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
