package com.bellelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.bellelin.server.ClutchServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClutchABRulesTest {
  private ClutchServer server;
  private Context context;

  @Before
  public void startServer() throws Exception {
    server = new ClutchServer(0, "stubs/abtests.json");
    context = RuntimeEnvironment.getApplication();
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private ClutchAB.SetupResult setup(String url) throws Exception {
    final BlockingQueue<ClutchAB.SetupResult> results = new ArrayBlockingQueue<ClutchAB.SetupResult>(1);
    ClutchAB.setup(context, "key", url, new ClutchAB.SetupResultListener() {
      public void onSetupResult(ClutchAB.SetupResult result) {
        results.add(result);
      }
    });
    return results.poll(20, TimeUnit.SECONDS);
  }

  private String run(String name) {
    final List<String> ran = new ArrayList<String>();
    ClutchAB.test(name, new ClutchABTest() {
      public void A() { ran.add("A"); }
      public void B() { ran.add("B"); }
      public void C() { ran.add("C"); }
    });
    return ran.isEmpty() ? null : ran.get(0);
  }

  @Test
  public void variantIsChosenOnceAndKeptAcrossSetups() throws Exception {
    assertEquals(ClutchAB.SetupResult.SUCESS, setup(server.url()));
    String first = run("layouttestbilling");
    assertNotNull(first);
    for (int i = 0; i < 20; i++) assertEquals(first, run("layouttestbilling"));
    assertEquals(ClutchAB.SetupResult.SUCESS, setup(server.url()));
    assertEquals(first, run("layouttestbilling"));
    assertEquals(null, run("no such test"));
  }

  @Test
  public void goalReachesTheServerWithTheVariant() throws Exception {
    assertEquals(ClutchAB.SetupResult.SUCESS, setup(server.url()));
    String variant = run("retrostringstest");
    ClutchAB.goalReached("retrostringstest");
    for (int i = 0; i < 600 && server.goals.isEmpty(); i++) Thread.sleep(50);
    assertEquals(1, server.goals.size());
    assertEquals("retrostringstest", server.goals.get(0).getString("test"));
    assertEquals(variant, server.goals.get(0).getString("variant"));
  }

  @Test
  public void setupAgainstAServerThatIsDownReportsFailure() throws Exception {
    String url = server.url();
    server.stop();
    assertEquals(ClutchAB.SetupResult.FAILURE, setup(url));
    assertTrue(run("alertpreference") == null);
  }
}
