package com.ralnonex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.ralnonex.lib.AppStart.Host;
import com.ralnonex.lib.login.RalnonexSignInActivity;
import com.ralnonex.lib.login.RalnonexSignUpActivity;
import com.ralnonex.server.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The login chooser (skip, Facebook, email) and the sign-in, forgot password and sign-up screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlainTabHost.class, AppStart.PlainTabSpec.class})
public class LoginTest {
  private AppServerStandIn server;
  private RalnonexApplication app;
  private Host host;

  @Before
  public void up() throws Exception {
    server = AppStart.serve();
    app = (RalnonexApplication) RuntimeEnvironment.getApplication();
    AppServerStandIn.User bob = new AppServerStandIn.User();
    bob.id = bob.email = "bob@example.com";
    bob.password = "secret1";
    bob.name = "Bob Lee";
    bob.gender = "he";
    bob.addresses.add(bob.email);
    server.users.put(bob.id, bob);
    app.setFirstTimeUser(false); // past the tutorial: Main sends the user to login
  }

  @After
  public void down() {
    server.stop();
  }

  private void toast(int message) {
    host.settle();
    assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
  }

  /** The install referrer the market broadcasts is kept and sent with the skip. */
  @Test
  public void skipGoesToTheDashboardAndSendsTheReferrer() throws Exception {
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
        .putExtra("referrer", "utm_source=test"));
    host = Host.launch().click(R.id.btn_skip);
    assertTrue(host.top() instanceof MainActivity);
    assertNotNull(host.find(R.id.button_eula_accept));
    assertTrue(app.hasUserFinishedLogin());
    assertEquals("utm_source=test", server.devices.values().iterator().next().getString("referrer"));
  }

  @Test
  public void facebookLoginMakesTheUserThroughTheStandIn() {
    host = Host.launch().click(R.id.btn_fb_login);
    assertTrue(host.top() instanceof MainActivity);
    assertNotNull(host.find(R.id.button_eula_accept));
    assertTrue(UIDataUpdater.isUserLoggedInWithFacebook(app));
    assertEquals("Local User", app.getUserName());
    assertEquals("Local User", server.users.get(app.getUserId_2()).name);
  }

  @Test
  public void signInChecksItsFieldsAndForgotPasswordAsksTheServer() {
    host = Host.launch().click(R.id.btn_sign_in);
    assertTrue(host.top() instanceof RalnonexSignInActivity);
    host.type(R.id.sign_in_email, "bob").type(R.id.sign_in_password, "secret1").click(R.id.sign_in_btn);
    toast(R.string.email_invalid);
    host.type(R.id.sign_in_email, "bob@example.com").type(R.id.sign_in_password, "12345").click(R.id.sign_in_btn);
    toast(R.string.sign_in_password_invalid);
    host.type(R.id.sign_in_password, "secret2").click(R.id.sign_in_btn);
    toast(R.string.login_fail);
    host.type(R.id.sign_in_email, "ann@example.com").click(R.id.text_view_forget_password).click(R.id.btn_insert_email_ok);
    toast(R.string.forget_pwd_email_not_exist);
    host.type(R.id.sign_in_email, "bob@").click(R.id.text_view_forget_password).click(R.id.btn_insert_email_ok);
    toast(R.string.email_invalid);
    host.type(R.id.sign_in_email, "bob@example.com").click(R.id.text_view_forget_password).click(R.id.btn_insert_email_ok);
    toast(R.string.forget_pwd_email_sent);
    host.type(R.id.sign_in_password, "secret1").click(R.id.sign_in_btn);
    assertTrue(host.top() instanceof MainActivity);
    assertEquals(null, host.dialog()); // signing in accepts the EULA
    assertTrue(UIDataUpdater.isUserLoggedInWithEmail(app));
    assertEquals("Bob Lee", app.getUserName());
  }

  @Test
  public void signUpChecksItsFieldsAndMakesTheUser() {
    host = Host.launch().click(R.id.btn_sign_up);
    assertTrue(host.top() instanceof RalnonexSignUpActivity);
    // "he", the gender sent unless she is chosen, shows chosen
    assertEquals(R.drawable.radio_btn_selected_selector, shadowOf(host.<ImageView>find(R.id.sign_up_he_dot).getDrawable()).getCreatedFromResId());
    host.click(R.id.sign_up_btn);
    toast(R.string.pls_fill_all_fields);
    host.type(R.id.first_name, "Ann").type(R.id.last_name, "Lee").type(R.id.sign_up_email, "ann@")
        .type(R.id.sign_up_password, "secret1").type(R.id.sign_up_password_retype, "secret1").click(R.id.sign_up_btn);
    toast(R.string.email_invalid);
    host.type(R.id.sign_up_email, "ann@example.com").type(R.id.sign_up_password, "abc").type(R.id.sign_up_password_retype, "abc")
        .click(R.id.sign_up_btn);
    toast(R.string.password_invalid);
    host.type(R.id.sign_up_password, "secret1").type(R.id.sign_up_password_retype, "secret2").click(R.id.sign_up_btn);
    toast(R.string.password_dont_match);
    host.type(R.id.sign_up_email, "bob@example.com").type(R.id.sign_up_password, "secret1")
        .type(R.id.sign_up_password_retype, "secret1").click(R.id.sign_up_btn);
    toast(R.string.email_has_registered);
    host.type(R.id.sign_up_email, "ann@example.com").click(R.id.sign_up_btn);
    assertTrue(host.top() instanceof MainActivity);
    assertNotNull(host.find(R.id.button_eula_accept));
    assertTrue(UIDataUpdater.isUserLoggedInWithEmail(app));
    assertEquals("Ann Lee", server.users.get("ann@example.com").name);
  }
}
