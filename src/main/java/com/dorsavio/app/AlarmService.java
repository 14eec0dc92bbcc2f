package com.dorsavio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recibe el push de DorsaVio: alarmas a pantalla completa SOBRE el bloqueo, llamadas
 * entrantes y mensajes.
 */
public class AlarmService extends MessagingService {
  /**
   * Created channels keep their sound, vibration and DND settings. channels() only creates missing
   * ids, so changing these settings takes a new id.
   */
  public static final String CH_ALARM = "dorsavio_alarm_v1";
  public static final String CH_MSG   = "dorsavio_msg_v1";
  public static final String CH_CALL  = "dorsavio_call_v1"; // llamada entrante (FCM de datos)
  public static final int CALL_NOTIF = 4243;                // id fijo: colgado/caído lo cancela

  @Override public void onMessageReceived(RemoteMessage m) {
    // The super call comes first so the Capacitor plugin still receives every push.
    super.onMessageReceived(m);
    Map<String, String> d = m.getData();
    String title = d.containsKey("title") ? d.get("title") : "DorsaVio";
    String body  = d.containsKey("body")  ? d.get("body")  : "";
    String url   = d.containsKey("url")   ? d.get("url")   : "/app/";
    // Fin de la llamada: fuera la notificación.
    if (d.containsKey("call_end")) { stopCall(this); return; }
    // Alerta ya recibida: parar esta sirena.
    if ("1".equals(d.get("alarm_stop"))) {
      String ev = d.get("ev");
      AlarmActivity a = AlarmActivity.current;
      // A null ev ends whatever alarm is open. Otherwise only the open alarm with the same event
      // is ended.
      if (a != null && (ev == null || ev.equals(a.ev()))) {
        // This runs on the messaging thread, and ended builds views, so it must go to the UI
        // thread.
        a.runOnUiThread(() -> a.ended(title, body)); // pasa a la vista “terminada”
      } else {
        // la alerta de este evento no está abierta: quitar su notificación
        if (ev != null && ev.equals(AlarmActivity.lastEv)) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(AlarmActivity.NOTIF_ID);
      }
      // …y mostrar el aviso de “recibido” como mensaje normal.
      showMessage(this, title, body, url, d.get("tag"));
      return;
    }
    if ("1".equals(d.get("call"))) {
      // Llamada entrante: con la app visible no se muestra nada; si no, notificación de llamada.
      if (!MainActivity.visible) showCall(this, title, d.get("call_id"));
      return;
    }
    String tag = d.get("tag");
    if (tag != null && (tag.startsWith("chat-") || tag.startsWith("vchat-")) && d.get("ev") != null) {
      String ev = d.get("ev");
      // The delivery receipt runs on its own thread, and only for chat tags that carry an ev.
      new Thread(() -> Auto.delivered(getApplicationContext(), ev)).start();
    }
    boolean alarm = "1".equals(d.get("alarm"));
    // Alarms are shown even with the app visible, unlike normal messages.
    if (alarm) {
      showAlarm(this, title, body, d.get("ev"), url);
    } else if (!MainActivity.visible) {
      // Con la app visible no se muestra nada; en segundo plano o cerrada, notificación normal.
      showMessage(this, title, body, url, d.get("tag"));
    }
  }

  static void channels(Context ctx) {
    // Channels exist from API 26. Below that, the builders ignore the channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    if (nm.getNotificationChannel(CH_ALARM) == null) {
      // Sirena propia con uso de alarma; salta el modo No molestar.
      NotificationChannel c = new NotificationChannel(CH_ALARM, "Alertas (sirena)",
        NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Alertas de tus códigos: sirena a pantalla completa");
      c.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + R.raw.siren),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      c.enableVibration(true);
      // Three 700 ms pulses separated by 300 ms: 2.7 s in total.
      c.setVibrationPattern(new long[]{0,700,300,700,300,700});
      c.setBypassDnd(true);
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_CALL) == null) {
      NotificationChannel c = new NotificationChannel(CH_CALL, "Llamadas",
        NotificationManager.IMPORTANCE_HIGH);
      c.setDescription("Llamadas de voz por la app");
      c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      c.enableVibration(true);
      // Three 800 ms pulses separated by 600 ms: 3.6 s in total.
      c.setVibrationPattern(new long[]{0,800,600,800,600,800});
      c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
      nm.createNotificationChannel(c);
    }
    if (nm.getNotificationChannel(CH_MSG) == null) {
      nm.createNotificationChannel(new NotificationChannel(CH_MSG, "Mensajes y chats", NotificationManager.IMPORTANCE_HIGH));
    }
  }

  static void showAlarm(Context ctx, String title, String body, String ev, String url) {
    channels(ctx);
    // Set before notifying, so a later alarm_stop for this event can match it.
    AlarmActivity.lastEv = ev;
    Intent ai = new Intent(ctx, AlarmActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
      .putExtra("title", title).putExtra("body", body).putExtra("ev", ev).putExtra("url", url);
    // La misma pantalla sirve para el tap y como intent a pantalla completa.
    PendingIntent full = PendingIntent.getActivity(ctx, 1001, ai, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CH_ALARM)
      .setSmallIcon(R.drawable.ic_notif)
      .setContentTitle(title).setContentText(body)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true).setAutoCancel(true)
      .setContentIntent(full).setFullScreenIntent(full, true);
    NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
    nm.notify(AlarmActivity.NOTIF_ID, nb.build());
    // Starting from the background can be refused. The failure is swallowed and the full-screen
    // intent remains.
    try { ctx.startActivity(ai); } catch (Exception ignored) {} // abrirla directamente si se puede
  }

  /** Llamada entrante: tono (canal de llamadas), a pantalla completa SOBRE el bloqueo, con
   *  Rechazar/Contestar. Cae sola a los 45 s si nadie contesta. */
  static void showCall(Context ctx, String title, String cid) {
    if (cid == null) return;
    channels(ctx);
    Intent open = new Intent(ctx, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("url", "/app/?call=" + cid).putExtra("call", true);
    Intent ans = new Intent(ctx, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("url", "/app/?call=" + cid + "&answer=1").putExtra("call", true);
    Intent dec = new Intent(ctx, CallReceiver.class).setAction("decline").putExtra("id", cid);
    // Distinct request codes matter because open and ans differ only in extras, which intent
    // matching ignores. Sharing a code, one would overwrite the other.
    int fl = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    PendingIntent fullPi = PendingIntent.getActivity(ctx, 3001, open, fl);          // tap → abre llamada
    PendingIntent ansPi  = PendingIntent.getActivity(ctx, 3002, ans, fl);           // Contestar
    PendingIntent decPi  = PendingIntent.getBroadcast(ctx, 3003, dec, fl);          // Rechazar
    // Removes the prefix only once, and only at the start of the title.
    String name = title == null ? "DorsaVio" : title.replaceFirst("^\uD83D\uDCDE ", "");
    Person caller = new Person.Builder().setName(name).setImportant(true).build();
    Notification notif = new NotificationCompat.Builder(ctx, CH_CALL)
      .setSmallIcon(R.drawable.ic_notif)
      .setContentTitle(name).setContentText("Llamada de DorsaVio")
      .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decPi, ansPi))
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(true).setAutoCancel(true).setTimeoutAfter(45000)
      .setContentIntent(fullPi).setFullScreenIntent(fullPi, true).build();
    notif.flags |= Notification.FLAG_INSISTENT; // el tono se repite hasta contestar/colgar
    ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(CALL_NOTIF, notif);
  }

  /** Fin de la llamada: fuera la notificación al instante. */
  static void stopCall(Context ctx) {
    ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIF);
  }

  /** Mensaje simple (notificación normal, sin pantalla completa). */
  static void showMessage(Context ctx, String title, String body, String url, String tag) {
    channels(ctx);
    Intent mi = new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("url", url);
    // The tag's hash is both request code and notification id, so a newer message with the same
    // tag replaces the older one. Tagless messages share code 0 and id 2 and replace each other.
    PendingIntent pi = PendingIntent.getActivity(ctx, tag == null ? 0 : tag.hashCode(), mi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CH_MSG)
      .setSmallIcon(R.drawable.ic_notif)
      .setContentTitle(title).setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setPriority(NotificationCompat.PRIORITY_HIGH).setAutoCancel(true).setContentIntent(pi);
    ((NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE)).notify(tag == null ? 2 : tag.hashCode(), nb.build());
  }
}
