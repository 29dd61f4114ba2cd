package uz.ustaaziz.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The page's side in tests: MainActivity as Android starts it, and the scripts its WebView runs. */
final class Sahifa {
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final WebView webView = activity.findViewById(R.id.webview);
  private String oxirgi;

  @SuppressWarnings("unchecked")
  <T> T kopri(String nom) {
    return (T) shadowOf(webView).getJavascriptInterface(nom);
  }

  /** Gives the system's answer to the activity's last permission request; returns what it asked. */
  String[] ruxsatgaJavob(int natija) {
    ShadowActivity.PermissionsRequest so = shadowOf(activity).getLastRequestedPermission();
    activity.onRequestPermissionsResult(so.requestCode, so.requestedPermissions, new int[]{natija});
    return so.requestedPermissions;
  }

  /** Runs the queued main-thread tasks one at a time; gives each script the page got, after its guard. */
  List<String> javoblar() {
    List<String> js = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    while (!looper.isIdle()) {
      looper.runOneTask();
      String s = shadowOf(webView).getLastEvaluatedJavascript();
      // Every call builds a new string, so identity tells a new script from the one before.
      if (s != null && s != oxirgi) {
        oxirgi = s;
        js.add(s.substring(s.indexOf("&&") + 2));
      }
    }
    return js;
  }

  /** Collects the page's scripts until one contains the text. */
  List<String> javoblarGacha(String matn) {
    List<String> js = new ArrayList<>();
    kut(() -> {
      js.addAll(javoblar());
      return js.stream().anyMatch(s -> s.contains(matn));
    });
    return js;
  }

  static void kut(BooleanSupplier shart) {
    long muddat = System.currentTimeMillis() + 20000;
    while (!shart.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < muddat);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }
}
