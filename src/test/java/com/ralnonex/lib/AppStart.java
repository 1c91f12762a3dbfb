package com.ralnonex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.bellelin.server.ClutchServer;
import com.facebook.Session;
import com.elnerio.android.lib.support.ServerConnector;
import com.elnerio.server.PaymentServer;
import com.ralnonex.server.AppServerStandIn;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The start: runs the app's launcher activity under Robolectric as a launcher and the system would,
 * with the stand-in servers up on 127.0.0.1, then prints the texts of the screen on top and writes
 * it to target/screen.png. -Dsignup=email:password:First:Last signs a new user up through the
 * screens first (tutorial, login, sign-up, EULA); with it, -Dlogin=email:password then logs out in
 * Settings and signs in again through its login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppStart.PlainTabHost.class, AppStart.PlainTabSpec.class}, qualifiers = "w360dp-h720dp")
public class AppStart {
  /** Robolectric's own TabHost shadows keep the tabs out of the TabWidget; with these TabHost runs as it is. */
  @Implements(TabHost.class)
  public static class PlainTabHost extends ShadowViewGroup {
  }

  @Implements(TabHost.TabSpec.class)
  public static class PlainTabSpec {
  }

  @Test
  public void start() throws Exception {
    AppServerStandIn appServer = new AppServerStandIn(0);
    PaymentServer payments = new PaymentServer(0);
    ClutchServer abTests = new ClutchServer(8766, "stubs/abtests.json"); // R.string.url_AB_test
    RalnonexConfig.SERVER_URL = appServer.url();
    ServerConnector.serverUrl = payments.url();
    String signup = System.getProperty("signup"), login = System.getProperty("login");
    Host host = signup == null ? Host.launch() : signUp(signup.split(":"));
    if (login != null) { // logs out in Settings, then in again through its login screen
      String[] s = login.split(":");
      host.key(KeyEvent.KEYCODE_MENU).click(R.id.parent_logout).click(R.id.button_confirm_logout).click(R.id.parent_logout);
      host.click(R.id.btn_sign_in).type(R.id.sign_in_email, s[0]).type(R.id.sign_in_password, s[1]).click(R.id.sign_in_btn);
      host.back();
    }
    RalnonexApplication app = (RalnonexApplication) RuntimeEnvironment.getApplication();
    System.out.println(host.show("target/screen.png") + "\n(logged in: " + UIDataUpdater.isUserLoggedIn(app) + ", user " + app.getUserId_2() + ")");
    appServer.stop();
    payments.stop();
    abTests.stop();
  }

  /** Starts the app server stand-in, points the app at it and drops a Facebook session left by an earlier test. */
  public static AppServerStandIn serve() throws java.io.IOException {
    AppServerStandIn server = new AppServerStandIn(0);
    RalnonexConfig.SERVER_URL = server.url();
    Session.setActiveSession(null);
    return server;
  }

  /** From the first launch: the tutorial, sign-up (email, password, first, last name), the EULA. */
  public static Host signUp(String... s) {
    Host host = Host.launch();
    host.<android.support.v4.view.ViewPager>find(R.id.tut_lay).setCurrentItem(3); // the tutorial's last page
    host.settle().click(R.id.tut_finish_btn).click(R.id.btn_sign_up);
    host.type(R.id.first_name, s[2]).type(R.id.last_name, s[3]).type(R.id.sign_up_email, s[0])
        .type(R.id.sign_up_password, s[1]).type(R.id.sign_up_password_retype, s[1]).click(R.id.sign_up_btn);
    return host.click(R.id.button_eula_accept);
  }

  /** The system's part: starts the activities the app starts, ends the ones it finishes, hands back results. */
  public static class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Integer> requestCodes = new ArrayList<Integer>();
    /** Intents for other apps (browser, mail, market), which are not started here. */
    public final List<Intent> outside = new ArrayList<Intent>();
    private Activity first;

    /** AsyncTasks run one after another on one thread, as AsyncTask.execute does, counted here. */
    private static final ExecutorService TASKS = Executors.newSingleThreadExecutor();
    private static final AtomicInteger pending = new AtomicInteger();

    /** Starts MainActivity as a launcher does and lets the splash run out. */
    public static Host launch() {
      ShadowPausedAsyncTask.overrideExecutor(task -> {
        pending.incrementAndGet();
        TASKS.execute(() -> {
          try {
            task.run();
          } finally {
            pending.decrementAndGet();
          }
        });
      });
      Host host = new Host();
      host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setClassName("com.ralnonex", MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
      return host.waitFor(3800);
    }

    public Activity top() {
      return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public int size() {
      return stack.size();
    }

    /** The dialog showing over the top activity, if any. */
    public Dialog dialog() {
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      for (int i = shown.size() - 1; i >= 0; i--)
        if (shown.get(i).isShowing())
          for (Context c = shown.get(i).getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
            if (c == top()) return shown.get(i);
      return null;
    }

    public <T extends View> T find(int id) {
      Dialog dialog = dialog();
      View view = dialog == null ? null : dialog.findViewById(id);
      return (T) (view != null ? view : top().findViewById(id));
    }

    public Host click(int id) {
      find(id).performClick();
      return settle();
    }

    public Host type(int id, String text) {
      ((TextView) find(id)).setText(text);
      return this;
    }

    public Host back() {
      top().onBackPressed();
      return settle();
    }

    public Host key(int keyCode) {
      top().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      return settle();
    }

    /** The user waits: the clock moves on by ms. */
    public Host waitFor(long ms) {
      settle();
      shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
      return settle();
    }

    /** Runs the main looper and the app's background tasks (up to 30 s) until the screens stop changing. */
    public Host settle() {
      for (int i = 0; i < 3000; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = step();
        if (!changed && pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) return this;
        if (!changed) sleep(10);
      }
      return this;
    }

    private boolean step() {
      IntentForResult next = shadowOf(first).getNextStartedActivityForResult(); // all that the app started
      if (next != null) {
        if (next.intent.getComponent() == null) outside.add(next.intent);
        else start(next.intent, next.requestCode);
        return true;
      }
      for (int i = stack.size() - 1; i >= 0; i--) {
        Activity activity = stack.get(i).get();
        if (!activity.isFinishing()) continue;
        boolean wasTop = i == stack.size() - 1;
        int requestCode = end(i);
        if (wasTop && !stack.isEmpty()) {
          ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
          back.restart();
          if (requestCode >= 0)
            shadowOf(back.get()).callOnActivityResult(requestCode, shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
          back.resume().visible();
        }
        return true;
      }
      return false;
    }

    /** Ends the activity at i (the top one is paused and stopped first); gives its request code. */
    private int end(int i) {
      ActivityController<? extends Activity> ended = stack.remove(i);
      if (i == stack.size()) ended.pause().stop();
      ended.destroy();
      return requestCodes.remove(i);
    }

    private void start(Intent intent, int requestCode) {
      if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        for (int i = 0; i < stack.size(); i++)
          if (stack.get(i).get().getComponentName().equals(intent.getComponent()))
            while (stack.size() > i) {
              stack.get(stack.size() - 1).get().finish();
              end(stack.size() - 1);
            }
      if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
      try {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(type, intent));
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      requestCodes.add(requestCode);
      if (first == null) first = stack.get(0).get();
      stack.get(stack.size() - 1).setup();
    }

    /** The texts of the screen on top (and of its dialog), and a PNG of it. */
    public String show(String png) throws Exception {
      StringBuilder texts = new StringBuilder(top() == null ? "(no activity)" : top().getClass().getName()).append('\n');
      if (top() == null) return texts.toString();
      View screen = top().getWindow().getDecorView();
      texts(screen, texts);
      Dialog dialog = dialog();
      if (dialog != null) texts(dialog.getWindow().getDecorView(), texts.append("[dialog]\n"));
      int width = screen.getWidth() > 0 ? screen.getWidth() : 320, height = screen.getHeight() > 0 ? screen.getHeight() : 480;
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      screen.draw(canvas);
      if (dialog != null) {
        View window = dialog.getWindow().getDecorView();
        canvas.translate((width - window.getWidth()) / 2f, (height - window.getHeight()) / 2f);
        window.draw(canvas);
      }
      FileOutputStream out = new FileOutputStream(png);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      out.close();
      return texts.append("(picture: ").append(png).append(")").toString();
    }

    private static void texts(View view, StringBuilder out) {
      if (view.getVisibility() != View.VISIBLE) return;
      if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        out.append("  ").append(((TextView) view).getText()).append('\n');
      if (view instanceof ViewGroup)
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static void sleep(long ms) {
      try {
        Thread.sleep(ms);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
