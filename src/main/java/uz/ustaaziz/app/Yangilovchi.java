/*
 * Downloads an APK from a given URL into the cache, checks that its package name matches this app,
 * and installs it through a PackageInstaller session. Progress reaches the page through
 * window.uaApkHolat. boshla stores the Activity and WebView in static fields that every later step
 * uses, registers the result receiver once per process, and starts one worker thread; ishlayapti
 * refuses a second run until yuklab ends. On API 26+ without install permission, ruxsatBilanOrnat
 * opens the settings screen and polls for up to 3 minutes before apkOrnat writes and commits the
 * session. The commit result reaches the receiver, which opens the system confirmation when
 * needed.
 */
package uz.ustaaziz.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** O'z-o'zini yangilash:
 *  1) APK-ni ilova keshiga yuklaydi;
 *  2) kerak bo'lsa "noma'lum ilovalar" ruxsatini so'raydi;
 *  3) PackageInstaller sessiyasi orqali o'rnatadi.
 * Holat sahifaga window.uaApkHolat orqali yetkaziladi. */
public final class Yangilovchi {

  /** PendingIntent action — o'rnatish holati BROADCAST orqali qaytadi. */
  private static final String ORNATISH_HOLATI = "uz.ustaaziz.app.ORNATISH_HOLATI";

  private static volatile boolean ishlayapti = false;
  private static volatile boolean qabulQilgichUlangan = false;
  /**
   * Each boshla call overwrites these, so status updates go to the most recent caller's page.
   */
  private static Activity faol;
  private static WebView veb;

  private Yangilovchi() { }

  /** O'rnatish holatini sahifaga yetkazadi: holat = 'yuklanmoqda'|'tayyor'|'xato'. */
  private static void jsHolat(String holat, int foiz) {
    // Fields are copied to locals so a later boshla cannot swap the target mid-call; before any
    // boshla this does nothing. holat is placed between single quotes as is, and each caller
    // passes one of three fixed words.
    final Activity a = faol;
    final WebView w = veb;
    if (a == null || w == null) return;
    a.runOnUiThread(new Runnable() { public void run() {
      try {
        w.evaluateJavascript(
            "window.uaApkHolat&&uaApkHolat('" + holat + "'," + foiz + ")", null);
      } catch (Throwable t) { }
    }});
  }

  /** Yuklab olish va o'rnatishni fonda boshlaydi (bir vaqtda bittasi). */
  public static synchronized void boshla(final Activity activity, final WebView webView, final String url) {
    faol = activity;
    veb = webView;
    // Registration comes before the busy check, so the receiver exists even when a download is
    // already in progress.
    qabulQilgichniUlash(activity);
    if (ishlayapti) return;
    ishlayapti = true;
    new Thread(new Runnable() { public void run() { yuklab(url); } }).start();
  }

  @SuppressWarnings("deprecation")
  private static void yuklab(String url) {
    try {
      File papka = new File(faol.getCacheDir(), "apk");
      papka.mkdirs();
      File apk = new File(papka, "yangi.apk");

      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      c.setInstanceFollowRedirects(true);
      // Sessiya kukisini uzatamiz
      try {
        // The WebView's cookies for the URL are sent so the download uses the same session as the
        // page.
        String kuki = CookieManager.getInstance().getCookie(url);
        if (kuki != null) c.setRequestProperty("Cookie", kuki);
      } catch (Throwable t) { }

      int kod = c.getResponseCode();
      if (kod != 200) { c.disconnect(); throw new IOException("HTTP " + kod); }
      // Stays -1 when Content-Length is missing or unparsable, and then no percentage is reported
      // during the download.
      long hammasi = -1;
      try {
        String cl = c.getHeaderField("Content-Length");
        if (cl != null) hammasi = Long.parseLong(cl.trim());
      } catch (Throwable t) { }

      InputStream in = c.getInputStream();
      OutputStream out = null;
      long yuklandi = 0;
      int oldingiFoiz = -1;
      try {
        out = new FileOutputStream(apk);
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
          out.write(buf, 0, n);
          yuklandi += n;
          if (hammasi > 0) {
            // For example, 3,000,000 of 12,000,000 bytes gives 25. The page is called only when
            // the integer changes, so at most 101 times.
            int foiz = (int) (yuklandi * 100 / hammasi);
            if (foiz != oldingiFoiz) { oldingiFoiz = foiz; jsHolat("yuklanmoqda", foiz); }
          }
        }
      } finally {
        try { if (out != null) out.close(); } catch (Throwable t) { }
        try { in.close(); } catch (Throwable t) { }
        c.disconnect();
      }
      // Files under 1024 bytes are rejected as empty.
      if (apk.length() < 1024) throw new IOException("bo'sh fayl");
      // Faqat shu ilovaning o'z paketi o'rnatiladi; imzo mosligini tizim tekshiradi
      PackageInfo pinfo = faol.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
      // A null result means the file could not be parsed as a package; a null or foreign package
      // name deletes the file.
      if (pinfo == null || !faol.getPackageName().equals(pinfo.packageName)) {
        apk.delete();
        throw new IOException("noto'g'ri paket");
      }
      jsHolat("tayyor", 100);

      ruxsatBilanOrnat(apk);
    } catch (Throwable t) {
      jsHolat("xato", 0);
    } finally {
      // The flag is cleared only here, after ruxsatBilanOrnat returns, so it stays set during the
      // permission wait of up to 3 minutes.
      ishlayapti = false;
    }
  }

  /** "Noma'lum ilovalar" ruxsatini tekshiradi; yo'q bo'lsa sozlama
   *  ekranini ochadi va ruxsat berilguncha (3 daqiqagacha) kutadi. */
  private static void ruxsatBilanOrnat(final File apk) throws InterruptedException {
    final Activity a = faol;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !a.getPackageManager().canRequestPackageInstalls()) {
      a.runOnUiThread(new Runnable() { public void run() {
        try {
          Intent it = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + a.getPackageName()));
          a.startActivity(it);
        } catch (Throwable t) { jsHolat("xato", 0); }
      }});
      // Foydalanuvchi ruxsat berib qaytgunga qadar poll — 3 minutgacha
      long muddat = System.currentTimeMillis() + 180000;
      // Checks every 800 ms until the permission is granted or the 180000 ms deadline passes,
      // which reports xato.
      while (!a.getPackageManager().canRequestPackageInstalls()) {
        if (System.currentTimeMillis() > muddat) { jsHolat("xato", 0); return; }
        Thread.sleep(800);
      }
    }
    apkOrnat(a, apk);
  }

  private static void apkOrnat(Activity a, File apk) {
    PackageInstaller.Session s = null;
    try {
      PackageInstaller pi = a.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams prm = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // Iloji bo'lsa foydalanuvchi tasdig'isiz yangilash so'raladi
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) prm.setRequireUserAction(
          PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

      // The session is created, opened, written and fsynced in that order before commit. Any
      // failure abandons it so no half-written session remains.
      int sessionId = pi.createSession(prm);
      s = pi.openSession(sessionId);
      InputStream in = new FileInputStream(apk);
      OutputStream out = null;
      try {
        out = s.openWrite("ilova.apk", 0, apk.length());
        byte[] b = new byte[65536];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        s.fsync(out);
      } finally {
        try { if (out != null) out.close(); } catch (Throwable t) { }
        try { in.close(); } catch (Throwable t) { }
      }

      // Natijani BroadcastReceiver qabul qiladi (qabulQilgichniUlash).
      Intent it = new Intent(ORNATISH_HOLATI).setPackage(a.getPackageName());
      int fl = PendingIntent.FLAG_UPDATE_CURRENT;
      // Request code sessionId gives each session its own PendingIntent. The mutable flag on API
      // 31+ lets the installer add EXTRA_STATUS to the broadcast.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) fl |= PendingIntent.FLAG_MUTABLE;
      PendingIntent pd = PendingIntent.getBroadcast(a.getApplicationContext(),
          sessionId, it, fl);
      s.commit(pd.getIntentSender());
    } catch (Throwable t) {
      if (s != null) try { s.abandon(); } catch (Throwable e) { }
      jsHolat("xato", 0);
    } finally {
      if (s != null) try { s.close(); } catch (Throwable t) { }
    }
  }

  /** commit() natijasi uchun qabulQilgich — STATUS_PENDING_USER_ACTION bo'lsa,
   *  tizim chiqargan "O'rnatish" intentini ochamiz. */
  private static synchronized void qabulQilgichniUlash(final Activity a) {
    if (qabulQilgichUlangan) return;
    BroadcastReceiver r = new BroadcastReceiver() {
      public void onReceive(Context ctx, Intent it) {
        // A missing status reads as -999 and, like any status other than success or pending, is
        // reported as xato.
        int holat = it.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        if (holat == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          Intent c = it.getParcelableExtra(Intent.EXTRA_INTENT);
          if (c != null) {
            c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK lets the confirmation open from the receiver context when no Activity is
            // stored.
            try { if (faol != null) faol.startActivity(c); else ctx.startActivity(c); }
            catch (Throwable t) { jsHolat("xato", 0); }
          }
        } else if (holat != PackageInstaller.STATUS_SUCCESS) {
          jsHolat("xato", 0);
        }
      }
    };
    Context ac = a.getApplicationContext();
    // API 33+ requires an export flag for runtime receivers; NOT_EXPORTED limits delivery to this
    // app's own broadcasts.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ac.registerReceiver(r, new IntentFilter(ORNATISH_HOLATI), Context.RECEIVER_NOT_EXPORTED);
    } else {
      ac.registerReceiver(r, new IntentFilter(ORNATISH_HOLATI));
    }
    // The receiver lives on the application context and is never unregistered; this flag prevents
    // duplicate registrations.
    qabulQilgichUlangan = true;
  }
}
