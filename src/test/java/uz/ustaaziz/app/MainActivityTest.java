package uz.ustaaziz.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The launch: also the README's way to start the app in its host here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void launchLoadsTheSiteAndHidesTheSplashWhenThePageHasLoaded() {
    Sahifa sahifa = new Sahifa();
    ShadowWebView veb = shadowOf(sahifa.webView);
    String url = sahifa.activity.getString(R.string.site_url);
    assertEquals(url, veb.getLastLoadedUrl());
    assertTrue(sahifa.webView.getSettings().getJavaScriptEnabled());
    View splash = sahifa.activity.findViewById(R.id.splash);
    assertEquals(View.VISIBLE, splash.getVisibility());

    ProgressBar progress = sahifa.activity.findViewById(R.id.progress);
    veb.getWebChromeClient().onProgressChanged(sahifa.webView, 40);
    assertEquals(40, progress.getProgress());
    veb.getWebChromeClient().onProgressChanged(sahifa.webView, 100);
    assertEquals(View.GONE, progress.getVisibility());

    veb.getWebViewClient().onPageFinished(sahifa.webView, url);
    assertEquals(View.GONE, splash.getVisibility());
  }

  @Test
  public void bootReceiverIsDeclared() throws Exception {
    ComponentName qabul = new ComponentName(RuntimeEnvironment.getApplication(), BootReceiver.class);
    assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getReceiverInfo(qabul, 0));
  }
}
