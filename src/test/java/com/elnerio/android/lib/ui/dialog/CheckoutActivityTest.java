package com.elnerio.android.lib.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.support.DeviceSignature;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.server.PaymentServer;
import com.ixrerex.netswipe.sdk.ScanCardActivity;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The checkout as the app's billing screen starts it, against the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckoutActivityTest {
  private static final String KEY = "com.elnerio.android.lib.ZOOZ_";
  private PaymentServer server;
  private Activity activity;

  @Before
  public void startServer() throws Exception {
    server = new PaymentServer(0);
    ServerConnector.serverUrl = server.url();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Starts the checkout with the extras BillingInfoActivity puts, and waits for its first screen. */
  private <T> T start(String appKey, Class<T> screen) {
    Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.ralnonex", CheckoutActivity.class.getName());
    intent.putExtra(KEY + "APP_KEY", appKey);
    intent.putExtra(KEY + "AMOUNT", 2 * 19.99);
    intent.putExtra(KEY + "CURRENCY_CODE", "USD");
    intent.putExtra(KEY + "IS_SANDBOX", false);
    intent.putExtra(KEY + "USER_FIRST_NAME", "Ann");
    intent.putExtra(KEY + "USER_LAST_NAME", "Lee");
    intent.putExtra(KEY + "USER_EMAIL", "ann@example.com");
    intent.putExtra(KEY + "ADDRESS_BILLING_STREET", "1 Main St");
    intent.putExtra(KEY + "ADDRESS_BILLING_CITY", "Springfield");
    intent.putExtra(KEY + "ADDRESS_BILLING_COUNTRY", "US");
    intent.putExtra(KEY + "ADDRESS_BILLING_ZIP_CODE", "12345");
    activity = Robolectric.buildActivity(CheckoutActivity.class, intent).setup().get();
    return screen == null ? null : await(screen);
  }

  /** Runs the main looper until a dialog of this kind shows (requests run on other threads). */
  private <T> T await(Class<T> kind) {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (int d = ShadowDialog.getShownDialogs().size() - 1; d >= 0; d--) {
        Dialog dialog = ShadowDialog.getShownDialogs().get(d);
        if (kind.isInstance(dialog) && dialog.isShowing()) {
          return kind.cast(dialog);
        }
      }
      sleep();
    }
    throw new AssertionError("no " + kind.getSimpleName());
  }

  private void awaitFinish() {
    for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      sleep();
    }
    assertTrue(activity.isFinishing());
  }

  private static void sleep() {
    try {
      Thread.sleep(20);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** All the text a dialog shows. */
  private static String text(View view) {
    StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      text.append(text(((ViewGroup) view).getChildAt(i)));
    }
    return text.toString();
  }

  private static void click(View view, String label) {
    if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
      view.performClick();
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      click(((ViewGroup) view).getChildAt(i), label);
    }
  }

  /** The field with this hint (or the check box, for null). */
  private static TextView byHint(View view, String hint) {
    if (hint == null ? view instanceof CheckBox : view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) {
      return (TextView) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      TextView found = byHint(((ViewGroup) view).getChildAt(i), hint);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private Dialog shownDialog() {
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowDialog.getLatestDialog();
  }

  /** Opens the card form through Add and the payment types. */
  private AddCreditCardDialog openCardForm() {
    click(await(PaymentMethodDialog.class).getWindow().getDecorView(), "Add a new payment method");
    SelectPaymentTypeDialog types = await(SelectPaymentTypeDialog.class);
    types.list.performItemClick(null, 0, types.list.getAdapter().getItemId(0));
    return await(AddCreditCardDialog.class);
  }

  /** Adds a card through the payment types and the card form, and returns the pay screen. */
  private PayDialog addCard(String number) {
    AddCreditCardDialog form = fill(openCardForm(), number, "12", (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100 + "", "123", "ann@example.com", "Ann Lee");
    form.findViewById(22).performClick();
    return await(PayDialog.class);
  }

  private static AddCreditCardDialog fill(AddCreditCardDialog form, String number, String month, String year, String cvv, String email, String holder) {
    form.cardNumberField.setText(number);
    form.expMonthField.setText(month);
    form.expYearField.setText(year);
    form.cvvField.setText(cvv);
    form.emailField.setText(email);
    byHint(form.getWindow().getDecorView(), "Card holder name").setText(holder);
    return form;
  }

  /** Presses back on each screen until the checkout ends. */
  private void backOut() {
    for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
      await(BaseDialog.class).onBackPressed();
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(activity.isFinishing());
  }

  private void pay(PayDialog pay) {
    pay.findViewById(11).performClick();
  }

  /** Pays with a new card at a server set to paid, and finishes on the thank-you screen. */
  private Intent paidCheckout() {
    server.paid = true;
    start("app-key", null);
    pay(addCard("4111111111111111"));
    await(ThankYouDialog.class).findViewById(42).performClick();
    awaitFinish();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent();
  }

  @Test
  public void startRegistersTheDeviceInitsAndShowsThePaymentMethods() {
    start("app-key", PaymentMethodDialog.class);
    assertNotNull(DeviceSignature.readProperty(activity, DeviceSignature.symmetricKeyName, "SYMMETRIC_KEY"));
    activity.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertNull(shadowOf(activity).getResultIntent());
  }

  @Test
  public void aRefusedStartEndsCanceledWithTheServersMessage() {
    start("", null);
    awaitFinish();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertEquals("Missing app key.", shadowOf(activity).getResultIntent().getStringExtra(KEY + "ERROR_MSG"));
  }

  @Test
  public void aDeclinedCardPaymentOffersAnotherMethodAndReachesTheCallerCanceledWithItsMessage() {
    start("app-key", null);
    PayDialog pay = addCard("4111111111111111");
    assertTrue(text(pay.getWindow().getDecorView()).contains("**** 1111"));
    pay(pay);
    for (int i = 0; i < 500 && !text(shownDialog().getWindow().getDecorView()).contains("The payment was declined."); i++) {
      sleep();
    }
    Dialog declined = shownDialog();
    assertTrue(text(declined.getWindow().getDecorView()).contains("Use a different payment method?"));
    click(declined.getWindow().getDecorView(), "Yes");
    await(SelectPaymentTypeDialog.class);
    backOut();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertEquals("The payment was declined.", shadowOf(activity).getResultIntent().getStringExtra(KEY + "ERROR_MSG"));
  }

  @Test
  public void aPaidCardPaymentReachesTheCallerOkWithItsTransactionId() {
    Intent result = paidCheckout();
    assertTrue(result.getStringExtra(KEY + "TRANSACTION_ID").startsWith("T"));
    assertNotNull(result.getStringExtra(KEY + "TRANSACTION_DISPLAY_ID"));
  }

  @Test
  public void theNextCheckoutOffersTheSavedCardAndPaysWithIt() {
    paidCheckout();
    start("app-key", null);
    PaymentMethodDialog methods = await(PaymentMethodDialog.class);
    assertEquals(1, methods.list.getAdapter().getCount());
    ((ViewGroup) methods.list.getAdapter().getView(0, null, methods.list)).getChildAt(0).performClick();
    PayDialog pay = await(PayDialog.class);
    assertTrue(text(pay.getWindow().getDecorView()).contains("**** 1111"));
    pay(pay);
    ThankYouDialog thanks = await(ThankYouDialog.class);
    byHint(thanks.getWindow().getDecorView(), null).performClick();
    thanks.findViewById(42).performClick();
    awaitFinish();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    start("app-key", PaymentMethodDialog.class);
    assertEquals(0, await(PaymentMethodDialog.class).list.getAdapter().getCount());
  }

  @Test
  public void eachWrongCardFieldShowsItsOwnMessage() {
    start("app-key", null);
    AddCreditCardDialog form = openCardForm();
    form.cardNumberField.setText("4111111111111112");
    assertTrue(text(shownDialog().getWindow().getDecorView()).contains("The card number is not valid."));
    String year = (Calendar.getInstance().get(Calendar.YEAR) + 2) % 100 + "";
    String[][] cases = {
        { "4111", "12", year, "123", "ann@example.com", "Ann Lee", "The card number is not valid." },
        { "378282246310005", "12", year, "123", "ann@example.com", "Ann Lee", "The CVV must have 4 digits." },
        { "4111111111111111", "", year, "123", "ann@example.com", "Ann Lee", "Please enter the expiration date." },
        { "4111111111111111", "13", year, "123", "ann@example.com", "Ann Lee", "The expiration date is not valid." },
        { "4111111111111111", "12", "01", "123", "ann@example.com", "Ann Lee", "The expiration date is not valid." },
        { "4111111111111111", "12", year, "12", "ann@example.com", "Ann Lee", "The CVV must have 3 digits." },
        { "4111111111111111", "12", year, "123", "ann@example", "Ann Lee", "Please enter a valid email address." },
        { "4111111111111111", "12", year, "123", "ann@example.com", "", "Please enter the card holder's name." } };
    for (String[] wrong : cases) {
      fill(form, wrong[0], wrong[1], wrong[2], wrong[3], wrong[4], wrong[5]).findViewById(22).performClick();
      Dialog message = shownDialog();
      assertTrue(wrong[6], text(message.getWindow().getDecorView()).contains(wrong[6]));
      message.dismiss();
    }
  }

  @Test
  public void theScanButtonOpensTheCardScanner() {
    Camera.CameraInfo camera = new Camera.CameraInfo();
    camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    ShadowCamera.addCameraInfo(0, camera);
    start("app-key", null);
    openCardForm().findViewById(23).performClick();
    assertEquals(ScanCardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
