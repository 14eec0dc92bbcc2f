package com.dorsavio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Apaga la alerta en curso. */
public class CallReceiver extends BroadcastReceiver {
  /**
   * Any broadcast delivered here stops the alert, whatever its action.
   */
  @Override public void onReceive(Context ctx, Intent i) { AlarmService.stopCall(ctx); }
}
