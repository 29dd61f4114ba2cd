package uz.ustaaziz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The page's recorder, clipboard and speech bridges, as MainActivity registers them. */
@RunWith(RobolectricTestRunner.class)
public class KopriklarTest {

  private final Sahifa sahifa = new Sahifa();
  private final RecorderBridge recorder = sahifa.kopri("UaRecorder");
  private final SpeechBridge speech = sahifa.kopri("UaSpeech");

  private static void ruxsatBer(String ruxsat) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ruxsat);
  }

  /** Writes what the microphone would have recorded at the running recorder's output path. */
  private File yozilgan(byte[] ovoz) throws Exception {
    MediaRecorder mr = ReflectionHelpers.getField(recorder, "recorder");
    File f = new File(shadowOf(mr).getOutputPath());
    Files.write(f.toPath(), ovoz);
    return f;
  }

  @Test
  public void requestMicAnswersThePageAfterTheSystem() {
    recorder.requestMic("r1");
    sahifa.ruxsatgaJavob(PackageManager.PERMISSION_DENIED);
    assertEquals(List.of("window.__uaMicResult(\"r1\",false)"), sahifa.javoblar());

    ruxsatBer(Manifest.permission.RECORD_AUDIO);
    recorder.requestMic("r2");
    assertEquals(List.of("window.__uaMicResult(\"r2\",true)"), sahifa.javoblar());
  }

  @Test
  public void recordingPicksTheMimeTypeAndHandsOverOrDeletesTheFile() throws Exception {
    assertEquals("audio/ogg", recorder.start("audio/ogg;codecs=opus"));
    assertEquals("audio/webm", recorder.start("audio/webm;codecs=opus"));
    assertEquals("audio/mp4", recorder.start("audio/mp4"));
    assertTrue(recorder.pause());
    assertTrue(recorder.resume());
    byte[] ovoz = {1, 2, 3, 4, 5};
    File f = yozilgan(ovoz);
    assertEquals(Base64.encodeToString(ovoz, Base64.NO_WRAP), recorder.stop());
    assertFalse(f.exists());
    assertEquals("", recorder.stop());

    recorder.start(null);
    f = yozilgan(ovoz);
    recorder.cancel();
    assertFalse(f.exists());
  }

  @Test
  public void copyTextPutsTheTextOnTheClipboard() {
    recorder.copyText("Buyurtma #12");
    ClipboardManager cm = (ClipboardManager) sahifa.activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals("Buyurtma #12", cm.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void speechReportsStartResultAndEnd() {
    ResolveInfo tanish = new ResolveInfo();
    tanish.serviceInfo = new ServiceInfo();
    tanish.serviceInfo.packageName = "org.tanish";
    tanish.serviceInfo.name = "org.tanish.Xizmat";
    shadowOf(sahifa.activity.getPackageManager())
        .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), tanish);
    ruxsatBer(Manifest.permission.RECORD_AUDIO);

    speech.start(" en-US ", false, false);
    assertEquals(List.of("window.__uaSpeechEvent(\"start\",\"\",false)"), sahifa.javoblar());
    ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    assertEquals("en-US", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

    Bundle natija = new Bundle();
    natija.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("salom")));
    sr.triggerOnResults(natija);
    assertEquals(Arrays.asList(
        "window.__uaSpeechEvent(\"result\",\"salom\",true)",
        "window.__uaSpeechEvent(\"audioend\",\"\",false)",
        "window.__uaSpeechEvent(\"end\",\"\",false)"), sahifa.javoblar());
  }

  @Test
  public void speechWithoutPermissionOrRecogniserEndsWithAnError() {
    speech.start("uz-UZ", true, true);
    sahifa.ruxsatgaJavob(PackageManager.PERMISSION_DENIED);
    assertEquals(Arrays.asList(
        "window.__uaSpeechEvent(\"error\",\"not-allowed\",false)",
        "window.__uaSpeechEvent(\"end\",\"\",false)"), sahifa.javoblar());

    ruxsatBer(Manifest.permission.RECORD_AUDIO);
    speech.start("uz-UZ", false, false);
    assertEquals(Arrays.asList(
        "window.__uaSpeechEvent(\"error\",\"service-not-allowed\",false)",
        "window.__uaSpeechEvent(\"end\",\"\",false)"), sahifa.javoblar());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Telefonda ovozni tanish xizmati topilmadi"));
  }

  @Test
  public void destroyingTheActivityDeletesARunningRecording() throws Exception {
    recorder.start("audio/mp4");
    File f = yozilgan(new byte[]{9, 9, 9});
    sahifa.controller.destroy();
    assertFalse(f.exists());
  }
}
