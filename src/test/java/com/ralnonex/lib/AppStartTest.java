package com.ralnonex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnonex.lib.AppStart.Host;
import com.ralnonex.lib.Tutorial.TutorialActivity;
import com.ralnonex.lib.login.RalnonexLoginActivity;
import com.ralnonex.server.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launch: splash and routing, and the EULA, from MainActivity as a launcher starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlainTabHost.class, AppStart.PlainTabSpec.class})
public class AppStartTest {
  private AppServerStandIn server;
  private RalnonexApplication app;

  @Before
  public void up() throws Exception {
    server = AppStart.serve();
    app = (RalnonexApplication) RuntimeEnvironment.getApplication();
  }

  @After
  public void down() {
    server.stop();
  }

  @Test
  public void firstRunShowsTheTutorialThenLogin() {
    Host host = Host.launch();
    assertTrue(host.top() instanceof TutorialActivity);
    // the current page's dot shows on the tutorial's blue, apart from the other pages' dots
    LinearLayout dots = host.find(R.id.tut_indicator);
    int current = centre(dots.getChildAt(0)), other = centre(dots.getChildAt(1));
    assertTrue(current != app.getResources().getColor(R.color.blue) && current != other);
    assertEquals(1, host.size()); // Main has made way for the tutorial
    assertEquals(1, server.devices.size()); // the tutorial registers the device (newdevice)
    host.click(R.id.tut_finish_btn);
    assertTrue(host.top() instanceof RalnonexLoginActivity);
    assertEquals(0, host.top().getIntent().getIntExtra("from", -1));
    assertEquals(2, host.size()); // over the dashboard
  }

  private static int centre(View dot) {
    Bitmap bitmap = ((BitmapDrawable) ((ImageView) dot).getDrawable()).getBitmap();
    return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
  }

  @Test
  public void notLoggedInGoesToLoginOverTheDashboard() {
    app.setFirstTimeUser(false);
    Host host = Host.launch();
    assertTrue(host.top() instanceof RalnonexLoginActivity);
    assertEquals(2, host.size());
  }

  @Test
  public void unsupportedPhoneShowsItsDialog() {
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    Host host = Host.launch();
    assertTrue(host.top() instanceof MainActivity);
    host.click(R.id.button_goto_website);
    assertNull(host.top());
    assertEquals("http://www.mobile-app.example", host.outside.get(0).getDataString());
  }

  /** After login the EULA dialog shows; View opens the raw eula, whose Accept returns to the dashboard. */
  @Test
  public void eulaIsViewedAndAccepted() {
    app.setFirstTimeUser(false);
    Host host = Host.launch().click(R.id.btn_skip);
    assertTrue(host.top() instanceof MainActivity);
    host.click(R.id.button_eula_view);
    assertTrue(host.top() instanceof EulaActivity);
    assertTrue(host.<TextView>find(R.id.text_view_eula_content).getText().toString().startsWith("END USER LICENCE AGREEMENT"));
    host.click(R.id.btn_eula_accept);
    assertTrue(host.top() instanceof MainActivity);
    assertEquals(1, host.size());
    assertTrue(app.getEulaAccepted());
    assertNull(host.dialog());
  }

  @Test
  public void eulaDialogAcceptShowsTheDashboard() {
    app.setFirstTimeUser(false);
    Host host = Host.launch().click(R.id.btn_skip).click(R.id.button_eula_accept);
    assertTrue(app.getEulaAccepted());
    assertNull(host.dialog());
    assertTrue(host.top() instanceof MainActivity);
  }
}
