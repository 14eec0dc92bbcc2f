/*
 * Holds the car automation's shared helpers: a JSON config kept in private preferences, a lookup
 * of the codes tied to a Bluetooth address, a location read, safe-place matching, three blocking
 * POST calls to REST RPC endpoints, and a notification. Each config read goes through cfg, which
 * parses the stored string again, so nothing is cached and a saveCfg is seen by the next call. The
 * Bluetooth receiver chains them: codesFor picks the codes, location feeds setGeo and safePlace,
 * and setOn and notify report changes. The network methods block, so callers run them on a worker
 * thread.
 */
package com.dorsavio.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Automatización coche+código: ubicación + Bluetooth del coche. La configuración
 *  (url, key, token, códigos y lugares seguros) vive en prefs privadas. */
public class Auto {
  static final String PREFS = "scanauto";

  static JSONObject cfg(android.content.Context c) {
    try {
      SharedPreferences sp = c.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
      // A missing or unparsable "cfg" string gives an empty object, so callers see absent keys
      // rather than an exception.
      return new JSONObject(sp.getString("cfg", "{}"));
    } catch (Exception e) { return new JSONObject(); }
  }
  static void saveCfg(android.content.Context c, String json) {
    c.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit().putString("cfg", json).apply();
  }
  // Códigos automáticos asociados a un BT concreto.
  static java.util.List<JSONObject> codesFor(android.content.Context c, String bt, boolean onlyDrive) {
    java.util.List<JSONObject> out = new java.util.ArrayList<>();
    JSONArray arr = cfg(c).optJSONArray("codes");
    // With no "codes" array or a null address the result is an empty list, which the receiver
    // treats as "ignore this device".
    if (arr == null || bt == null) return out;
    for (int i = 0; i < arr.length(); i++) {
      JSONObject o = arr.optJSONObject(i);
      // The address match ignores case, and an entry without "bt" reads as an empty string, so it
      // never matches.
      if (o == null || !bt.equalsIgnoreCase(o.optString("bt"))) continue;
      if (onlyDrive && !o.optBoolean("drive")) continue;
      out.add(o);
    }
    return out;
  }

  static boolean hasLoc(android.content.Context c) {
    return c.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
             == android.content.pm.PackageManager.PERMISSION_GRANTED
      || c.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
             == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  // Posición más fresca posible; si no llega a tiempo, la última conocida más reciente.
  static android.location.Location location(android.content.Context c, long timeoutMs) {
    // Without fine or coarse permission no provider is queried, and callers get null, which setGeo
    // and safePlace both treat as "no position".
    if (!hasLoc(c)) return null;
    LocationManager lm = (LocationManager) c.getSystemService(android.content.Context.LOCATION_SERVICE);
    android.location.Location best = null;
    // A one-slot array lets the callback hand its result back out of the anonymous class.
    final android.location.Location[] got = new android.location.Location[1];
    // getCurrentLocation exists only from API 30; older devices go straight to the last known
    // fixes. The fused provider is probed only on 31+, where hasProvider exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String prov = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && lm.hasProvider(LocationManager.FUSED_PROVIDER))
          ? LocationManager.FUSED_PROVIDER : (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
              ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
      final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
      try {
        // Runnable::run delivers the callback on whatever thread the system uses, with no extra
        // executor; the callback counts the latch down even when it reports a null fix.
        lm.getCurrentLocation(prov, null, Runnable::run,
            new java.util.function.Consumer<android.location.Location>() {
              public void accept(android.location.Location l) { got[0] = l; latch.countDown(); }
            });
        // The wait ends at the fix or at timeoutMs, whichever comes first; on timeout got[0] stays
        // null and the last-known fallback below is used.
        latch.await(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
      } catch (Exception e) { /* cae a lastKnown */ }
    }
    if (got[0] != null) best = got[0];
    else {
      // Only enabled providers are scanned, and the newest fix by getTime wins: for example, a GPS
      // fix at time 1000 beats a network fix at time 900.
      for (String p : lm.getProviders(true)) {
        try {
          android.location.Location l = lm.getLastKnownLocation(p);
          if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        } catch (Exception e) { }
      }
    }
    return best;
  }

  // Lugar "seguro" aprendido (casa/garaje…): si estás dentro, NO activa nada.
  static String safePlace(android.content.Context c, android.location.Location loc) {
    if (loc == null) return null;
    JSONArray places = cfg(c).optJSONArray("places");
    if (places == null) return null;
    for (int i = 0; i < places.length(); i++) {
      JSONObject s = places.optJSONObject(i);
      if (s == null) continue;
      float[] d = new float[1];
      android.location.Location.distanceBetween(loc.getLatitude(), loc.getLongitude(),
          s.optDouble("lat"), s.optDouble("lng"), d);
      // Margen = radio guardado + precisión actual (acotada a 100 m).
      float accSlack = Math.min(loc.getAccuracy(), 100f);
      // The radius defaults to 150 m. With an accuracy of 30 m a point counts as inside up to 180
      // m away; with an accuracy of 400 m the slack is capped, so the limit is 250 m. The first
      // matching place's name is returned.
      if (d[0] <= s.optInt("radius", 150) + accSlack) return s.optString("name");
    }
    return null;
  }

  // Acuse de recibo de un mensaje. Llamar desde un hilo de fondo.
  static void delivered(android.content.Context c, String msgId) {
    JSONObject cfg = cfg(c);
    try {
      // Without a stored token no request is made at all.
      if (!cfg.has("token") || cfg.isNull("token")) return;
      String base = cfg.getString("url");
      HttpURLConnection con = (HttpURLConnection) new URL(base + "/rest/v1/rpc/device_delivered").openConnection();
      con.setRequestMethod("POST"); con.setConnectTimeout(15000); con.setReadTimeout(15000); con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("apikey", cfg.getString("key"));
      // A non-numeric msgId throws here, and the catch below drops the acknowledgement silently.
      JSONObject b = new JSONObject().put("p_token", cfg.getString("token")).put("p_msg", Long.parseLong(msgId));
      try (OutputStream os = con.getOutputStream()) { os.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
      // Reading the response code makes the request complete; the body and status are not
      // examined.
      con.getResponseCode(); con.disconnect();
    } catch (Exception ignore) { }
  }

  // Llama a device_set_on y devuelve true SOLO si ok. Llamar desde hilo de fondo.
  static boolean setOn(android.content.Context c, String codeId, boolean on) {
    JSONObject cfg = cfg(c);
    try {
      String base = cfg.getString("url");
      HttpURLConnection con = (HttpURLConnection) new URL(base + "/rest/v1/rpc/device_set_on").openConnection();
      con.setRequestMethod("POST"); con.setConnectTimeout(15000); con.setReadTimeout(15000); con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("apikey", cfg.getString("key"));
      // A missing url, key or token throws a JSONException before any connection is made, which
      // returns false.
      JSONObject body = new JSONObject().put("p_token", cfg.getString("token")).put("p_code", codeId).put("p_on", on);
      try (OutputStream os = con.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int s = con.getResponseCode();
      // Statuses of 400 and above have their body read from the error stream. If that stream is
      // null, the read below fails and resp stays empty.
      java.io.InputStream is = s < 400 ? con.getInputStream() : con.getErrorStream();
      String resp = "";
      // A single read of up to 2048 bytes is what the check sees. An empty stream returns -1,
      // which Math.max turns into an empty string, so the result is false.
      try { byte[] buf = new byte[2048]; int n = is.read(buf); resp = new String(buf, 0, Math.max(0, n), StandardCharsets.UTF_8); }
      catch (Exception ignore) { } finally { if (is != null) try { is.close(); } catch (Exception e) {} }
      // Exige HTTP<400 Y "ok":true en la respuesta.
      return s < 400 && resp.replace(" ", "").contains("\"ok\":true");
    } catch (Exception e) { return false; }
  }

  // Envía la posición de un código (solo con la zona activada).
  static boolean setGeo(android.content.Context c, String codeId, android.location.Location loc) {
    JSONObject cfg = cfg(c);
    // The position is sent only when the config's "zone" flag is true. Otherwise nothing is sent
    // and the method returns false, just as it does for a null location.
    if (loc == null || !cfg.optBoolean("zone")) return false;
    try {
      String base = cfg.getString("url");
      HttpURLConnection con = (HttpURLConnection) new URL(base + "/rest/v1/rpc/device_set_code_geo").openConnection();
      con.setRequestMethod("POST"); con.setConnectTimeout(15000); con.setReadTimeout(15000); con.setDoOutput(true);
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("apikey", cfg.getString("key"));
      JSONObject b = new JSONObject().put("p_token", cfg.getString("token")).put("p_code", codeId)
        .put("p_lat", loc.getLatitude()).put("p_lng", loc.getLongitude()).put("p_acc", loc.getAccuracy());
      try (OutputStream os = con.getOutputStream()) { os.write(b.toString().getBytes(StandardCharsets.UTF_8)); }
      int s = con.getResponseCode();
      // Success here is judged by HTTP status alone; unlike setOn, the body is never read.
      return s < 400;
    } catch (Exception e) { return false; }
  }

  // Avisa de un cambio AUTOMÁTICO; al tocarla abre la app.
  static void notify(android.content.Context c, int id, String title, String body) {
    // The notification channels are set up first so that posting to CH_MSG has a channel to use.
    AlarmService.channels(c);
    // id is both the request code and the notification id. A repeat with the same id replaces
    // the earlier notification and updates its intent.
    PendingIntent pi = PendingIntent.getActivity(c, id,
        new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Auto-cancel clears the notification once it is tapped, and the big-text style shows the
    // whole body instead of one truncated line.
    NotificationCompat.Builder b = new NotificationCompat.Builder(c, AlarmService.CH_MSG)
      .setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true).setContentIntent(pi);
    ((NotificationManager) c.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
      .notify(id, b.build());
  }
}
