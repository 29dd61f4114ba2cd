package uz.ustaaziz.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Do'kon saytini WebView ichida ochadi va sahifaga ilovaning JS ko'priklarini beradi:
 * UaRecorder (RecorderBridge), UaSpeech (SpeechBridge) va UaIlova (xabarlar, yangilash).
 */
public class MainActivity extends Activity {

  private WebView webView;
  private RecorderBridge recorder;
  private SpeechBridge speech;
  /** So'rov kodi bo'yicha kutilayotgan {ruxsat berildi, rad etildi} javoblari. */
  private final SparseArray<Runnable[]> ruxsatKutilmoqda = new SparseArray<>();
  private int keyingiSorov = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    webView = findViewById(R.id.webview);
    final ProgressBar progress = findViewById(R.id.progress);
    final View splash = findViewById(R.id.splash);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int foiz) {
        progress.setProgress(foiz);
        progress.setVisibility(foiz < 100 ? View.VISIBLE : View.GONE);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        splash.setVisibility(View.GONE);
      }
    });
    recorder = new RecorderBridge(this, webView);
    speech = new SpeechBridge(this, webView);
    webView.addJavascriptInterface(recorder, "UaRecorder");
    webView.addJavascriptInterface(speech, "UaSpeech");
    webView.addJavascriptInterface(new Ilova(), "UaIlova");
    webView.loadUrl(getString(R.string.site_url));
  }

  /** Hamma ruxsat bor bo'lsa granted, aks holda tizim javobiga qarab ikkisidan biri ishlaydi. */
  void withPermissions(String[] perms, Runnable granted, Runnable denied) {
    for (String p : perms) {
      if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
        int kod = keyingiSorov++;
        ruxsatKutilmoqda.put(kod, new Runnable[]{granted, denied});
        requestPermissions(perms, kod);
        return;
      }
    }
    granted.run();
  }

  @Override
  public void onRequestPermissionsResult(int kod, String[] perms, int[] natijalar) {
    Runnable[] javob = ruxsatKutilmoqda.get(kod);
    if (javob == null) return;
    ruxsatKutilmoqda.remove(kod);
    boolean hammasi = natijalar.length > 0;
    for (int n : natijalar) hammasi &= n == PackageManager.PERMISSION_GRANTED;
    javob[hammasi ? 0 : 1].run();
  }

  void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  @Override
  protected void onDestroy() {
    recorder.releaseAll();
    speech.release();
    super.onDestroy();
  }

  /** Admin sahifasi uchun: yangi buyurtma xabarlari va APK yangilash. */
  class Ilova {
    /** Xabarlarni yoqadi; API 33 dan bildirishnoma ruxsati so'raladi, xizmat baribir ishga tushadi. */
    @JavascriptInterface
    public void xabarBoshla(String server, String kalit) {
      runOnUiThread(() -> {
        Runnable boshla = () -> XabarXizmati.boshla(MainActivity.this, server, kalit);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          withPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, boshla, boshla);
        } else {
          boshla.run();
        }
      });
    }

    @JavascriptInterface
    public void ovozSinov() {
      XabarXizmati.sinov(MainActivity.this);
    }

    @JavascriptInterface
    public void xabarToxta() {
      startService(new Intent(MainActivity.this, XabarXizmati.class).setAction(XabarXizmati.ACT_TOXTA));
    }

    @JavascriptInterface
    public void apkYangila(String url) {
      Yangilovchi.boshla(MainActivity.this, webView, url);
    }
  }
}
