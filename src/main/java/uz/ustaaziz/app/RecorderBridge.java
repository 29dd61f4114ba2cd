/*
 * Records microphone audio for the WebView page and hands the result back as base64 text.
 * requestMic asks for RECORD_AUDIO through the activity and reports the answer through
 * window.__uaMicResult. start builds a MediaRecorder that writes to a new file in cache/voice.
 * stop finalizes that file, returns its bytes encoded and deletes it, while cancel throws the file
 * away. The recorder and outFile fields carry state between calls, and the synchronized methods
 * keep calls from the page from interleaving. The expected order is start, then optionally pause,
 * resume or level, then stop or cancel.
 */
package uz.ustaaziz.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

/**
 * MediaRecorder bilan ovoz yozish uchun JS ko'prigi. Chiqish keshdagi faylga yoziladi
 * va stop() da base64 matn bo'lib qaytariladi.
 */
public class RecorderBridge {

  private final MainActivity activity;
  private final WebView webView;
  /**
   * Non-null only between a successful start and the next stop, cancel or release; stop, pause,
   * resume and level treat null as idle.
   */
  private MediaRecorder recorder;
  /**
   * Cleared by deleteFile after stop or cancel, and at the next start.
   */
  private File outFile;
  /** start() tanlagan mimeType. */
  private String outMime = "audio/webm";

  RecorderBridge(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  // JavaScript → Java

  /** Mikrofon ruxsatini so'raydi. Natija: window.__uaMicResult(requestId, ok) */
  @JavascriptInterface
  public void requestMic(String requestId) {
    // The permission request is moved onto the UI thread; exactly one of the two callbacks answers
    // the page.
    activity.runOnUiThread(() ->
        activity.withPermissions(
            new String[]{android.Manifest.permission.RECORD_AUDIO},
            () -> callback(requestId, true),
            () -> callback(requestId, false)));
  }

  private void callback(String requestId, boolean ok) {
    // quote turns requestId into an escaped JS string literal, and the && guard makes the call do
    // nothing if the page has not defined the handler.
    final String js = "window.__uaMicResult&&window.__uaMicResult("
        + JSONObject.quote(requestId) + "," + ok + ")";
    // evaluateJavascript has to run on the WebView's thread, so it is queued there.
    webView.post(() -> webView.evaluateJavascript(js, null));
  }

  /**
   * Yozishni boshlaydi. preferredType ichida mp4/aac/mpeg/m4a bo'lsa yoki API 29 dan past
   * bo'lsa AAC (M4A), aks holda "ogg" bo'lsa Opus/OGG, qolganida Opus/WebM tanlanadi.
   * Qaytaradi: ishlatilayotgan mimeType (xato => "").
   */
  @JavascriptInterface
  public synchronized String start(String preferredType) {
    // Any recorder still running from an earlier start is reset and released, and its file deleted,
    // before a new one is built.
    release();
    deleteFile();
    try {
      // Null counts as an empty type. For example, "audio/webm;codecs=opus" matches no keyword, so
      // on API 29+ it takes the WebM branch, while "audio/mpeg" takes the AAC branch.
      String pt = preferredType == null ? "" : preferredType.toLowerCase();
      // API 31+ uses the Context constructor; older devices use the no-argument one.
      recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? new MediaRecorder(activity) : new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      String ext;
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
          || pt.contains("mp4") || pt.contains("aac") || pt.contains("mpeg") || pt.contains("m4a")) {
        // API 29 dan oldin Opus muhiti bo'lmagan: faqat AAC yo'li ishlaydi.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioSamplingRate(44100);
        outMime = "audio/mp4"; ext = ".m4a";
      } else if (pt.contains("ogg")) {
        recorder.setOutputFormat(MediaRecorder.OutputFormat.OGG);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
        recorder.setAudioSamplingRate(48000);
        outMime = "audio/ogg"; ext = ".ogg";
      } else {
        recorder.setOutputFormat(MediaRecorder.OutputFormat.WEBM);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.OPUS);
        recorder.setAudioSamplingRate(48000);
        outMime = "audio/webm"; ext = ".webm";
      }
      // Mono at 64 kbps applies to all three formats.
      recorder.setAudioChannels(1);
      recorder.setAudioEncodingBitRate(64000);
      File dir = new File(activity.getCacheDir(), "voice");
      if (!dir.exists()) dir.mkdirs();
      outFile = new File(dir, "voice_" + System.currentTimeMillis() + ext);
      recorder.setOutputFile(outFile.getAbsolutePath());
      // prepare must come after every set call and before start, or MediaRecorder throws.
      recorder.prepare();
      recorder.start();
      return outMime;
    } catch (Exception e) {
      release();
      return "";
    }
  }

  /** Yozishni tugatadi; fayl base64 bo'lib qaytariladi ("" — xato). */
  @JavascriptInterface
  public synchronized String stop() {
    if (recorder == null) return "";
    try {
      // stop throws if no valid audio was captured, for example when stop follows start at once;
      // the partial file is then deleted.
      recorder.stop();
    } catch (Exception e) {
      release();
      deleteFile();
      return "";
    }
    // The recorder is released before reading so the output is closed and a new start can begin.
    release();
    // The whole file is buffered in memory: 60 s at 64 kbps is about 480,000 bytes, which becomes
    // about 640,000 base64 characters.
    try (FileInputStream in = new FileInputStream(outFile)) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[16384];
      int n;
      while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
      // NO_WRAP leaves out line breaks so the page can use the string directly.
      return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    } catch (Exception e) {
      return "";
    } finally {
      // The cache file is deleted whether the read succeeded or not.
      deleteFile();
    }
  }

  /** Yozishni bekor qiladi (fayl o'chiriladi). */
  @JavascriptInterface
  public synchronized void cancel() {
    if (recorder != null) {
      // A failing stop is ignored because the output is discarded anyway.
      try { recorder.stop(); } catch (Exception ignored) {}
    }
    release();
    deleteFile();
  }

  /** Yozishni vaqtincha to'xtatadi (pause, API 24+). true — bajarildi. */
  @JavascriptInterface
  public synchronized boolean pause() {
    // pause and resume exist only from API 24, so older devices report false.
    if (recorder == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
    try { recorder.pause(); return true; } catch (Exception e) { return false; }
  }

  /** Pause qilingan yozishni davom ettiradi. */
  @JavascriptInterface
  public synchronized boolean resume() {
    if (recorder == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
    try { recorder.resume(); return true; } catch (Exception e) { return false; }
  }

  /** Jonli mikrofon balandligi (0..1). */
  @JavascriptInterface
  public synchronized double level() {
    if (recorder == null) return 0;
    try {
      // getMaxAmplitude gives the peak since its previous call, so the page's polling interval
      // sets the window.
      int amp = recorder.getMaxAmplitude(); // 0..32767
      // The value is scaled and capped: 10000 gives 0.5, and 20000 or more gives 1.0.
      return Math.min(1.0, amp / 20000.0);
    } catch (Exception e) {
      return 0;
    }
  }

  /** Matnni qurilma buferiga ko'chiradi. */
  @JavascriptInterface
  public void copyText(String text) {
    activity.runOnUiThread(() -> {
      ClipboardManager cm = (ClipboardManager)
          activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
      // Null text is copied as an empty string.
      if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("App_Clip", text == null ? "" : text));
    });
  }

  private void release() {
    if (recorder != null) {
      // reset and release each have their own try, so a failing reset still lets release run.
      try { recorder.reset(); } catch (Exception ignored) {}
      try { recorder.release(); } catch (Exception ignored) {}
      recorder = null;
    }
  }

  private void deleteFile() {
    if (outFile != null) {
      try { outFile.delete(); } catch (Exception ignored) {}
      outFile = null;
    }
  }

  /**
   * Teardown reuses cancel, which stops and deletes any recording in progress.
   */
  synchronized void releaseAll() { cancel(); }
}
