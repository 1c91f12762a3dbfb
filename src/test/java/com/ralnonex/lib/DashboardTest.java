package com.ralnonex.lib;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnonex.lib.AppStart.Host;
import com.ralnonex.lib.Service.DB.DBHelper;
import com.ralnonex.server.AppServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The dashboard's tabs Me / Family / Friends, from the database and the server's statistics. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.PlainTabHost.class, AppStart.PlainTabSpec.class})
public class DashboardTest {
  private AppServerStandIn server;

  @Before
  public void up() throws Exception {
    server = AppStart.serve();
  }

  @After
  public void down() {
    server.stop();
  }

  /** A user of the server related to ann, who talked the given seconds. */
  private void contact(String id, String type, int talkSeconds) throws Exception {
    AppServerStandIn.User user = new AppServerStandIn.User();
    user.id = user.email = id;
    user.name = id.substring(0, id.indexOf('@'));
    user.password = user.photoUrl = "";
    user.addresses.add(id);
    server.users.put(id, user);
    server.relations.add(new String[] {id, "ann@example.com", type});
    call(id, talkSeconds, 0, 0, 0);
  }

  /** An upload of a call (seconds, as the app sends them) made days ago. */
  private void call(String id, int talkSeconds, int redSeconds, int headsetSeconds, int daysAgo) throws Exception {
    server.endCalls.add(new JSONObject().put("user_id", id).put("talk_time", talkSeconds).put("red_time", redSeconds)
        .put("headset_time", headsetSeconds).put("time", System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L));
  }

  @Test
  public void tabsShowTheWeekFromTheDatabaseAndTheServerAndPageTheList() throws Exception {
    // this week's calls as the background service sums them: 10 min at the ear (5 red), 2 headset, 1 speaker
    DBHelper db = new DBHelper(app());
    db.getWritableDatabase().execSQL("INSERT INTO DAILY_ACCUMULATIVE_STATISTICS VALUES (?,0,0,0,0,0,0,0,300,0,0,0,0,0,600,120,60,0,0,0,0,0)",
        new Object[] {System.currentTimeMillis()});
    db.close();
    contact("mum@example.com", "family", 900);
    call("mum@example.com", 300, 300, 120, 0); // this week: 20 min, 5 red, 2 off the ear
    call("mum@example.com", 6000, 0, 0, 8); // last week
    for (int i = 0; i < 12; i++) contact("friend" + i + "@example.com", "friends", 60 * (i + 1));
    Host host = AppStart.signUp("ann@example.com", "secret1", "Ann", "Lee");
    assertEquals("13", host.<TextView>find(R.id.textview_talk_time_total).getText().toString());
    assertEquals("5", host.<TextView>find(R.id.talktime_phone_high_data).getText().toString());
    assertEquals("2", host.<TextView>find(R.id.text_talktime_headset).getText().toString());

    TabHost tabs = host.find(android.R.id.tabhost);
    tabs.getTabWidget().getChildTabViewAt(1).performClick();
    host.settle();
    assertEquals("mum", ((com.ralnonex.lib.invite.RalnonexContact) host.<ListView>find(R.id.family_list_view)
        .getAdapter().getItem(0)).getDisplayName());
    assertEquals("20", host.<TextView>find(R.id.family_general_stats_data).getText().toString());
    assertEquals("2", host.<TextView>find(R.id.family_talk_time_saved_data).getText().toString());
    assertEquals(0.25f, ((com.ralnonex.lib.invite.RalnonexContact) host.<ListView>find(R.id.family_list_view)
        .getAdapter().getItem(0)).contactExposure, 0.001f);
    assertEquals(300f / (1200 + 60 * 78), app().getEveryoneExposure(), 0.0001f); // everyone's red share this week

    tabs.getTabWidget().getChildTabViewAt(2).performClick();
    host.settle();
    assertEquals(10, host.<ListView>find(R.id.friends_list_view).getAdapter().getCount());
    assertEquals(app().getString(R.string.show_10_more, 2), host.<TextView>find(R.id.friends_textview_show_10_more).getText().toString());
    host.click(R.id.friends_textview_show_10_more);
    assertEquals(12, host.<ListView>find(R.id.friends_list_view).getAdapter().getCount());
  }

  private static RalnonexApplication app() {
    return (RalnonexApplication) RuntimeEnvironment.getApplication();
  }
}
