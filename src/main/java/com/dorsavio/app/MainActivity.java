package com.dorsavio.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private static final String SITE = "https://site.example";
  // true SOLO mientras la app está en primer plano.
  public static volatile boolean visible = false;

  @Override public void onCreate(Bundle savedInstanceState) {
    // ANTES de super.onCreate: registra el plugin de automatización (coche+código).
    registerPlugin(ScanAutoPlugin.class);
    super.onCreate(savedInstanceState);
    AlarmService.channels(this); // canales de notificación
    openFrom(getIntent());
  }
  @Override public void onResume() { super.onResume(); visible = true; }
  /**
   * visible is cleared before super.onPause so code checking it sees false early.
   */
  @Override public void onPause() { visible = false; super.onPause(); }
  @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); openFrom(i); }

  // Url de la notificación tocada o enlace del propio sitio → abre esa página.
  private void openFrom(Intent i) {
    if (i == null) return;
    String url = i.getStringExtra("url");
    if (url == null && i.getData() != null) {
      // String.valueOf turns a null host into "null", which fails the check instead of throwing.
      String host = String.valueOf(i.getData().getHost());
      if (host.equals("site.example") || host.endsWith(".site.example"))
        url = i.getData().toString();
    }
    if (url == null || getBridge() == null) return;
    // Lock-screen display only for "call" intents and API 27+; any other page turns it off again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      boolean call = i.getBooleanExtra("call", false);
      setShowWhenLocked(call); setTurnScreenOn(call); // llamada: visible sin desbloquear
    }
    // Relative paths get SITE prefixed. The "http" prefix also covers https.
    final String u = url.startsWith("http") ? url : SITE + url;
    // Both extras and deep links must pass this before loading.
    if (!ownSite(u)) return;
    // Loading is posted to the WebView's own thread.
    getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(u));
  }

  // Solo páginas del propio sitio (o sus subdominios) por http/https.
  private static boolean ownSite(String u) {
    try {
      java.net.URI p = new java.net.URI(u);
      String s = p.getScheme(), h = p.getHost();
      if (s == null || h == null) return false;
      if (!s.equalsIgnoreCase("https") && !s.equalsIgnoreCase("http")) return false;
      h = h.toLowerCase(java.util.Locale.ROOT);
      // Example: "a.site.example" passes and "xsite.example" does not, since a dot is required
      // before the suffix.
      return h.equals("site.example") || h.endsWith(".site.example");
    } catch (Exception e) { return false; }
  }
}
