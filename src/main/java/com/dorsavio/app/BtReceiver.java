package com.dorsavio.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;

/** Bluetooth del coche: al DESCONECTAR toma la posición y, si no estás en un lugar
 *  seguro ni se reconecta en 30 s, activa los códigos asociados. Al CONECTAR se
 *  cancela la activación pendiente y se desactivan. */
public class BtReceiver extends BroadcastReceiver {
  static final String ACT_ON = "com.dorsavio.app.BT_ACTIVATE";
  static final long DELAY = 30_000; // 30 s tras la desconexión real

  /**
   * bt must be non-null (hashCode). One token serves every device and is created on first use.
   */
  static PendingIntent pending(android.content.Context c, String bt) {
    // Token por instalación guardado en prefs PRIVADAS: el ACT_ON de la alarma lo
    // lleva y se contrasta al recibirlo.
    android.content.SharedPreferences sp = c.getSharedPreferences(Auto.PREFS, android.content.Context.MODE_PRIVATE);
    String tok = sp.getString("bt_tok", null);
    if (tok == null) {
      tok = java.util.UUID.randomUUID().toString();
      sp.edit().putString("bt_tok", tok).apply();
    }
    // Alarm cancel relies on this intent matching: same component, action and request code. Extras
    // do not count in matching.
    Intent i = new Intent(c, BtReceiver.class).setAction(ACT_ON)
      .putExtra("bt", bt).putExtra("tok", tok);
    // requestCode derivado del BT: un PendingIntent distinto por dispositivo.
    return PendingIntent.getBroadcast(c, bt.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override public void onReceive(final android.content.Context ctx, Intent i) {
    String act = i.getAction();
    final android.content.SharedPreferences sp = ctx.getSharedPreferences(Auto.PREFS, android.content.Context.MODE_PRIVATE);
    final android.content.Context app = ctx.getApplicationContext();

    // Alarma programada tras perder el coche de ESA MAC.
    if (ACT_ON.equals(act)) {
      String bt = i.getStringExtra("bt");
      if (bt == null) return;
      // A reconnect inside the 30 s window sets this flag and aborts activation.
      if (sp.getBoolean("conn_" + bt, false)) return;          // se ha vuelto a conectar
      String tok = sp.getString("bt_tok", null);               // el PendingIntent lo lleva
      // The alarm is ignored unless its "tok" extra equals the stored token.
      if (tok == null || !tok.equals(i.getStringExtra("tok"))) return;  // no falsificable
      final java.util.List<JSONObject> codes = Auto.codesFor(ctx, bt, false);
      if (codes.isEmpty()) return;
      // setOn hace red: se hace en un HILO con goAsync() para no bloquear onReceive.
      final BroadcastReceiver.PendingResult pr = goAsync();
      new Thread(new Runnable() { public void run() {
        try {
          StringBuilder names = new StringBuilder();
          for (JSONObject co : codes) {
            String id = co.optString("id");
            // Only codes the server confirmed get the auto_on flag and appear in the notice.
            if (!Auto.setOn(app, id, true)) continue;                   // no confirmado
            sp.edit().putBoolean("auto_on_" + id, true).apply();       // solo ACTIVADO automáticamente
            names.append(names.length() > 0 ? ", " : "").append(co.optString("name", "Coche"));
          }
          if (names.length() > 0) {
            // Fixed id 5100, so a later activation replaces this notice.
            Auto.notify(app, 5100, "Código activado: " + names, "Has bajado del coche. Quien escanee la pegatina ya puede avisarte.");
          }
        } finally { pr.finish(); }
      } }).start();
      return;
    }

    BluetoothDevice d;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      d = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
    } else {
      @SuppressWarnings("deprecation")
      BluetoothDevice leg = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      d = leg;
    }
    if (d == null) return;
    String addr = d.getAddress();
    // Solo reaccionamos si ESTE Bluetooth tiene código asociado.
    final java.util.List<JSONObject> codes = Auto.codesFor(ctx, addr, false);
    // Devices with no code are ignored entirely, and no conn_ flag is written for them.
    if (codes.isEmpty()) return;
    AlarmManager am = (AlarmManager) ctx.getSystemService(android.content.Context.ALARM_SERVICE);

    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(act)) {
      sp.edit().putBoolean("conn_" + addr, true).apply();
      // pending() rebuilds an equal PendingIntent for this MAC, so the scheduled ACT_ON is
      // dropped.
      try { am.cancel(pending(ctx, addr)); } catch (Exception e) { }   // cancela la activación pendiente
      // Al CONECTAR se desactivan los códigos y se avisa de los que se habían
      // activado en automático. También en hilo con goAsync.
      final BroadcastReceiver.PendingResult pr = goAsync();
      new Thread(new Runnable() { public void run() {
        try {
          StringBuilder off = new StringBuilder();
          for (JSONObject co : codes) {
            String id = co.optString("id");
            // setOn(false) runs for every code on connect. Only codes flagged as auto-activated
            // are cleared and announced; others turn off silently.
            if (Auto.setOn(app, id, false) && sp.getBoolean("auto_on_" + id, false)) {
              sp.edit().putBoolean("auto_on_" + id, false).apply();  // ya no está activado en automático
              off.append(off.length() > 0 ? ", " : "").append(co.optString("name", "Coche"));
            }
          }
          if (off.length() > 0) {
            Auto.notify(app, 5101, "Código desactivado: " + off, "Estás en el coche. Se activará solo al bajarte.");
          }
        } finally { pr.finish(); }
      } }).start();
    } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(act)) {
      // Written before the slow location step so a reconnect meanwhile is seen at the check below.
      sp.edit().putBoolean("conn_" + addr, false).apply();
      final BroadcastReceiver.PendingResult pr = goAsync();
      new Thread(new Runnable() { public void run() {
        try {
          // Up to 12 s for the fix plus network calls, hence the thread under goAsync.
          android.location.Location loc = Auto.location(app, 12000); // PUEDE tardar
          // Position is sent even when the stop turns out to be a safe place.
          for (JSONObject co : codes) Auto.setGeo(app, co.optString("id"), loc);
          // En un lugar seguro (casa/garaje…) no se activa nada.
          String place = Auto.safePlace(app, loc);
          if (place != null) return;
          // Si entretanto se ha reconectado, no se programa la activación.
          if (sp.getBoolean("conn_" + addr, false)) return;
          // Programar la activación AUTOMÁTICA +30 s: si no se reconecta, se activa SOLA.
          long trig = System.currentTimeMillis() + DELAY;
          try {
            // Permitida también en doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trig, pending(app, addr));
          } catch (Exception e) { }
        } finally { pr.finish(); }
      } }).start();
    }
  }
}
