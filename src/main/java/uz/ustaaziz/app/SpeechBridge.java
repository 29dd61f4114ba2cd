/*
 * Drives the platform SpeechRecognizer for the page and reports its progress as events through
 * window.__uaSpeechEvent. Calls from the page are moved onto the UI thread, where all recognizer
 * work happens. start stores the options and asks for RECORD_AUDIO; begin marks the session
 * active, and listen creates a fresh recognizer for each listening pass. Listener turns recognizer
 * callbacks into events. In continuous mode it restarts listen after results or silence; otherwise
 * it tears the recognizer down. finish emits "end" only while active is true, so a session ends
 * once.
 */
package uz.ustaaziz.app;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Tizim SpeechRecognizer orqali ovozni tanish uchun JS ko'prigi. Hodisalar
 * window.__uaSpeechEvent(type, value, isFinal) orqali sahifaga yuboriladi.
 */
public class SpeechBridge {

  private final MainActivity activity;
  private final WebView webView;
  private SpeechRecognizer recognizer;
  /**
   * True from begin until finish or release; finish checks it so "end" is sent only once per
   * session.
   */
  private boolean active = false;
  /**
   * Cleared by stop, abort and release so that pending onResults or onError callbacks do not
   * restart listening.
   */
  private boolean continuous = false;
  /**
   * Passed as EXTRA_PARTIAL_RESULTS, so partial results arrive only when this is set.
   */
  private boolean interim = false;
  private String lang = "uz-UZ";

  SpeechBridge(MainActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @JavascriptInterface
  public void start(String langTag, boolean wantContinuous, boolean wantInterim) {
    activity.runOnUiThread(() -> {
      // A blank or null tag falls back to uz-UZ, and " en-US " becomes "en-US".
      lang = langTag == null || langTag.trim().isEmpty() ? "uz-UZ" : langTag.trim();
      continuous = wantContinuous;
      interim = wantInterim;
      // On denial the page gets error "not-allowed" then "end", and active stays false.
      activity.withPermissions(
          new String[]{Manifest.permission.RECORD_AUDIO},
          this::begin,
          () -> { emit("error", "not-allowed", false); emit("end", "", false); });
    });
  }

  @JavascriptInterface
  public void stop() {
    activity.runOnUiThread(() -> {
      continuous = false;
      // stopListening lets the recognizer deliver a final onResults, which then ends the session
      // because continuous is now false. With no recognizer but an active session, "end" is sent
      // directly.
      if (recognizer != null) recognizer.stopListening();
      else if (active) finish();
    });
  }

  @JavascriptInterface
  public void abort() {
    activity.runOnUiThread(() -> {
      // Does nothing when idle; otherwise the recognizer is destroyed so no more callbacks arrive,
      // and the session ends without a result.
      if (!active) return;
      continuous = false;
      destroyRecognizer();
      finish();
    });
  }

  private void begin() {
    // With no recognition service, the page gets an error and "end", and active is never set.
    if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
      emit("error", "service-not-allowed", false);
      emit("end", "", false);
      activity.toast("Telefonda ovozni tanish xizmati topilmadi. Google ilovasini o'rnating yoki yangilang.");
      return;
    }
    destroyRecognizer();
    active = true;
    emit("start", "", false);
    listen();
  }

  private void listen() {
    // Every pass, restarts included, gets a new recognizer bound to a new Listener.
    destroyRecognizer();
    recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
    recognizer.setRecognitionListener(new Listener());
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interim);
    // Only one hypothesis is asked for, and firstResult reads it.
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, activity.getPackageName());
    try {
      recognizer.startListening(intent);
    } catch (Exception e) {
      emit("error", "audio-capture", false);
      destroyRecognizer();
      finish();
    }
  }

  private void finish() {
    if (!active) return;
    active = false;
    emit("end", "", false);
  }

  private void destroyRecognizer() {
    if (recognizer != null) {
      try { recognizer.cancel(); } catch (Exception ignored) {}
      try { recognizer.destroy(); } catch (Exception ignored) {}
      recognizer = null;
    }
  }

  /**
   * Tears down quietly: unlike abort, no "end" event is sent.
   */
  void release() {
    continuous = false;
    destroyRecognizer();
    active = false;
  }

  private void emit(String type, String value, boolean isFinal) {
    // type and value are quoted as JS string literals; isFinal is written as a bare true or false.
    String js = "window.__uaSpeechEvent&&window.__uaSpeechEvent("
        + JSONObject.quote(type) + "," + JSONObject.quote(value == null ? "" : value) + "," + isFinal + ")";
    webView.post(() -> webView.evaluateJavascript(js, null));
  }

  private static String firstResult(Bundle bundle) {
    if (bundle == null) return null;
    ArrayList<String> values = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  private class Listener implements RecognitionListener {
    @Override public void onReadyForSpeech(Bundle params) { emit("audiostart", "", false); }
    @Override public void onBeginningOfSpeech() { emit("speechstart", "", false); }
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() { emit("speechend", "", false); }
    @Override public void onPartialResults(Bundle partialResults) {
      String text = firstResult(partialResults);
      // Empty partial results are skipped.
      if (text != null && !text.isEmpty()) emit("result", text, false);
    }
    @Override public void onEvent(int eventType, Bundle params) {}

    @Override public void onResults(Bundle results) {
      String text = firstResult(results);
      // An empty final result is reported as "nomatch".
      if (text != null && !text.isEmpty()) emit("result", text, true);
      else emit("nomatch", "", false);
      // In continuous mode a new pass starts without sending "end", so the page keeps receiving
      // results.
      if (continuous && active) listen();
      else {
        destroyRecognizer();
        emit("audioend", "", false);
        finish();
      }
    }

    @Override public void onError(int error) {
      String code;
      // Recognizer errors map to error names in the style of the Web Speech API; anything
      // unlisted, such as a busy recognizer, is reported as "aborted".
      switch (error) {
        case SpeechRecognizer.ERROR_AUDIO: code = "audio-capture"; break;
        case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: code = "not-allowed"; break;
        case SpeechRecognizer.ERROR_NETWORK:
        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: code = "network"; break;
        case SpeechRecognizer.ERROR_NO_MATCH:
        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: code = "no-speech"; break;
        case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
        case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: code = "language-not-supported"; break;
        case SpeechRecognizer.ERROR_SERVER: code = "network"; break;
        default: code = "aborted"; break;
      }
      // Uzluksiz rejimda jimlik xato emas: tinglash qayta boshlanadi.
      if (continuous && active && code.equals("no-speech")) {
        // No error event reaches the page here; listening simply restarts.
        listen();
        return;
      }
      // The recognizer is destroyed before the events are sent, and the page then sees the error
      // followed by "end".
      destroyRecognizer();
      emit("error", code, false);
      finish();
    }
  }
}
