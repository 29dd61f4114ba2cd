/*
 * Runs a foreground service that long-polls the server's admin_xabarlar endpoint with the stored
 * key. It posts one notification per returned message, and plays a sound once per batch that holds
 * a yangi_buyurtma entry. The static boshla and sinov write settings into the PREFS store and
 * start the service; onStartCommand starts the tsikl thread once. tsikl re-reads server, key, the
 * enabled flag and the last seen id from those preferences on every pass. ovozTayyorla keeps the
 * sound file in app storage, refreshing it when the server reports a different ovoz_v. The
 * persistent notification shows holat, changed through yangiHolat.
 */
package uz.ustaaziz.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Yangi buyurtmalarni fonda kuzatib boradi va har yangi buyurtmada
 * ovozli bildirishnoma beradi. Ruxsat o'chirilsa xizmat to'xtaydi.
 */
public class XabarXizmati extends Service {

  /**
   * Keys of the PREFS store shared by boshla, onStartCommand, tsikl and ovozTayyorla. K_OXIRGI
   * holds the highest message id already handled, and K_OVOZ_V the sound version last saved.
   */
  static final String PREFS = "usta_admin_xabar";
  static final String K_SERVER = "server";
  static final String K_KALIT = "kalit";
  static final String K_OXIRGI = "oxirgi";
  static final String K_OVOZ_V = "ovoz_v";
  /** Ruxsat holati (null/true = yoq, false = yopilgan). */
  static final String K_YOQ = "yoq";

  /**
   * ACT_TOXTA writes K_YOQ=false and stops the service. ACT_SINOV plays the sound and posts a test
   * notification, and is also the action behind the persistent notification's button.
   */
  static final String ACT_TOXTA = "uz.ustaaziz.TOXTA";
  static final String ACT_SINOV = "uz.ustaaziz.SINOV";

  private static final String KANAL_XIZMAT = "usta_xizmat";
  private static final String KANAL_BUYURTMA = "usta_buyurtma_v2";
  /**
   * oldingaChiq always posts under this one id, so a new status text replaces the persistent
   * notification instead of adding another.
   */
  private static final int ID_XIZMAT = 4101;

  /**
   * Written on the main thread in onStartCommand and onDestroy and read by the poll thread, hence
   * volatile. It also stops a second tsikl thread from being started.
   */
  private volatile boolean ishlayapti = false;
  private Thread oqim;
  /**
   * Last status shown. yangiHolat compares against it to skip repeated notification updates, and
   * onStartCommand re-posts it on every start.
   */
  private volatile String holat = "Ulanmoqda...";
  private PowerManager.WakeLock wakeLock;
  /** Har xabar alohida bildirishnoma bo'lishi uchun. */
  private int bildirishSoni = 0;

  // ===================== Chaqiruvlar =====================

  /** Sozlamalarni saqlaydi, ruxsatni yoqadi va kalit bo'lsa
   *  xizmatni ishga tushiradi. */
  static void boshla(Context ctx, String server, String kalit) {
    // Settings are written before the start, so a running tsikl picks up a new server or key on
    // its next pass without a restart.
    SharedPreferences p = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
    SharedPreferences.Editor e = p.edit();
    // A blank or whitespace-only key is ignored and any stored key stays. A different key clears
    // K_OXIRGI, so tsikl polls with since=-1 and sets a fresh baseline without announcing old
    // messages.
    if (kalit != null && !kalit.trim().isEmpty()) {
      // Kalit o'zgarsa oxirgi ko'rilgan id tashlanadi
      if (!kalit.trim().equals(p.getString(K_KALIT, ""))) e.remove(K_OXIRGI);
      e.putString(K_KALIT, kalit.trim());
    }
    if (server != null && !server.isEmpty()) e.putString(K_SERVER, server);
    e.putBoolean(K_YOQ, true).apply();
    // The enabled flag is saved even without a key, but the service only starts when a non-empty
    // key is stored, from this call or an earlier one.
    if (p.getString(K_KALIT, "").isEmpty()) return;
    Intent i = new Intent(ctx, XabarXizmati.class);
    try {
      // On API 26+ the service is started as a foreground service, and oldingaChiq in onCreate and
      // onStartCommand then calls startForeground. A refused start is swallowed and not retried
      // here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Exception e2) { /* keyinchalik urinamiz */ }
  }

  /** Ovozni sinashni ishga tushiradi. */
  static void sinov(Context ctx) {
    Intent i = new Intent(ctx, XabarXizmati.class).setAction(ACT_SINOV);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
      else ctx.startService(i);
    } catch (Exception e) { /* e'tiborsiz */ }
  }

  // ===================== Hayot sikli =====================

  @Override
  public void onCreate() {
    super.onCreate();
    // Channels are created before the first startForeground because the notification names
    // KANAL_XIZMAT.
    kanallar();
    oldingaChiq("Yangi buyurtmalar kuzatilmoqda");
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UstaAdmin:xabar");
      // The lock is acquired once with no timeout, so the CPU keeps running for the poll loop
      // until onDestroy releases it.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
    } catch (Exception e) { /* uxlash yo'q — baribir ishlaydi */ }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // startForegroundService chaqirgandan keyin tizim talab qiladi
    oldingaChiq(holat);
    // When the system restarts the service after START_STICKY, intent may be null; act is then
    // null and only the poll thread is started.
    String act = intent != null ? intent.getAction() : null;
    if (ACT_TOXTA.equals(act)) {
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(K_YOQ, false).apply();
      stopSelf();
      return START_NOT_STICKY;
    }
    if (ACT_SINOV.equals(act)) {
      // Playback runs on its own thread because chal blocks for up to 15 s. There is no return
      // after this branch, so a test start also launches the poll thread if it is not running.
      new Thread(() -> {
        ovozTayyorla(false);
        chal();
        bildir("🔔 Sinov: ovozli xabar ishlayapti", "Yangi buyurtma kelganda xuddi shunday gapiradi.");
      }).start();
    }
    if (!ishlayapti) {
      ishlayapti = true;
      oqim = new Thread(this::tsikl, "UstaAdmin-Xabar");
      oqim.start();
    }
    // Tizim o'ldirsa o'zi tiklasin
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent i) { return null; }

  @Override
  public void onDestroy() {
    // Clearing the flag ends tsikl after its current pass; the interrupt cuts short a uxla sleep
    // so the flag is seen sooner.
    ishlayapti = false;
    if (oqim != null) oqim.interrupt();
    try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception e) { }
    super.onDestroy();
  }

  // ===================== Asosiy tsikl =====================

  private void tsikl() {
    // Starting at 0 forces a sound check on the first pass. xato counts consecutive failures for
    // the backoff below.
    long songOvozTekshir = 0;
    int xato = 0;
    while (ishlayapti) {
      SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
      String server = p.getString(K_SERVER, "");
      String kalit = p.getString(K_KALIT, "");
      // A missing K_YOQ counts as enabled; after ACT_TOXTA writes false, the thread stops the
      // service here on its next pass.
      if (!p.getBoolean(K_YOQ, true)) { stopSelf(); return; }
      if (server.isEmpty() || kalit.isEmpty()) {
        yangiHolat("Admin kaliti kiritilmagan");
        // With no server or key the loop only idles, checking the preferences again every 30 s.
        uxla(30000); continue;
      }
      try {
        // Ovoz paketi: ishga tushganda va 6 soatda bir tekshiramiz
        if (System.currentTimeMillis() - songOvozTekshir > 6 * 60 * 60 * 1000L
            || !ovozFayl().exists()) {
          // With false, the network is used only when the file is missing or 1000 bytes or
          // smaller, so the six-hourly check is usually local.
          ovozTayyorla(false);
          songOvozTekshir = System.currentTimeMillis();
        }
        // -1 means no id has been recorded yet for this key.
        long since = p.getLong(K_OXIRGI, -1);
        // Long-poll so'rovi (kutish=25)
        String js = olish(server + "/api?action=admin_xabarlar&kutish=25&since=" + since,
            kalit, 45000);
        // A body that is not JSON throws and takes the same backoff path as a network failure.
        JSONObject d = new JSONObject(js);
        xato = 0;
        yangiHolat("Ulangan — yangi buyurtmalar kuzatilmoqda");

        String ovozV = d.optString("ovoz_v", "");
        // A server version that differs from the saved one forces a download even when a valid
        // file exists.
        if (!ovozV.isEmpty() && !ovozV.equals(p.getString(K_OVOZ_V, ""))) {
          ovozTayyorla(true);   // yangi ovoz bor — yangilab olamiz
        }

        JSONArray xabarlar = d.optJSONArray("xabarlar");
        long oxirgi = d.optLong("oxirgi", since);
        // Requiring since >= 0 keeps the backlog silent on the first poll. For example, with
        // since=-1 and a reply of oxirgi=120 plus five messages, nothing is shown and 120 is
        // stored.
        if (since >= 0 && xabarlar != null && xabarlar.length() > 0) {
          boolean ovozliBor = false;
          for (int i = 0; i < xabarlar.length(); i++) {
            JSONObject x = xabarlar.getJSONObject(i);
            boolean buyurtma = "yangi_buyurtma".equals(x.optString("tur"));
            if (buyurtma) ovozliBor = true;
            bildir(buyurtma ? "🛒 Yangi buyurtma" : "🔔 Yangi xabar", x.optString("matn"));
            oxirgi = Math.max(oxirgi, x.optLong("id"));
          }
          // Ovozli signal faqat yangi_buyurtma turida
          if (ovozliBor) chal();
        }
        // Clamping to 0 means that after one successful poll since is never -1 again, even if the
        // reply has no oxirgi.
        p.edit().putLong(K_OXIRGI, Math.max(oxirgi, 0)).apply();
      } catch (Exception e) {
        xato++;
        String msg = String.valueOf(e.getMessage());
        // This relies on olish throwing with the message "HTTP <code>" for any non-200 reply.
        boolean kalitXato = msg.contains("403");
        yangiHolat(kalitXato
            ? "Admin kaliti noto'g'ri — admin panelga qayta kiring"
            : "Internet yo'q — qayta ulanmoqda...");
        // Network backoff grows by 2 s per failure: 2 s, 4 s, 6 s, up to 30 s from the 15th
        // failure. A rejected key waits 60 s.
        uxla(kalitXato ? 60000 : Math.min(30000, 2000L * xato));
      }
    }
  }

  /**
   * The caller's read timeout (45 s) must exceed the server-side hold asked for with kutish=25.
   * The key travels in the X-Hisob-Kalit header, and caching is disabled so each poll reaches the
   * server.
   */
  private static String olish(String urlStr, String kalit, int timeout) throws Exception {
    HttpURLConnection c = (HttpURLConnection)
        new URL(urlStr).openConnection();
    c.setConnectTimeout(15000);
    c.setReadTimeout(timeout);
    c.setUseCaches(false);
    c.setRequestProperty("X-Hisob-Kalit", kalit);
    c.setRequestProperty("Cache-Control", "no-store");
    try {
      int kod = c.getResponseCode();
      if (kod != 200) throw new Exception("HTTP " + kod);
      return new String(oqi(c.getInputStream()), "UTF-8");
    } finally { c.disconnect(); }
  }

  /**
   * Reads 8 KB chunks until end of stream and closes the stream itself, so callers must not reuse
   * it.
   */
  private static byte[] oqi(InputStream in) throws Exception {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] parca = new byte[8192];
    int n;
    while ((n = in.read(parca)) > 0) buf.write(parca, 0, n);
    in.close();
    return buf.toByteArray();
  }

  private void uxla(long ms) {
    // Interrupts are swallowed, so callers must check ishlayapti after sleeping.
    try { Thread.sleep(ms); } catch (InterruptedException e) { }
  }

  // ===================== Ovoz =====================

  private File ovozFayl() {
    return new File(getFilesDir(), "yangi_buyurtma.wav");
  }

  /** Serverdan yangi buyurtma ovozini yuklab oladi. */
  private void ovozTayyorla(boolean majburiy) {
    try {
      SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
      File f = ovozFayl();
      // Without majburiy, a file over 1000 bytes is kept as is. The same 1000-byte threshold
      // decides in chal whether the file is played.
      if (!majburiy && f.exists() && f.length() > 1000) return;
      HttpURLConnection c = (HttpURLConnection)
          new URL(p.getString(K_SERVER, "") + "/api?action=admin_ovoz&t=yangi_buyurtma")
              .openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(60000);
      c.setRequestProperty("X-Hisob-Kalit", p.getString(K_KALIT, ""));
      try {
        if (c.getResponseCode() != 200) return;
        byte[] b = oqi(c.getInputStream());
        // Replies under 1000 bytes leave the current file and K_OVOZ_V untouched.
        if (b.length < 1000) return;
        // Avval vaqtinchalikka yozamiz: yarim yozilsa eski fayl buzilmasin
        File tmp = new File(getFilesDir(), "yangi_buyurtma.tmp");
        try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(b); }
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        String v = c.getHeaderField("X-Ovoz-V");
        // The version is saved only after the file is in place. Without an X-Ovoz-V header nothing
        // is saved, and a later poll with a differing ovoz_v forces the download again.
        if (v != null) p.edit().putString(K_OVOZ_V, v).apply();
      } finally { c.disconnect(); }
    } catch (Exception e) { /* ovozsiz ham ishlashda davom etamiz */ }
  }

  /** Fonda ham ovozning balandligini oshirib, bir marta chaladi. */
  private synchronized void chal() {
    // synchronized so a test sound and an order sound play one after another rather than together.
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    int oldin = am.getStreamVolume(AudioManager.STREAM_ALARM);
    boolean ozgardi = false;
    // Raises alarm volume to at least 80% of max and never below 1. For example, max=7 gives
    // round(5.6)=6; a current level of 3 is set to 6 and restored to 3 afterwards.
    int kamida = Math.max(1, Math.round(max * 0.8f));
    if (oldin < kamida) {
      try { am.setStreamVolume(AudioManager.STREAM_ALARM, kamida, 0); ozgardi = true; }
      catch (Exception ignore) { }
    }
    AudioAttributes aa = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
    AudioFocusRequest fokus = null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Transient, may-duck focus lets other audio lower its volume briefly instead of stopping.
        AudioFocusRequest fr = new AudioFocusRequest
            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(aa).build();
        am.requestAudioFocus(fr);
        fokus = fr;
      }
    } catch (Exception ignore) { }
    MediaPlayer mp = null;
    try {
      mp = new MediaPlayer();
      mp.setAudioAttributes(aa);
      File f = ovozFayl();
      // Falls back to the default notification ringtone when no usable downloaded file exists.
      if (f.exists() && f.length() > 1000) mp.setDataSource(f.getAbsolutePath());
      else mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      mp.prepare();
      mp.start();
      long boshlanish = System.currentTimeMillis();
      while (mp.isPlaying() && System.currentTimeMillis() - boshlanish < 15000) uxla(100);
      mp.release();
      mp = null;
    } catch (Exception e) {
      if (mp != null) try { mp.release(); } catch (Exception ignore) { }
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fokus != null)
        am.abandonAudioFocusRequest(fokus);
    } catch (Exception ignore) { }
    // The volume is restored only when this call changed it.
    if (ozgardi) try { am.setStreamVolume(AudioManager.STREAM_ALARM, oldin, 0); } catch (Exception ignore) { }
  }

  // ===================== Bildirishnomalar =====================

  private void kanallar() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel x = new NotificationChannel(KANAL_XIZMAT,
        "Kuzatuv (doimiy)", NotificationManager.IMPORTANCE_MIN);
    x.setShowBadge(false);
    nm.createNotificationChannel(x);

    NotificationChannel b = new NotificationChannel(KANAL_BUYURTMA,
        "Yangi buyurtmalar", NotificationManager.IMPORTANCE_HIGH);
    // The order channel has no sound of its own because chal plays audio separately; it still
    // vibrates and can bypass Do Not Disturb.
    b.setSound(null, null);   // ovozni MediaPlayer o'zi chaladi
    b.enableVibration(true);
    b.setVibrationPattern(new long[]{0, 400, 200, 400});
    b.setBypassDnd(true);     // sokin rejimda ham signal kelsin
    b.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(b);
  }

  private PendingIntent ochish() {
    Intent i = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // Every notification shares request code 0, so they all reuse one PendingIntent that opens
    // MainActivity. The immutable flag is required for PendingIntents on API 31+.
    int fl = PendingIntent.FLAG_UPDATE_CURRENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) fl |= PendingIntent.FLAG_IMMUTABLE;
    return PendingIntent.getActivity(this, 0, i, fl);
  }

  @SuppressWarnings("deprecation")
  private Notification.Builder quruvchi(String kanal) {
    Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, kanal) : new Notification.Builder(this);
    return nb.setSmallIcon(R.drawable.ic_xabar).setContentIntent(ochish());
  }

  private void oldingaChiq(String text) {
    Intent i = new Intent(this, XabarXizmati.class).setAction(ACT_SINOV);
    // The test button starts the service via getForegroundService on API 26+, matching the
    // startForeground call that onStartCommand makes.
    PendingIntent sinov = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? PendingIntent.getForegroundService(this, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
        : PendingIntent.getService(this, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    Notification n = quruvchi(KANAL_XIZMAT)
        .setContentTitle("Usta Admin").setContentText(text)
        .setOngoing(true)
        .addAction(0, "🔊 Ovozni sinash", sinov)
        .build();
    // startForeground is also how the status text is updated; it is called again with the same id
    // on every change.
    try {
      // Android 14: xizmat turi aniq ko'rsatilishi shart
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(ID_XIZMAT, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      } else {
        startForeground(ID_XIZMAT, n);
      }
    } catch (Exception e) { /* keyingi startForegroundService chaqiriqlarida tiklanadi */ }
  }

  private void yangiHolat(String text) {
    // Repeated statuses do not re-post the notification, which tsikl would otherwise do on every
    // poll.
    if (text.equals(holat)) return;
    holat = text;
    oldingaChiq(text);
  }

  private void bildir(String sarlavha, String matn) {
    Notification n = quruvchi(KANAL_BUYURTMA)
        .setContentTitle(sarlavha)
        .setContentText(matn)
        .setStyle(new Notification.BigTextStyle().bigText(matn))
        .setAutoCancel(true)
        .setPriority(Notification.PRIORITY_MAX)
        .setCategory(Notification.CATEGORY_ALARM)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setWhen(System.currentTimeMillis())
        .setShowWhen(true)
        .build();
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Ids cycle through 5000 to 5049, so the 51st message replaces the first; for example,
      // bildirishSoni=53 gives id 5003.
      nm.notify(5000 + (bildirishSoni++ % 50), n);
    } catch (Exception e) { /* bildirishnoma ruxsati yo'q */ }
  }
}
