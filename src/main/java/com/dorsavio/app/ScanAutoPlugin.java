/*
 * Takes the web app's setConfig call over the Capacitor bridge, hands the call's whole data as
 * JSON text to Auto.saveCfg, then resolves the call with no result.
 */
package com.dorsavio.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin de automatización (coche+código): la web app guarda aquí la configuración que lee Auto. */
@CapacitorPlugin(name = "ScanAuto")
public class ScanAutoPlugin extends Plugin {
  // Config JSON entera (url, key, token, codes, places, zone) a prefs privadas.
  @PluginMethod public void setConfig(PluginCall call) {
    Auto.saveCfg(getContext(), call.getData().toString());
    call.resolve();
  }
}
