package com.ralnonex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.TextView;

import com.ralnonex.lib.AppStart.Host;
import com.ralnonex.lib.Settings.SettingsActivity;
import com.ralnonex.lib.Tutorial.TutorialActivity;
import com.ralnonex.server.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Settings, opened from the dashboard by a user made through sign-up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlainTabHost.class, AppStart.PlainTabSpec.class})
public class SettingsTest {
  private AppServerStandIn server;
  private RalnonexApplication app;
  private Host host;

  @Before
  public void up() throws Exception {
    server = AppStart.serve();
    app = (RalnonexApplication) RuntimeEnvironment.getApplication();
    host = AppStart.signUp("ann@example.com", "secret1", "Ann", "Lee").key(KeyEvent.KEYCODE_MENU);
    assertTrue(host.top() instanceof SettingsActivity);
  }

  @After
  public void down() {
    server.stop();
  }

  @Test
  public void alertsAreKeptAndSubscriptionNameAndGenderReachTheServer() {
    host.click(R.id.parent_alert).click(R.id.textview_setting_vibrate).click(R.id.parent_precall_alert)
        .click(R.id.checkbox_settings_precall_alert);
    assertEquals(4, app.getAlertType());
    assertFalse(app.isPrecallAlertTurnedOn());
    host.click(R.id.parent_subscribe).click(R.id.checkbox_settings_subscribe).click(R.id.parent_profile)
        .click(R.id.she_layout).type(R.id.edittext_setting_your_name, "Ann Smith").click(R.id.title_save);
    AppServerStandIn.User ann = server.users.get("ann@example.com");
    assertFalse(ann.subscribed);
    assertEquals("Ann Smith", ann.name);
    assertEquals("she", ann.gender);
    assertTrue(app.isGenderShe());
  }

  @Test
  public void helpLinksOpenAndLogoutEndsTheSession() {
    host.click(R.id.parent_help).click(R.id.go_faq);
    assertEquals(SettingsActivity.FAQ_URL, host.outside.get(0).getDataString());
    host.click(R.id.go_tutorial);
    assertTrue(host.top() instanceof TutorialActivity);
    host.back();
    host.click(R.id.parent_logout).click(R.id.button_confirm_logout);
    assertFalse(UIDataUpdater.isUserLoggedIn(app));
    assertEquals(app.getString(R.string.setting_title_login), host.<TextView>find(R.id.parent_logout).getText().toString());
  }
}
