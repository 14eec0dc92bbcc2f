package com.dorsavio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Rechaza la llamada entrante: quita su notificación. */
public class CallReceiver extends BroadcastReceiver {
  /**
   * Any broadcast delivered here removes the call notification, whatever its action.
   */
  @Override public void onReceive(Context ctx, Intent i) { AlarmService.stopCall(ctx); }
}
