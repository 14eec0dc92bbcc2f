/*
 * Shows an alert over the lock screen with a looping siren on the alarm stream at full volume,
 * repeating vibration and an image that flashes every 600 ms. onCreate sets the lock-screen window
 * options, publishes the instance in the static current field, builds the layout from the Intent
 * extras and starts sound, vibration and flashing. onNewIntent only rebuilds the layout, so
 * effects already running carry on. stopAll undoes what start did and cancels the NOTIF_ID
 * notification. ended and received both call it first, then show a finished view or open
 * MainActivity.
 */
package com.dorsavio.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alerta entrante: sirena (máx. 3 min) + parpadeo + vibración, a pantalla completa SOBRE el
 * bloqueo. Al recibir alarm_stop pasa a la vista “terminada”. “Recibido”: para la sirena y
 * abre la pestaña de alertas.
 */
public class AlarmActivity extends Activity {
  /**
   * AlarmService posts the alarm notification under this id, and stopAll cancels it by the same
   * id.
   */
  public static final int NOTIF_ID = 4242;
  /**
   * AlarmService reads this from the messaging thread and then calls runOnUiThread, so it is
   * volatile. onDestroy clears it only while it still points to this instance, so a newer alert's
   * instance is not unset.
   */
  static volatile AlarmActivity current = null;
  /**
   * Not used in this class: AlarmService.showAlarm writes it, and the alarm_stop handling compares
   * against it.
   */
  static volatile String lastEv = null;

  private MediaPlayer player;
  private Vibrator vib;
  /**
   * -1 means no volume is saved; stopAll restores only a value of 0 or more, then resets it to -1.
   */
  private int oldVol = -1;
  /**
   * Runs both the flashing loop and the three-minute cap on the main thread; stopAll's
   * removeCallbacksAndMessages(null) clears both at once.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  private ImageView red, shield;
  /**
   * The first tick flips this to false, so the red image hides (and the shield shows) 0 ms after
   * start.
   */
  private boolean on = true;

  /**
   * Reads the current Intent, which onNewIntent replaces, so this gives the newest alert's event.
   */
  String ev() { return getIntent().getStringExtra("ev"); }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // From API 27 the activity methods replace the window flags used on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
      KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
      if (km != null) km.requestDismissKeyguard(this, null);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    current = this;
    build(getIntent());
    start();
  }
  /** Vista “terminada”: icono verde de visto-bueno + Ver en el lugar del parpadeo. */
  void ended(String t, String s) {
    // Stops effects first so the handler no longer toggles views that setContentView is about to
    // discard.
    stopAll();
    LinearLayout L = new LinearLayout(this);
    L.setOrientation(LinearLayout.VERTICAL);
    L.setGravity(Gravity.CENTER);
    L.setBackgroundColor(Color.WHITE);
    L.setPadding(dp(28), dp(28), dp(28), dp(28));
    // check verde en el lugar de la campana
    TextView ck = new TextView(this);
    ck.setText("✅");
    ck.setTextSize(72);
    ck.setGravity(Gravity.CENTER);
    L.addView(ck);
    TextView m = new TextView(this);
    m.setText(t != null ? t : "Alerta terminada");
    m.setTextSize(24);
    m.setTextColor(Color.parseColor("#1A9C16"));
    m.setGravity(Gravity.CENTER);
    m.setTypeface(Typeface.DEFAULT_BOLD);
    m.setPadding(0, dp(12), 0, 0);
    L.addView(m);
    TextView b = new TextView(this);
    b.setText(s != null ? s : "");
    b.setTextSize(18); b.setTextColor(Color.parseColor("#444444"));
    b.setGravity(Gravity.CENTER); b.setPadding(0, dp(10), 0, dp(24));
    L.addView(b);
    Button ver = new Button(this);
    ver.setText("Ver");
    ver.setAllCaps(false); ver.setTextSize(20); ver.setTextColor(Color.WHITE);
    GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#1A9C16")); bg.setCornerRadius(dp(14));
    ver.setBackground(bg);
    // Goes through received, so it also acknowledges the event and opens the alerts tab.
    ver.setOnClickListener(v -> received());
    L.addView(ver, new LinearLayout.LayoutParams(dp(280), dp(60)));
    setContentView(L);
  }
  /** onCreate solo ocurre la 1ª vez; si ya está abierta y llega otra alerta, monta el extra nuevo. */
  @Override protected void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Without setIntent, ev() and received() would keep reading the first alert's extras.
    setIntent(i);
    build(i);
  }

  /**
   * Scales by screen density and truncates, e.g. 28 at density 2.75 gives 77 px.
   */
  private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

  /** Monta la vista a partir del extra del Intent (se rehace si llega otra alerta). */
  private void build(Intent in) {
    String t = in.getStringExtra("title"), s = in.getStringExtra("body");
    // A police notice is recognised only by the title's leading emoji.
    boolean police = t != null && t.startsWith("\uD83D\uDE93"); // 🚓 aviso de la policía
    LinearLayout L = new LinearLayout(this);
    L.setOrientation(LinearLayout.VERTICAL);
    L.setGravity(Gravity.CENTER);
    L.setBackgroundColor(Color.WHITE);
    L.setPadding(dp(28), dp(28), dp(28), dp(28));

    // Encabezado según tipo de alerta
    TextView big = new TextView(this);
    big.setText(police ? "Aviso de la Policía" : "¡Alerta!");
    big.setTextColor(Color.parseColor(police ? "#0B2A6B" : "#C4160B")); // azul marino / rojo
    big.setTextSize(police ? 30 : 34);
    big.setTypeface(Typeface.DEFAULT_BOLD);
    big.setGravity(Gravity.CENTER);
    big.setPadding(0, police ? 0 : dp(12), 0, police ? dp(8) : 0);
    if (police) L.addView(big);

    // Media: campana (parpadeo) u objeto policial
    FrameLayout img = new FrameLayout(this);
    ImageView blank = new ImageView(this); blank.setImageResource(R.drawable.alert_white);
    red = new ImageView(this); red.setImageResource(R.drawable.alert_red);
    img.addView(blank, new FrameLayout.LayoutParams(dp(240), dp(252)));
    img.addView(red, new FrameLayout.LayoutParams(dp(240), dp(252)));
    // For police, the white image is dropped: red is re-added larger with the shield on top, and
    // the two alternate because the shield starts invisible. Otherwise hiding red reveals the
    // white image beneath it.
    if (police) {
      // Objeto policial en vez de la campana, parpadeando alternado con la imagen roja
      img.removeAllViews();
      shield = new ImageView(this);
      shield.setImageResource(R.drawable.police);
      shield.setVisibility(View.INVISIBLE);
      shield.setScaleType(ImageView.ScaleType.FIT_CENTER);
      shield.setPadding(dp(24), dp(12), dp(24), dp(12));
      img.addView(red, new FrameLayout.LayoutParams(dp(300), dp(315)));
      img.addView(shield, new FrameLayout.LayoutParams(dp(300), dp(315)));
      L.addView(img, new LinearLayout.LayoutParams(dp(300), dp(315)));
    } else {
      shield = null;
      L.addView(img, new LinearLayout.LayoutParams(dp(240), dp(252)));
    }

    if (!police) L.addView(big);
    TextView title = new TextView(this);
    // El título trae "🚨 ¡Alerta! · texto"/"🚓 Aviso de la Policía · texto"; aquí se quita
    // el prefijo, porque el encabezado ya lo muestra.
    title.setText(t == null ? "" : t.replace("\uD83D\uDEA8 \u00A1Alerta! \u00B7 ", "").replace("\uD83D\uDE93 Aviso de la Policía \u00B7 ", ""));
    title.setTextSize(22); title.setTextColor(Color.parseColor("#222222")); title.setGravity(Gravity.CENTER);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    L.addView(title);

    TextView body = new TextView(this);
    // A null or empty body falls back to a default sentence; any other body is shown inside
    // quotes.
    body.setText((s != null && !s.isEmpty()) ? "“" + s + "”" : "Alguien ha escaneado tu código y te avisa.");
    body.setTextSize(18); body.setTextColor(Color.parseColor("#444444")); body.setGravity(Gravity.CENTER);
    body.setPadding(0, dp(10), 0, dp(24));
    L.addView(body);

    Button ok = new Button(this);
    ok.setText("Recibido");
    ok.setAllCaps(false); ok.setTextSize(20); ok.setTextColor(Color.WHITE);
    GradientDrawable bg = new GradientDrawable(); bg.setColor(Color.parseColor("#E8352B")); bg.setCornerRadius(dp(14));
    ok.setBackground(bg);
    ok.setOnClickListener(v -> received());
    L.addView(ok, new LinearLayout.LayoutParams(dp(280), dp(60)));

    setContentView(L);
  }

  private void start() {
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    // Failures are ignored; if reading fails, oldVol stays -1 and stopAll restores nothing.
    try { oldVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
          am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0); } catch (Exception ignored) {}
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      player.setDataSource(this, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.siren));
      // prepare() blocks until ready. Any failure skips only the sound, and vibration and flashing
      // still start.
      player.setLooping(true); player.prepare(); player.start();
    } catch (Exception ignored) {}
    vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    try {
      // Waveform {0,700,300} with repeat index 0: no delay, 700 ms on, 300 ms off, looping from
      // the start until cancel.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) vib.vibrate(VibrationEffect.createWaveform(new long[]{0,700,300}, 0));
      else vib.vibrate(new long[]{0,700,300}, 0);
    } catch (Exception ignored) {}
    // Reposts itself every 600 ms until stopAll clears the handler.
    h.post(new Runnable() { @Override public void run() {
      on = !on;
      if (red != null) red.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
      if (shield != null) shield.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
      h.postDelayed(this, 600);
    }});
    // 3 × 60 × 1000 = 180000 ms. The activity stays open and the image freezes in whatever state
    // it was in.
    h.postDelayed(this::stopAll, 3 * 60 * 1000); // cap a los 3 min
  }

  private void stopAll() {
    // Clearing the handler first stops both the flashing and a pending cap, so calling this twice
    // is harmless.
    h.removeCallbacksAndMessages(null);
    // Nulling player keeps a second call from stopping a released player.
    try { if (player != null) { player.stop(); player.release(); player = null; } } catch (Exception ignored) {}
    try { if (vib != null) vib.cancel(); } catch (Exception ignored) {}
    try { if (oldVol >= 0) ((AudioManager) getSystemService(AUDIO_SERVICE))
            .setStreamVolume(AudioManager.STREAM_ALARM, oldVol, 0); oldVol = -1; } catch (Exception ignored) {}
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
  }

  /** RECIBIDO: para la sirena y abre la pestaña de alertas con el acuse del evento. */
  private void received() {
    // Builds e.g. "/app/?tab=alerts&ack=42" for ev "42", or just the tab URL when ev is null. The
    // flags reuse an open MainActivity, and finish closes the alert.
    stopAll();
    String ev = getIntent().getStringExtra("ev");
    String url = "/app/?tab=alerts" + (ev != null ? ("&ack=" + ev) : "");
    Intent mi = new Intent(this, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("url", url);
    startActivity(mi);
    finish();
  }

  @Override protected void onDestroy() { if (current == this) current = null; stopAll(); super.onDestroy(); }
  /**
   * Back does nothing, so the alert leaves only via its button.
   */
  @Override public void onBackPressed() { /* no cerrable con back: hay que recibirla */ }
}
