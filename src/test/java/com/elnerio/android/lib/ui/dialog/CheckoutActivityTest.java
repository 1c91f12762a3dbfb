package com.elnerio.android.lib.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.CheckoutSession;
import com.elnerio.android.lib.model.SalesPoint;
import com.elnerio.android.lib.support.DeviceSignature;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.android.lib.view.pattern.PatternView;
import com.elnerio.server.PaymentServer;
import com.ixrerex.netswipe.sdk.ScanCardActivity;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The checkout as the app's billing screen starts it, against the payment server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckoutActivityTest {
  private static final String KEY = "com.elnerio.android.lib.ZOOZ_";
  /** Waits of 20 ms: 30 s, for a loaded machine. */
  private static final int WAITS = 1500;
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

  /**
   * Runs the main looper until a dialog of this kind shows on this checkout (requests run on other
   * threads; an earlier checkout's screens may still show).
   */
  private <T> T await(Class<T> kind) {
    for (int i = 0; i < WAITS; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (int d = ShadowDialog.getShownDialogs().size() - 1; d >= 0; d--) {
        Dialog dialog = ShadowDialog.getShownDialogs().get(d);
        if (kind.isInstance(dialog) && dialog.isShowing() && on(dialog, activity)) {
          return kind.cast(dialog);
        }
      }
      sleep();
    }
    throw new AssertionError("no " + kind.getSimpleName());
  }

  /** Whether a dialog shows on this activity. */
  private static boolean on(Dialog dialog, Activity activity) {
    for (Context c = dialog.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
      if (c == activity) {
        return true;
      }
    }
    return false;
  }

  private void awaitFinish() {
    for (int i = 0; i < WAITS && !activity.isFinishing(); i++) {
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

  /** All the text a dialog shows (its visible views). */
  private static String text(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return "";
    }
    StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      text.append(text(((ViewGroup) view).getChildAt(i)));
    }
    return text.toString();
  }

  /** Clicks the view with this label (its link, for a text with one). */
  private static void click(View view, String label) {
    if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
      CharSequence text = ((TextView) view).getText();
      ClickableSpan[] links = text instanceof Spanned ? ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class) : new ClickableSpan[0];
      if (links.length > 0) {
        links[0].onClick(view);
      } else {
        view.performClick();
      }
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

  /** Runs the main looper until the condition holds. */
  private static void until(BooleanSupplier done) {
    for (int i = 0; i < WAITS && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      sleep();
    }
    assertTrue(done.getAsBoolean());
  }

  /** The first view of this kind in a dialog's tree. */
  private static <T> T find(View view, Class<T> kind) {
    for (int i = 0; !kind.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = find(((ViewGroup) view).getChildAt(i), kind);
      if (found != null) {
        return found;
      }
    }
    return kind.isInstance(view) ? kind.cast(view) : null;
  }

  /** Adds a payment type by its name, from the saved methods' Add button. */
  private void choose(String type) {
    click(await(PaymentMethodDialog.class).getWindow().getDecorView(), "Add a new payment method");
    SelectPaymentTypeDialog types = await(SelectPaymentTypeDialog.class);
    for (int i = 0; i < types.list.getAdapter().getCount(); i++) {
      if (type.equals(((SalesPoint) types.list.getAdapter().getItem(i)).getName())) {
        types.list.performItemClick(null, i, types.list.getAdapter().getItemId(i));
        return;
      }
    }
    throw new AssertionError("no type " + type);
  }

  /** Ends on a thank-you screen (id 42 or 51 finishes), and returns the caller's OK result. */
  private Intent finish(Dialog thanks, int finishId) {
    thanks.findViewById(finishId).performClick();
    awaitFinish();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    return shadowOf(activity).getResultIntent();
  }

  /** Follows the link of the payment server's page that a dialog's WebView loaded. */
  private void followPage(Dialog page) throws Exception {
    WebView web = find(page.getWindow().getDecorView(), WebView.class);
    String url = shadowOf(web).getLastLoadedUrl();
    assertTrue(url, url.startsWith(server.url()));
    String html = new String(new URL(url).openStream().readAllBytes(), "UTF-8");
    String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf("\">Pay"));
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
  }

  /** Whether a dialog shows a logo from the payment server's image servlet (41 x 17). */
  private static boolean showsServerLogo(View view) {
    if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
      Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
      return bitmap.getWidth() == 41 && bitmap.getHeight() == 17;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      if (showsServerLogo(((ViewGroup) view).getChildAt(i))) {
        return true;
      }
    }
    return false;
  }

  /** Draws the dots (0 to 8, row by row) on a pattern view by touch. */
  private static void draw(PatternView view, int... dots) {
    until(() -> view.getWidth() > 0);
    int cell = Math.min(view.getWidth(), view.getHeight()) / 3;
    for (int i = 0; i <= dots.length; i++) {
      int dot = dots[Math.min(i, dots.length - 1)];
      int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0));
    }
  }

  /** Pays with a new card, and opens enhance security on the thank-you screen. */
  private PatternCreateDialog openPatternScreen() {
    server.paid = true;
    start("app-key", null);
    pay(addCard("4111111111111111"));
    await(ThankYouDialog.class).findViewById(41).performClick();
    return await(PatternCreateDialog.class);
  }

  /** Draws the same pattern twice on the enhance security screen. */
  private PatternCreateDialog savePattern() {
    PatternCreateDialog create = openPatternScreen();
    draw(create.patternView, 0, 1, 2, 5);
    until(() -> create.redrawLayout.getVisibility() != View.VISIBLE && text(create.hintText).startsWith("Draw the pattern again"));
    draw(create.patternView, 0, 1, 2, 5);
    until(() -> create.finishButton.isEnabled());
    return create;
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
    for (int i = 0; i < WAITS && !text(shownDialog().getWindow().getDecorView()).contains("The payment was declined."); i++) {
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

  @Test
  public void aDeletedSavedCardLeavesTheListAndTheServer() {
    paidCheckout();
    start("app-key", null);
    PaymentMethodDialog methods = await(PaymentMethodDialog.class);
    ((ViewGroup) methods.list.getAdapter().getView(0, null, methods.list)).getChildAt(1).performClick();
    click(shownDialog().getWindow().getDecorView(), "Yes");
    until(() -> methods.list.getAdapter().getCount() == 0);
    start("app-key", null);
    assertEquals(0, await(PaymentMethodDialog.class).list.getAdapter().getCount());
  }

  @Test
  public void aPatternDrawnTwiceIsSavedAndFinishEndsTheCheckout() {
    PatternCreateDialog create = savePattern();
    assertTrue(CheckoutSession.getInstance().getBoolean("IS_PIN_SET"));
    create.finishButton.performClick();
    awaitFinish();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
  }

  @Test
  public void theSavedPatternIsCheckedBeforeTheNextPaymentWhoseThankYouScreenCanForgetTheUser() {
    savePattern();
    start("app-key", null);
    PaymentMethodDialog methods = await(PaymentMethodDialog.class);
    ((ViewGroup) methods.list.getAdapter().getView(0, null, methods.list)).getChildAt(0).performClick();
    PayDialog pay = await(PayDialog.class);
    assertEquals("Next", pay.payButton.getText().toString());
    pay(pay);
    PatternCheckDialog check = await(PatternCheckDialog.class);
    draw(check.patternView, 0, 1, 2, 3);
    until(() -> text(shownDialog().getWindow().getDecorView()).contains("Wrong pattern."));
    shownDialog().dismiss();
    draw(check.patternView, 0, 1, 2, 5);
    ThankYouDialog2 thanks = await(ThankYouDialog2.class);
    byHint(thanks.getWindow().getDecorView(), null).performClick();
    finish(thanks, 51);
    start("app-key", null);
    assertEquals(0, await(PaymentMethodDialog.class).list.getAdapter().getCount());
  }

  @Test
  public void aPatternTooShortOrUnmatchedIsNotSaved() {
    PatternCreateDialog create = openPatternScreen();
    String[][] drawings = { { "012", "The pattern is too short." }, { "0125", "Confirm pattern" }, { "0123", "The patterns do not match." } };
    for (String[] drawing : drawings) {
      until(() -> !text(create.getWindow().getDecorView()).matches("(?s).*(Wrong pattern|Confirm pattern).*"));
      draw(create.patternView, drawing[0].chars().map(c -> c - '0').toArray());
      until(() -> text(create.getWindow().getDecorView()).contains(drawing[1]));
    }
    assertFalse(CheckoutSession.getInstance().getBoolean("IS_PIN_SET"));
  }

  @Test
  public void aPayPalAccountIsLinkedAtTheServerAndPaidWith() {
    server.paid = true;
    start("app-key", null);
    choose("PayPal");
    PayDialog pay = await(PayDialog.class);
    assertTrue(text(pay.getWindow().getDecorView()).contains("ann@example.com"));
    pay(pay);
    assertTrue(finish(await(ThankYouDialog.class), 42).getStringExtra(KEY + "TRANSACTION_ID").startsWith("T"));
  }

  @Test
  public void anInvoiceIsPaidWithTheFormsDetailsAndItsTermsOpenFromThePaymentServer() {
    server.paid = true;
    start("app-key", null);
    choose("Klarna");
    KlarnaPaymentDialog form = await(KlarnaPaymentDialog.class);
    assertEquals("Ann", form.firstNameField.getText().toString());
    form.nextButton.performClick();
    assertTrue(text(shownDialog().getWindow().getDecorView()).contains("Please fill in all fields."));
    shownDialog().dismiss();
    click(form.getWindow().getDecorView(), "Terms and conditions");
    until(() -> ShadowDialog.getLatestDialog() instanceof BasicWebDialog);
    WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/villkor"));
    ShadowDialog.getLatestDialog().dismiss();
    form.houseNumberField.setText("1");
    form.phoneField.setText("301234567");
    form.personalNumberField.setText("01011990");
    form.genderGroup.check(105);
    form.consentCheckBox.setChecked(true);
    form.nextButton.performClick();
    PayDialog pay = await(PayDialog.class);
    until(() -> showsServerLogo(pay.getWindow().getDecorView()));
    pay(pay);
    finish(await(ThankYouDialog.class), 42);
  }

  @Test
  public void aQiwiWalletPaysOnTheBillPageOfThePaymentServer() throws Exception {
    server.paid = true;
    start("app-key", null);
    choose("Qiwi");
    QiwiPhoneDialog phone = await(QiwiPhoneDialog.class);
    phone.phoneField.setText("9031234567");
    click(phone.getWindow().getDecorView(), "Next");
    pay(await(PayDialog.class));
    followPage(await(QiwiWebDialog.class));
    assertTrue(finish(await(ThankYouDialog.class), 42).getStringExtra(KEY + "TRANSACTION_ID").startsWith("T"));
  }

  @Test
  public void aQiwiPhoneMustBeValidAndABillNotCapturedEndsPending() throws Exception {
    start("app-key", null);
    choose("Qiwi");
    QiwiPhoneDialog phone = await(QiwiPhoneDialog.class);
    String[][] cases = { { "", "Enter your mobile phone number" }, { "12345", "The phone number is not valid." } };
    for (String[] wrong : cases) {
      phone.phoneField.setText(wrong[0]);
      click(phone.getWindow().getDecorView(), "Next");
      assertTrue(wrong[1], text(shownDialog().getWindow().getDecorView()).contains(wrong[1]));
      shownDialog().dismiss();
    }
    phone.phoneField.setText("9031234567");
    click(phone.getWindow().getDecorView(), "Next");
    pay(await(PayDialog.class));
    followPage(await(QiwiWebDialog.class));
    assertTrue(text(await(ThankYouDialog.class).getWindow().getDecorView()).contains("Your payment is being processed."));
  }

  @Test
  public void dwollaPaysOnTheCheckoutPageOfThePaymentServerAndAnUnpaidPageEndsWithoutATransaction() throws Exception {
    start("app-key", null);
    choose("Dwolla");
    pay(await(PayDialog.class));
    followPage(await(DwollaPayDialog.class));
    assertTrue(text(shownDialog().getWindow().getDecorView()).contains("Error with Dwolla"));
    activity.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    assertNull(shadowOf(activity).getResultIntent());
    server.paid = true;
    start("app-key", null);
    choose("Dwolla");
    pay(await(PayDialog.class));
    followPage(await(DwollaPayDialog.class));
    finish(await(ThankYouDialog.class), 42);
  }

  /** Under the start's native graphics, where the next checkout decodes the cached logo from its file. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theOperatorIsBilledBySmsAndShownWithItsLogoFromTheServer() {
    server.paid = true;
    shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Tel");
    start("app-key", null);
    choose("Tel");
    PayDialog pay = await(PayDialog.class);
    assertTrue(showsServerLogo(pay.getWindow().getDecorView()));
    assertTrue(new File(activity.getDir("images", Context.MODE_PRIVATE), "Tel_image").exists());
    pay(pay);
    finish(await(ThankYouDialog.class), 42);
    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals(CheckoutSession.getInstance().getString("MOBILE_OPERATOR_PHONE_NUMBER"), sms.getDestinationAddress());
    assertTrue(sms.getText().startsWith("Tel "));
    // the next checkout shows the logo cached by this one
    start("app-key", null);
    choose("Tel");
    assertTrue(showsServerLogo(await(PayDialog.class).getWindow().getDecorView()));
  }
}
