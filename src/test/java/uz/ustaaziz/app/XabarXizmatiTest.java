package uz.ustaaziz.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import uz.ustaaziz.stub.UstaServer;

/** New-order alerts: the page starts, tests and stops XabarXizmati, which polls the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class XabarXizmatiTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences p = app.getSharedPreferences(XabarXizmati.PREFS, 0);
  private final AtomicInteger chalindi = new AtomicInteger();
  private byte[] ovoz;
  private UstaServer server;
  private String manzil;
  private Sahifa sahifa;
  private MainActivity.Ilova ilova;
  private ServiceController<XabarXizmati> xizmat;

  @Before
  public void boshla() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> chalindi.incrementAndGet());
    ovoz = new byte[2000];
    for (int i = 0; i < ovoz.length; i++) ovoz[i] = (byte) i;
    Path f = Files.createTempFile("ovoz", ".wav");
    Files.write(f, ovoz);
    server = new UstaServer(0, "sirli", f, null);
    manzil = "http://127.0.0.1:" + server.port();
    sahifa = new Sahifa();
    ilova = sahifa.kopri("UaIlova");
  }

  @After
  public void toxta() {
    if (xizmat != null) xizmat.destroy();
    server.toxta();
  }

  /** The intent that the page's call started the service with. */
  private Intent boshlanganXizmat() {
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals(XabarXizmati.class.getName(), i.getComponent().getClassName());
    return i;
  }

  /** Runs the service as Android would for the intent that the page's call started. */
  private XabarXizmati ishgaTushir() {
    xizmat = Robolectric.buildService(XabarXizmati.class, boshlanganXizmat()).create().startCommand(0, 1);
    return xizmat.get();
  }

  private List<String> bildirishnomalar(String sarlavha) {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    return shadowOf(nm).getAllNotifications().stream()
        .filter(n -> sarlavha.equals(n.extras.getString(Notification.EXTRA_TITLE)))
        .map(n -> n.extras.getString(Notification.EXTRA_TEXT))
        .collect(Collectors.toList());
  }

  @Test
  public void newOrderAfterTheFirstPollIsNotifiedAndRings() throws Exception {
    server.yangiBuyurtma("eski buyurtma");
    ilova.xabarBoshla(manzil, " sirli ");
    assertEquals(manzil, p.getString(XabarXizmati.K_SERVER, ""));
    assertEquals("sirli", p.getString(XabarXizmati.K_KALIT, ""));
    ishgaTushir();

    Sahifa.kut(() -> p.getLong(XabarXizmati.K_OXIRGI, -1) == 1);
    assertEquals(List.of(), bildirishnomalar("🛒 Yangi buyurtma"));
    assertEquals(0, chalindi.get());
    assertArrayEquals(ovoz, Files.readAllBytes(new File(app.getFilesDir(), "yangi_buyurtma.wav").toPath()));
    assertFalse(p.getString(XabarXizmati.K_OVOZ_V, "").isEmpty());

    server.yangiBuyurtma("2 ta kran, Chilonzor");
    Sahifa.kut(() -> p.getLong(XabarXizmati.K_OXIRGI, -1) == 2);
    assertEquals(List.of("2 ta kran, Chilonzor"), bildirishnomalar("🛒 Yangi buyurtma"));
    assertEquals(1, chalindi.get());
  }

  @Test
  public void wrongKeyShowsInTheOngoingNotification() {
    ilova.xabarBoshla(manzil, "boshqa");
    XabarXizmati x = ishgaTushir();
    Sahifa.kut(() -> "Admin kaliti noto'g'ri — admin panelga qayta kiring".equals(
        shadowOf(x).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT)));
  }

  @Test
  public void soundTestRingsAndPostsTheTestNotification() {
    ilova.ovozSinov();
    ishgaTushir();
    Sahifa.kut(() -> !bildirishnomalar("🔔 Sinov: ovozli xabar ishlayapti").isEmpty());
    assertEquals(1, chalindi.get());
  }

  @Test
  public void alertsStartWithoutNotificationPermissionAndTheStopCallStopsThem() {
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    ilova.xabarBoshla(manzil, "sirli");
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
        sahifa.ruxsatgaJavob(PackageManager.PERMISSION_DENIED));
    assertTrue(p.getBoolean(XabarXizmati.K_YOQ, false));
    boshlanganXizmat();

    ilova.xabarToxta();
    XabarXizmati x = ishgaTushir();
    assertFalse(p.getBoolean(XabarXizmati.K_YOQ, true));
    assertTrue(shadowOf(x).isStoppedBySelf());
  }
}
