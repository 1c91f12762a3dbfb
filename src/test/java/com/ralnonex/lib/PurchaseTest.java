package com.ralnonex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bellelin.ClutchAB;
import com.bellelin.server.ClutchServer;
import com.elnerio.android.lib.CheckoutActivity;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.server.PaymentServer;
import com.ralnonex.lib.activity.BillingWizardActivity;
import com.ralnonex.server.AppServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Buying the retro phone: from the dashboard's tips view through a billing screen to the checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.HostGeocoder.class)
public class PurchaseTest {
	private static final String KEY = "com.elnerio.android.lib.ZOOZ_";
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppServerStandIn appServer;
	private PaymentServer payments;
	private ClutchServer clutch;
	private RalnonexApplication app;

	/** The host's geocoder: every Geocoder answers the place the test set. */
	@Implements(Geocoder.class)
	public static class HostGeocoder {
		static List<Address> place;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			return new ArrayList<Address>(place);
		}
	}

	@Before
	public void setUp() throws Exception {
		// a spinner tells its listener of a new selection on its next layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		appServer = new AppServerStandIn(0);
		RalnonexConfig.SERVER_URL = appServer.url();
		payments = new PaymentServer(0);
		ServerConnector.serverUrl = payments.url();
		app = (RalnonexApplication) RuntimeEnvironment.getApplication();
		app.setHasUserFinishedLogin();
		app.setEulaAccepted();
		app.setFirstTimeUser(false);
		app.setUserFirstName("Ann");
		app.setUserLastName("Lee");
		app.setUserEmail("ann@example.com");
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
		appServer.stop();
		payments.stop();
		if (clutch != null)
			clutch.stop();
	}

	/** Sets ClutchAB up against an A/B server with these test weights, then opens the product screen from the tips view. */
	private RetroPhoneProductActivity product(String weights) throws Exception {
		File definitions = folder.newFile();
		Files.write(definitions.toPath(), ("{\"tests\": " + weights + "}").getBytes("UTF-8"));
		clutch = new ClutchServer(0, definitions.getPath());
		final BlockingQueue<ClutchAB.SetupResult> result = new ArrayBlockingQueue<ClutchAB.SetupResult>(1);
		ClutchAB.setup(app, app.getString(R.string.app_key_for_ABTest), clutch.url(), new ClutchAB.SetupResultListener() {
			public void onSetupResult(ClutchAB.SetupResult setupResult) {
				result.add(setupResult);
			}
		});
		assertEquals(ClutchAB.SetupResult.SUCESS, result.poll(30, TimeUnit.SECONDS));
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(MainActivity.INTENT_EXTRA_NO_SPLASH, true)).setup().get();
		main.findViewById(R.id.tips_view).performClick();
		return start(RetroPhoneProductActivity.class, shadowOf(main).getNextStartedActivity());
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent buy(RetroPhoneProductActivity product) {
		product.findViewById(R.id.enter_billing_page).performClick();
		return shadowOf(product).getNextStartedActivity();
	}

	/** The last known fix of the network provider lies in this city. */
	private static void locatedIn(String city, String country) {
		Address address = new Address(Locale.ENGLISH);
		address.setLocality(city);
		address.setCountryName(country);
		HostGeocoder.place = Arrays.asList(address);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setAccuracy(50);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
	}

	/** Runs the main looper until the condition holds (the geocoder and the servers answer on other threads). */
	private static void await(java.util.function.BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void select(Activity activity, int id, String item) {
		Spinner spinner = (Spinner) activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++)
			if (item.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JSONObject goal() throws Exception {
		await(() -> !clutch.goals.isEmpty());
		return clutch.goals.get(0);
	}

	/** The first view under this one that passes the test. */
	private static View find(View view, Predicate<View> test) {
		if (test.test(view))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	private static Predicate<View> says(String words) {
		return v -> v instanceof TextView && (words.equals(((TextView) v).getText().toString())
				|| words.equals(String.valueOf(((TextView) v).getHint())));
	}

	/** Waits for the checkout's latest dialog to hold a view that says these words. */
	private static TextView dialogSays(String words) throws Exception {
		View[] found = new View[1];
		await(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() && (found[0] = find(dialog.getWindow().getDecorView(), says(words))) != null;
		});
		return (TextView) found[0];
	}

	/** Types the street and zip code, presses continue, and returns the order the billing screen started, if any. */
	private static Intent order(Activity billing, String street, String zip) {
		type(billing, R.id.billing_street, street);
		type(billing, R.id.billing_zip_code, zip);
		billing.findViewById(R.id.btn_continue).performClick();
		return shadowOf(billing).getNextStartedActivity();
	}

	/** An order to the checkout of two phones at 19.99 USD, with these extras (name, value, ...). */
	private static void assertOrder(Intent order, String... extras) {
		assertEquals(CheckoutActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(2 * 19.99, order.getDoubleExtra(KEY + "AMOUNT", 0), 1e-9);
		for (int i = 0; i < extras.length; i += 2)
			assertEquals(extras[i], extras[i + 1], order.getStringExtra(KEY + extras[i]));
	}

	/**
	 * Runs the checkout with the order the billing screen started it with, as a user would: a new card,
	 * Pay now, then the thank-you screen or the decline message. Returns what the checkout hands back.
	 */
	private Intent checkout(Activity billing, Intent order, boolean paid) throws Exception {
		payments.paid = paid;
		Activity checkout = start(CheckoutActivity.class, order);
		dialogSays("Add a new payment method").performClick();
		ListView types = (ListView) find(dialogSays("Select a payment type").getRootView(), v -> v instanceof ListView);
		types.performItemClick(null, 0, types.getAdapter().getItemId(0));
		View form = dialogSays("Card holder name").getRootView();
		String[][] card = { { "Card number", "4111111111111111" }, { "MM", "12" }, { "YY", "40" }, { "CVV", "123" },
				{ "Email", "ann@example.com" }, { "Card holder name", "Ann Lee" } };
		for (String[] field : card)
			((TextView) find(form, says(field[0]))).setText(field[1]);
		form.findViewById(22).performClick();
		dialogSays("Pay now").performClick();
		if (paid) {
			dialogSays("Thank you!").getRootView().findViewById(42).performClick();
		} else {
			dialogSays("The payment was declined.");
			dialogSays("No").performClick();
			for (int i = 0; i < 10 && !checkout.isFinishing(); i++) {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				for (int d = shown.size() - 1; d >= 0; d--)
					if (shown.get(d).isShowing()) {
						shown.get(d).onBackPressed();
						break;
					}
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		await(checkout::isFinishing);
		Intent result = shadowOf(checkout).getResultIntent();
		shadowOf(billing).receiveResult(order, shadowOf(checkout).getResultCode(), result);
		return result;
	}

	@Test
	public void theTipsViewOpensTheProductScreenWhoseTestsPickItsWordingAndTheBillingScreen() throws Exception {
		RetroPhoneProductActivity product = product("{\"retrostringstest\": [0, 0, 1], \"layouttestbilling\": [1, 0, 0]}");
		assertEquals(app.getString(R.string.purchase_now), text(product, R.id.txt_buy_now));
		assertEquals(18f, ((TextView) product.findViewById(R.id.txt_free_shipping)).getTextSize(), 0.01f);
		assertEquals(BillingInfoPersonalDetActivity.class.getName(), buy(product).getComponent().getClassName());
		assertEquals("retrostringstest", goal().getString("test"));
		assertEquals("C", goal().getString("variant"));
	}

	@Test
	public void theBillingPageSendsThePrefilledLocatedOrderToTheCheckoutAndClosesOnceItIsPaid() throws Exception {
		locatedIn("Berlin", "Germany");
		BillingInfoActivity billing = start(BillingInfoActivity.class,
				buy(product("{\"retrostringstest\": [1, 0, 0], \"layouttestbilling\": [0, 0, 1]}")));
		await(() -> "Berlin".equals(text(billing, R.id.billing_city)));
		assertEquals("Germany", ((Spinner) billing.findViewById(R.id.billing_country)).getSelectedItem());
		assertEquals("Ann", text(billing, R.id.billing_first_name));
		assertEquals("ann@example.com", text(billing, R.id.billing_email));
		select(billing, R.id.quantity_spinner, "2");
		assertEquals("39.98 USD", text(billing, R.id.total_amount));
		Intent order = order(billing, "1 Unter den Linden", "10117");
		assertOrder(order, "USER_LAST_NAME", "Lee", "ADDRESS_BILLING_CITY", "Berlin", "ADDRESS_BILLING_COUNTRY", "Germany",
				"ADDRESS_BILLING_ZIP_CODE", "10117", "ADDRESS_BILLING_STATE", null);
		await(() -> clutch.goals.size() == 2);
		assertEquals("layouttestbilling", clutch.goals.get(1).getString("test"));

		assertTrue(checkout(billing, order, true).getStringExtra(KEY + "TRANSACTION_ID").startsWith("T"));
		assertTrue(billing.isFinishing());
	}

	@Test
	public void theTwoStepBillingCarriesTheOrderAcrossBothScreensAndStaysWhenTheCheckoutDeclines() throws Exception {
		locatedIn("Paris", "France");
		BillingInfoPersonalDetActivity personal = start(BillingInfoPersonalDetActivity.class,
				buy(product("{\"layouttestbilling\": [1, 0, 0]}")));
		assertEquals("Lee", text(personal, R.id.billing_last_name));
		select(personal, R.id.quantity_spinner, "2");
		personal.findViewById(R.id.btn_Proceed).performClick();
		BillingInfoShippingDetActivity shipping = start(BillingInfoShippingDetActivity.class,
				shadowOf(personal).getNextStartedActivity());
		await(() -> "Paris".equals(text(shipping, R.id.billing_city)));
		assertEquals("39.98 USD", text(shipping, R.id.total_amount_second));
		Intent order = order(shipping, "1 Rue de Rivoli", "75001");
		assertOrder(order, "USER_FIRST_NAME", "Ann", "USER_EMAIL", "ann@example.com", "ADDRESS_BILLING_COUNTRY", "France",
				"ADDRESS_BILLING_ZIP_CODE", "75001");

		assertEquals("The payment was declined.", checkout(shipping, order, false).getStringExtra(KEY + "ERROR_MSG"));
		assertFalse(shipping.isFinishing());
	}

	@Test
	public void theWizardTakesBothPagesThroughTheReviewToTheCheckout() throws Exception {
		BillingWizardActivity wizard = start(BillingWizardActivity.class, buy(product("{\"layouttestbilling\": [0, 1, 0]}")));
		assertEquals("Ann", text(wizard, R.id.first_name));
		select(wizard, R.id.quantity_spinner, "2");
		View next = wizard.findViewById(R.id.next_button);
		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		next.performClick();
		assertEquals(app.getString(R.string.pls_fill_all_fields), ShadowToast.getTextOfLatestToast());
		type(wizard, R.id.address, "1 Queen St");
		type(wizard, R.id.city, "Toronto");
		select(wizard, R.id.country, "Canada");
		type(wizard, R.id.state, "ON");
		type(wizard, R.id.zip_code, "M5H");
		next.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView review = (ListView) find(wizard.getWindow().getDecorView(), v -> v instanceof ListView);
		assertEquals(9, review.getAdapter().getCount());
		assertTrue(review.getAdapter().getItem(0).toString().contains("$39.98 USD"));
		assertTrue(review.getAdapter().getItem(6).toString().contains("Canada"));
		next.performClick();

		assertOrder(shadowOf(wizard).getNextStartedActivity(), "USER_EMAIL", "ann@example.com", "ADDRESS_BILLING_CITY", "Toronto",
				"ADDRESS_BILLING_COUNTRY", "Canada", "ADDRESS_BILLING_STATE", "ON");
	}

	@Test
	public void theBillingFieldChecksHoldTheOrderBack() throws Exception {
		BillingInfoActivity billing = start(BillingInfoActivity.class, buy(product("{}")));
		type(billing, R.id.billing_city, "Springfield");
		// a state is needed in the USA only; the email must be valid
		String[][] cases = { { "USA", "ann@example.com" }, { "Ireland", "ann@" }, { "Ireland", "ann@example.com" } };
		int[] messages = { R.string.pls_fill_all_fields, R.string.email_invalid, 0 };
		for (int i = 0; i < cases.length; i++) {
			select(billing, R.id.billing_country, cases[i][0]);
			type(billing, R.id.billing_email, cases[i][1]);
			Intent order = order(billing, "1 Main St", "12345");
			if (messages[i] == 0) {
				assertEquals("Ireland", order.getStringExtra(KEY + "ADDRESS_BILLING_COUNTRY"));
			} else {
				assertEquals(app.getString(messages[i]), ShadowToast.getTextOfLatestToast());
				assertNull(order);
			}
		}
	}
}
