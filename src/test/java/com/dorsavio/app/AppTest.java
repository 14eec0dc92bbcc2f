package com.dorsavio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  final Context ctx = RuntimeEnvironment.getApplication();
  final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

  @Before public void host() {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview"; wv.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(wv);
  }

  static ActivityController<MainActivity> launch(Intent i) {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return c;
  }
  static String loaded(MainActivity a) { return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl(); }

  @Test public void launcherStartsBridgeWithPluginAndChannels() {
    MainActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
    assertNotNull(a.getBridge().getPlugin("ScanAuto"));
    assertEquals(3, nm.getNotificationChannels().size());
    assertEquals("https://site.example/app/", loaded(a));
  }

  @Test public void urlExtraAndOwnDeepLinksOpenTheirPage() {
    ActivityController<MainActivity> c = launch(new Intent().putExtra("url", "/app/?tab=alerts"));
    assertEquals("https://site.example/app/?tab=alerts", loaded(c.get()));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.site.example/app/x")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://m.site.example/app/x", loaded(c.get()));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://xsite.example/app/")));
    c.newIntent(new Intent().putExtra("url", "https://evil.example/app/"));
    c.newIntent(new Intent().putExtra("url", "javascript:alert(1)"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://m.site.example/app/x", loaded(c.get()));
  }
}
