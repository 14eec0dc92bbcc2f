/*
 * Checks the Bluetooth car automation and chat delivery receipts end to end against a local
 * DeviceApi HTTP server. The saved config points at that server, ACL broadcasts for one MAC signal
 * the car linking or unlinking, and a fixed GPS fix gives the position. A disconnect sends each
 * code's position and, unless the car is inside a saved place, schedules an alarm whose
 * PendingIntent the tests fire by hand to switch the codes on; a reconnect cancels that alarm and
 * switches the codes off. Network calls finish off the main thread, so results are polled with
 * await.
 */
package com.dorsavio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import stubs.DeviceApi;

/** Car automation and delivery receipts against the device API stand-in (stubs/DeviceApi). */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {
  /**
   * All three configured codes share this one device.
   */
  static final String MAC = "AA:BB:CC:DD:EE:FF";
  final Application app = RuntimeEnvironment.getApplication();
  final AlarmManager am = app.getSystemService(AlarmManager.class);
  final NotificationManager nm = app.getSystemService(NotificationManager.class);
  DeviceApi api;

  @Before public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which url() then reads back. The server knows only
    // codes c1 and c2.
    api = new DeviceApi(0, "anon", "tok-1", "c1", "c2");
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(40.4168); here.setLongitude(-3.7038); here.setAccuracy(12);
    // Stamping the fix with the current wall and elapsed times makes it look fresh.
    here.setTime(System.currentTimeMillis()); here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    // The home place is at latitude 41.0, 0.5832 degrees north of the fix. At about 111 km per
    // degree that is some 65 km away, far outside its 150 m radius, so the car counts as away.
    config(41.0);
  }
  @After public void tearDown() { api.stop(); }

  // Como la guarda la web app (ScanAutoPlugin): c9 no existe en el servidor.
  void config(double homeLat) {
    Auto.saveCfg(app, "{\"url\":\"" + api.url() + "\",\"key\":\"anon\",\"token\":\"tok-1\",\"zone\":true,"
      + "\"codes\":[{\"id\":\"c1\",\"name\":\"Coche\",\"bt\":\"" + MAC + "\"},{\"id\":\"c2\",\"name\":\"Moto\",\"bt\":\"" + MAC + "\"},"
      + "{\"id\":\"c9\",\"name\":\"Furgo\",\"bt\":\"" + MAC + "\"}],"
      + "\"places\":[{\"name\":\"Casa\",\"lat\":" + homeLat + ",\"lng\":-3.7038,\"radius\":150}]}");
  }
  /**
   * Idling delivers the broadcast to its receivers before the test goes on.
   */
  void bt(String action) {
    BluetoothDevice d = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
    app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
    shadowOf(Looper.getMainLooper()).idle();
  }
  /**
   * Polls up to 500 times, sleeping 20 ms between tries, so it waits about 10 s. It returns the
   * first value that is neither null nor FALSE and otherwise fails with an AssertionError.
   */
  static <T> T await(Supplier<T> s) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T v = s.get();
      if (v != null && !Boolean.FALSE.equals(v)) return v;
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }
  ScheduledAlarm disconnect() throws InterruptedException {
    bt(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    return await(() -> shadowOf(am).peekNextScheduledAlarm());
  }
  String title(int id) {
    Notification n = shadowOf(nm).getNotification(id);
    return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
  }

  @Test public void chatPushPostsDeliveryReceipt() throws Exception {
    // The ev value "991" must reach the server as message id 991.
    AppTest.push("title", "Ana", "body", "Hola", "tag", "chat-5", "ev", "991");
    await(() -> api.delivered.contains(991L));
  }

  @Test public void disconnectAwaySendsPositionAndSchedulesActivation() throws Exception {
    long now = System.currentTimeMillis();
    ScheduledAlarm al = disconnect();
    // The activation must be scheduled BtReceiver.DELAY after the disconnect, allowing 5000 ms for
    // timing.
    assertEquals(now + BtReceiver.DELAY, al.triggerAtTime, 5000);
    assertEquals(40.4168, api.geo.get("c1")[0], 1e-6);
    assertEquals(-3.7038, api.geo.get("c2")[1], 1e-6);
  }

  @Test public void disconnectInsideSafePlaceSchedulesNothing() throws Exception {
    // 40.4169 is 0.0001 degrees, about 11 m, from the fix, so the car is inside the 150 m place.
    config(40.4169);
    bt(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    // Positions are still sent, and size 2 means only c1 and c2 were stored. The 300 ms sleep then
    // gives an alarm time to appear, and none must.
    await(() -> api.geo.size() == 2);
    Thread.sleep(300);
    assertNull(shadowOf(am).peekNextScheduledAlarm());
  }

  @Test public void activationSwitchesOnConfirmedCodesAndNamesThem() throws Exception {
    disconnect().operation.send();
    // c9 is refused by the server, so only the two confirmed codes are named.
    assertEquals("C\u00F3digo activado: Coche, Moto", await(() -> title(5100)));
    assertTrue(api.on.get("c1") && api.on.get("c2"));
  }

  @Test public void forgedOrStaleActivationDoesNothing() throws Exception {
    ScheduledAlarm al = disconnect();
    // An activation broadcast with a wrong tok must be ignored.
    app.sendBroadcast(new Intent(app, BtReceiver.class).setAction(BtReceiver.ACT_ON).putExtra("bt", MAC).putExtra("tok", "x"));
    bt(BluetoothDevice.ACTION_ACL_CONNECTED);
    // Reconnecting must cancel the pending activation; the wait below sees both codes switched
    // off.
    assertNull(shadowOf(am).peekNextScheduledAlarm());
    await(() -> api.on.size() == 2);
    // Firing the old alarm after the reconnect must not switch anything on or post notification
    // 5100.
    al.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Thread.sleep(300);
    assertFalse(api.on.get("c1") || api.on.get("c2"));
    assertNull(title(5100));
  }

  @Test public void reconnectSwitchesOffAutoActivatedCodes() throws Exception {
    disconnect().operation.send();
    await(() -> title(5100));
    bt(BluetoothDevice.ACTION_ACL_CONNECTED);
    // Notification 5101 lists the codes that the reconnect switched off.
    assertEquals("C\u00F3digo desactivado: Coche, Moto", await(() -> title(5101)));
    assertFalse(api.on.get("c1") || api.on.get("c2"));
  }
}
