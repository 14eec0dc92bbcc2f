// Stand-in for the owner's device API, which can't be had here: the three calls that the app makes
// (POST /rest/v1/rpc/device_set_on, device_set_code_geo, device_delivered with header apikey), on
// this machine only, with each code's on/off state, last position and the delivered message ids in
// memory. Start: java stubs/DeviceApi.java PORT APIKEY TOKEN CODE[,CODE...]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceApi {
  private static final Pattern FIELD = Pattern.compile("\"(\\w+)\":(?:\"([^\"]*)\"|([^,}]+))");
  public final Map<String, Boolean> on = new ConcurrentHashMap<>();
  public final Map<String, double[]> geo = new ConcurrentHashMap<>();
  public final Set<Long> delivered = ConcurrentHashMap.newKeySet();
  private final String key, token;
  private final List<String> codes;
  private final HttpServer http;

  public DeviceApi(int port, String key, String token, String... codes) throws IOException {
    this.key = key; this.token = token; this.codes = Arrays.asList(codes);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/rest/v1/rpc/", this::handle);
    http.start();
  }
  public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }
  public void stop() { http.stop(0); }

  private void handle(HttpExchange x) throws IOException {
    String fn = x.getRequestURI().getPath().substring("/rest/v1/rpc/".length());
    Map<String, String> b = new HashMap<>();
    Matcher m = FIELD.matcher(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    while (m.find()) b.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
    String code = b.get("p_code"), resp = "{\"ok\":true}";
    int status = 200;
    if (!key.equals(x.getRequestHeaders().getFirst("apikey"))) { status = 401; resp = "{\"message\":\"Invalid API key\"}"; }
    else if (!token.equals(b.get("p_token"))) { status = 403; resp = "{\"ok\":false,\"error\":\"token\"}"; }
    else if (fn.equals("device_delivered")) delivered.add(Long.parseLong(b.get("p_msg")));
    else if (!fn.equals("device_set_on") && !fn.equals("device_set_code_geo")) { status = 404; resp = "{\"message\":\"no such function\"}"; }
    else if (!codes.contains(code)) resp = "{\"ok\":false,\"error\":\"code\"}";
    else if (fn.equals("device_set_on")) {
      on.put(code, Boolean.parseBoolean(b.get("p_on")));
      resp = "{\"ok\":true,\"code\":\"" + code + "\",\"on\":" + on.get(code) + "}";
    } else geo.put(code, new double[]{Double.parseDouble(b.get("p_lat")), Double.parseDouble(b.get("p_lng")), Double.parseDouble(b.get("p_acc"))});
    System.out.println(fn + " " + b + " -> " + status + " " + resp);
    byte[] out = resp.getBytes(StandardCharsets.UTF_8);
    x.getResponseHeaders().set("Content-Type", "application/json");
    x.sendResponseHeaders(status, out.length);
    x.getResponseBody().write(out);
    x.close();
  }

  public static void main(String[] a) throws IOException {
    DeviceApi api = new DeviceApi(Integer.parseInt(a[0]), a[1], a[2], a[3].split(","));
    System.out.println("device API stand-in on " + api.url());
  }
}
