package uz.ustaaziz.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import uz.ustaaziz.stub.UstaServer;

/** APK self-update: the page hands Yangilovchi a URL on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YangilovchiTest {

  private final Sahifa sahifa = new Sahifa();
  private final PackageManager pm = sahifa.activity.getPackageManager();
  // Made before the download starts: two threads that each find none would make one apiece.
  private final PackageInstaller installer = pm.getPackageInstaller();
  private UstaServer server;

  @Before
  public void ruxsat() {
    // The receiver is registered once a process; every test here gets a new application.
    ReflectionHelpers.setStaticField(Yangilovchi.class, "qabulQilgichUlangan", false);
    shadowOf(pm).setCanRequestPackageInstalls(true);
  }

  @After
  public void toxta() {
    Sahifa.kut(() -> !(boolean) ReflectionHelpers.getStaticField(Yangilovchi.class, "ishlayapti"));
    server.toxta();
  }

  private List<String> yangila(Path apk, String oxirgiHolat) throws Exception {
    server = new UstaServer(0, "sirli", apk, apk);
    MainActivity.Ilova ilova = sahifa.kopri("UaIlova");
    ilova.apkYangila("http://127.0.0.1:" + server.port() + "/yangi.apk");
    return sahifa.javoblarGacha(oxirgiHolat);
  }

  @Test
  public void ownApkIsDownloadedAndInstalledThroughASession() throws Exception {
    Path apk = Path.of("target/ustaaziz.ap_");
    List<String> holat = yangila(apk, "'tayyor'");
    assertTrue(holat.get(0), holat.get(0).startsWith("uaApkHolat('yuklanmoqda',"));
    assertEquals("uaApkHolat('yuklanmoqda',100)", holat.get(holat.size() - 2));
    assertEquals("uaApkHolat('tayyor',100)", holat.get(holat.size() - 1));
    assertArrayEquals(Files.readAllBytes(apk),
        Files.readAllBytes(new File(sahifa.activity.getCacheDir(), "apk/yangi.apk").toPath()));
    Sahifa.kut(() -> installer.getAllSessions().size() == 1);

    Intent tasdiq = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    sahifa.activity.sendBroadcast(new Intent("uz.ustaaziz.app.ORNATISH_HOLATI")
        .setPackage(sahifa.activity.getPackageName())
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, tasdiq));
    sahifa.javoblar();
    assertEquals(tasdiq.getAction(), shadowOf(sahifa.activity).getNextStartedActivity().getAction());
  }

  @Test
  public void apkOfAnotherPackageIsRefused() throws Exception {
    List<String> holat = yangila(Path.of("/usr/share/android-framework-res/framework-res.apk"), "'xato'");
    assertEquals("uaApkHolat('xato',0)", holat.get(holat.size() - 1));
    assertTrue(holat.stream().noneMatch(s -> s.contains("tayyor")));
    assertEquals(0, installer.getAllSessions().size());
  }
}
