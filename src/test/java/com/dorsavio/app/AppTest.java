/*
 * Drives the app's Android side under Robolectric: pushes go straight into AlarmService as data
 * messages, and the tests then read the notifications it posts and the activity intents it starts.
 * Those intents are replayed into AlarmActivity or MainActivity, whose views are searched by text
 * and whose bridge WebView reports the last URL it loaded. Static state in AlarmActivity and
 * MainActivity is reset before each test. Each started intent can be taken only once, so tests
 * take them in the order the code starts them.
 */
package com.dorsavio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric runs the Android framework in this JVM, so posted notifications and started intents
 * are recorded rather than shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  final Context ctx = RuntimeEnvironment.getApplication();
  /**
   * Notifications are looked up by id through this manager's shadow; an id that was cancelled or
   * never posted gives null.
   */
  final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

  /**
   * Gives WebView a current package with a version, so code that reads it finds one. It also makes
   * the device look locked. Every media data source becomes a 3000 ms clip that prepares at once,
   * so the siren player can start. The two statics outlive a test in this JVM, so they are cleared
   * here.
   */
  @Before public void host() {
    PackageInfo wv = new PackageInfo();
    wv.packageName = "com.google.android.webview"; wv.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(wv);
    shadowOf(ctx.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    AlarmActivity.current = null;
    MainActivity.visible = false;
  }

  /**
   * Arguments alternate key and value, so push("alarm", "1", "ev", "42") gives the data {alarm=1,
   * ev=42}. An odd count throws on kv[i + 1]. setupService creates the service and runs its
   * onCreate before the message is delivered.
   */
  static void push(String... kv) {
    Bundle b = new Bundle();
    for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
    Robolectric.setupService(AlarmService.class).onMessageReceived(new RemoteMessage(b));
  }
  /**
   * Pops the oldest activity intent that has not been taken yet, or null when none is left.
   */
  Intent started() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
  /**
   * Walks the tree depth first and adds the root before its children, so an index into the result
   * is the view's place in tree order.
   */
  static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
    return out;
  }
  /**
   * Needs the whole text to match exactly and returns the first such view, so null means no view
   * shows that text.
   */
  static TextView text(AlarmActivity a, String t) {
    for (TextView v : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) if (t.contentEquals(v.getText())) return v;
    return null;
  }
  /**
   * Relies on the alarm push having started AlarmActivity; setup() runs create, start and resume
   * on that intent.
   */
  ActivityController<AlarmActivity> alarm(String title, String ev) {
    push("alarm", "1", "title", title, "body", "Luces encendidas", "ev", ev);
    return Robolectric.buildActivity(AlarmActivity.class, started()).setup();
  }
  /**
   * Reads the private player field, so a player that was never created or was cleared counts as
   * not playing.
   */
  boolean playing(AlarmActivity a) throws Exception {
    Field f = AlarmActivity.class.getDeclaredField("player"); f.setAccessible(true);
    return f.get(a) != null && ((android.media.MediaPlayer) f.get(a)).isPlaying();
  }

  /**
   * Idling the main looper runs work posted during startup, such as the first page load, before
   * the test reads it.
   */
  static ActivityController<MainActivity> launch(Intent i) {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return c;
  }
  /**
   * Returns the last URL loadUrl was called with, so an ignored intent leaves the previous value
   * in place.
   */
  static String loaded(MainActivity a) { return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl(); }

  @Test public void launcherStartsBridgeWithPluginAndChannels() {
    MainActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
    assertNotNull(a.getBridge().getPlugin("ScanAuto"));
    assertNotNull(a.getBridge().getPlugin("PushNotifications"));
    assertEquals(3, nm.getNotificationChannels().size());
    assertEquals("https://site.example/app/", loaded(a));
  }

  @Test public void webAppStoresAutomationConfigThroughThePlugin() throws Exception {
    MainActivity a = launch(new Intent()).get();
    // Both codes use the same MAC, in upper and in lower case.
    JSONObject cfg = new JSONObject("{url:'https://api.site.example',key:'k',token:'t',zone:true,"
      + "codes:[{id:'c1',name:'Coche',bt:'AA:BB:CC:DD:EE:FF'},{id:'c2',name:'Moto',bt:'aa:bb:cc:dd:ee:ff'}],places:[]}");
    ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
      new JSONObject().put("type", "message").put("callbackId", "1").put("pluginId", "ScanAuto")
        .put("methodName", "setConfig").put("options", cfg).toString());
    // The bridge handles the call asynchronously, so the test polls. Both spellings of the MAC
    // find both codes, which shows codesFor ignores letter case.
    AutoTest.await(() -> Auto.codesFor(ctx, "AA:BB:CC:DD:EE:FF", false).size() == 2);
    assertEquals(2, Auto.codesFor(ctx, "aa:bb:cc:dd:ee:ff", false).size());
    assertEquals("t", Auto.cfg(ctx).getString("token"));
  }

  @Test public void urlExtraAndOwnDeepLinksOpenTheirPage() {
    // A relative url extra is resolved against the app's base page.
    ActivityController<MainActivity> c = launch(new Intent().putExtra("url", "/app/?tab=alerts"));
    assertEquals("https://site.example/app/?tab=alerts", loaded(c.get()));
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.site.example/app/x")));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://m.site.example/app/x", loaded(c.get()));
    // A host that only ends in the same letters as the app's host, an absolute url extra on
    // another host and a javascript: URL must all be ignored, so the deep link loaded above stays
    // the last URL.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://xsite.example/app/")));
    c.newIntent(new Intent().putExtra("url", "https://evil.example/app/"));
    c.newIntent(new Intent().putExtra("url", "javascript:alert(1)"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://m.site.example/app/x", loaded(c.get()));
  }

  @Test public void alarmPushShowsFullScreenAlertWithSirenVibrationAndBlink() throws Exception {
    push("alarm", "1", "title", "\uD83D\uDEA8 \u00A1Alerta! \u00B7 Coche rojo", "ev", "42");
    // The alarm is posted under the fixed NOTIF_ID, and it also starts AlarmActivity directly,
    // which started() picks up below.
    Notification n = shadowOf(nm).getNotification(AlarmActivity.NOTIF_ID);
    assertEquals(AlarmService.CH_ALARM, n.getChannelId());
    assertNotNull(n.fullScreenIntent);
    Intent i = started();
    assertEquals(AlarmActivity.class.getName(), i.getComponent().getClassName());
    AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class, i).setup().get();
    // The title's two parts, before and after the separator, must show as separate texts.
    assertNotNull(text(a, "Coche rojo"));
    assertNotNull(text(a, "\u00A1Alerta!"));
    assertTrue(playing(a));
    assertTrue(shadowOf(ctx.getSystemService(Vibrator.class)).isVibrating());
    // Takes the second ImageView in tree order. Within 600 ms of looper time its visibility has to
    // change.
    ImageView red = views(a.getWindow().getDecorView(), ImageView.class, new ArrayList<>()).get(1);
    int before = red.getVisibility();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    assertNotEquals(before, red.getVisibility());
  }

  @Test public void policeAlarmAndSecondAlarmRebuildTheView() {
    ActivityController<AlarmActivity> c = alarm("\uD83D\uDE93 Aviso de la Polic\u00EDa \u00B7 Mal aparcado", "7");
    AlarmActivity a = c.get();
    assertNotNull(text(a, "Aviso de la Polic\u00EDa"));
    assertNotNull(text(a, "Mal aparcado"));
    boolean shield = false;
    for (ImageView v : views(a.getWindow().getDecorView(), ImageView.class, new ArrayList<>()))
      shield |= shadowOf(v.getDrawable()).getCreatedFromResId() == R.drawable.police;
    assertTrue(shield);
    push("alarm", "1", "title", "Otra alerta", "ev", "8");
    // A second alarm reaches the open activity through onNewIntent. It must replace both the event
    // id and the texts, not add to them.
    c.newIntent(started());
    assertEquals("8", a.ev());
    assertNotNull(text(a, "Otra alerta"));
    assertNull(text(a, "Mal aparcado"));
  }

  @Test public void receivedStopsAlertAndAcknowledgesInMainActivity() throws Exception {
    AlarmActivity a = alarm("Alerta", "42").get();
    // Tapping Recibido must stop sound and vibration, cancel the alarm notification, close the
    // activity and start MainActivity.
    text(a, "Recibido").performClick();
    assertFalse(playing(a));
    assertFalse(shadowOf(ctx.getSystemService(Vibrator.class)).isVibrating());
    assertNull(shadowOf(nm).getNotification(AlarmActivity.NOTIF_ID));
    assertTrue(a.isFinishing());
    // MainActivity opens the alerts tab with ack set to the event id 42.
    MainActivity m = launch(started()).get();
    assertEquals("https://site.example/app/?tab=alerts&ack=42", loaded(m));
  }

  @Test public void alarmStopEndsTheOpenAlertOfItsEvent() {
    AlarmActivity a = alarm("Alerta", "42").get();
    // The stop carries the same event id, 42, as the open alert, so that alert is turned into its
    // stop view.
    push("alarm_stop", "1", "ev", "42", "title", "Alerta atendida", "body", "Ya est\u00E1", "tag", "stop-42");
    assertNotNull(text(a, "Alerta atendida"));
    assertNull(text(a, "Recibido"));
    // Tagged notifications use the tag's String.hashCode() as their id.
    assertNotNull(shadowOf(nm).getNotification("stop-42".hashCode()));
    text(a, "Ver").performClick();
    assertEquals("/app/?tab=alerts&ack=42", started().getStringExtra("url"));
  }

  @Test public void alarmStopForAnotherEventOnlyCancelsItsNotification() {
    AlarmActivity a = alarm("Alerta", "42").get();
    // Event 41 is not the open alert's event 42, so the alert and its notification stay.
    push("alarm_stop", "1", "ev", "41", "title", "Otra atendida");
    assertNotNull(text(a, "Recibido"));
    assertNotNull(shadowOf(nm).getNotification(AlarmActivity.NOTIF_ID));
    // With no alert open, a stop for event 42 still cancels the alarm notification.
    AlarmActivity.current = null;
    push("alarm_stop", "1", "ev", "42", "title", "Atendida");
    assertNull(shadowOf(nm).getNotification(AlarmActivity.NOTIF_ID));
  }

  @Test public void messageIsNotifiedPerTagOnlyWhileAppIsNotVisible() {
    push("title", "Ana", "body", "Hola", "tag", "msg-1", "url", "/app/?tab=chat");
    // As with stop tags, the message id is "msg-1".hashCode().
    Notification n = shadowOf(nm).getNotification("msg-1".hashCode());
    assertEquals(AlarmService.CH_MSG, n.getChannelId());
    assertEquals("Hola", n.extras.getString(Notification.EXTRA_TEXT));
    // Launching MainActivity sets MainActivity.visible, and after that messages are not notified.
    launch(new Intent());
    push("title", "Ana", "body", "Otra", "tag", "msg-2");
    assertNull(shadowOf(nm).getNotification("msg-2".hashCode()));
  }

  @Test public void callPushRingsUntilDeclinedOrEnded() throws Exception {
    push("alarm", "1", "title", "Alerta", "ev", "42");
    // Takes the alarm's AlarmActivity intent so that the next started() below returns the intent
    // sent by the call's content intent.
    started();
    push("call", "1", "call_id", "c7", "title", "\uD83D\uDCDE Ana");
    Notification n = shadowOf(nm).getNotification(AlarmService.CALL_NOTIF);
    assertEquals(AlarmService.CH_CALL, n.getChannelId());
    assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
    // The call must leave the alarm notification on its own channel.
    assertEquals(AlarmService.CH_ALARM, shadowOf(nm).getNotification(AlarmActivity.NOTIF_ID).getChannelId());
    n.contentIntent.send();
    ActivityController<MainActivity> c = launch(started());
    assertEquals("https://site.example/app/?call=c7", loaded(c.get()));
    // A call page is shown over the lock screen. A later intent without a call turns that off.
    assertTrue(shadowOf(c.get()).getShowWhenLocked());
    c.newIntent(new Intent().putExtra("url", "/app/?tab=chat"));
    assertFalse(shadowOf(c.get()).getShowWhenLocked());
    ((PendingIntent) n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
    // The decline intent cancels only the call notification; the alarm notification stays.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(nm).getNotification(AlarmService.CALL_NOTIF));
    assertNotNull(shadowOf(nm).getNotification(AlarmActivity.NOTIF_ID));
    push("call", "1", "call_id", "c8");
    // call_end carries no call_id and still cancels the ringing call c8.
    push("call_end", "1");
    assertNull(shadowOf(nm).getNotification(AlarmService.CALL_NOTIF));
  }
}
