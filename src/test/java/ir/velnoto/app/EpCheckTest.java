package ir.velnoto.app;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Job 7: new-episode checks against the site stand-in's /index. */
@RunWith(RobolectricTestRunner.class)
public class EpCheckTest {
  Stage s;
  SharedPreferences sp;

  @Before public void start() throws Exception {
    s = new Stage();
    sp = s.main.getSharedPreferences("ht", 0);
    s.bridge.setApi(Stage.url("/wp-json/app/v1"), Stage.KEY);
  }

  /** Sets a season's episode count in the served index.json (adding the season if it is new). */
  static void episodes(String season, int n, Integer parent) throws Exception {
    File f = new File(Stage.DIR, "index.json");
    JSONObject jo = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    JSONArray ss = jo.getJSONArray("seasons");
    JSONObject hit = null;
    for (int i = 0; i < ss.length(); i++) if (ss.getJSONObject(i).getString("id").equals(season)) hit = ss.getJSONObject(i);
    if (hit == null) {
      hit = new JSONObject().put("id", Integer.parseInt(season)).put("title", "فصل ۲").put("parents", new JSONArray().put(parent));
      ss.put(hit);
    }
    hit.put("episodes", n).put("last_ep", n);
    Files.write(f.toPath(), jo.toString().getBytes(StandardCharsets.UTF_8));
  }

  Notification job(int id) throws Exception {
    EpCheck.Job j = Robolectric.buildService(EpCheck.Job.class).create().get();
    j.onStartJob(new JobParameters(null, "", id, null, null, null, 0, false, false, false, null, null, null));
    for (int i = 0; i < 200 && !Shadows.shadowOf(j).getIsJobFinished(); i++) Thread.sleep(20);
    assertTrue(Shadows.shadowOf(j).getIsJobFinished());
    NotificationManager nm = (NotificationManager) s.main.getSystemService(Context.NOTIFICATION_SERVICE);
    return Shadows.shadowOf(nm).getNotification(9800);
  }

  static String big(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString(); }

  @Test public void baselineThenCountsNotifiesAndMarksSeen() throws Exception {
    s.bridge.kvSet("ht_favs", "101");
    assertEquals("the first check is the baseline", 0, s.bridge.checkNew());
    episodes("1011", 10, null);   // followed: +2
    episodes("2021", 6, null);    // not followed: +1
    assertEquals(3, s.bridge.checkNew());
    assertEquals(2, new JSONObject(s.bridge.newMap()).getInt("101"));

    episodes("1012", 3, 101);     // a new season of a followed series
    episodes("2021", 7, null);
    Notification n = job(7413);
    assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("۳ قسمت جدید از ذخیره"));
    assertEquals("• فصل جدید: سریال آسمان • فصل ۲  (\u200e+3)", big(n));
    assertEquals(5, new JSONObject(s.bridge.newMap()).getInt("101"));
    n.contentIntent.send();
    Intent open = Stage.started();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("#/movie/101", open.getStringExtra("route"));
    s.bridge.kvSet("ht_favs", "101,202");
    episodes("2021", 8, null);
    job(7413).contentIntent.send();
    assertEquals("the replacing alert opens its own series", "#/movie/202", Stage.started().getStringExtra("route"));

    s.bridge.markSeen("101,202");
    assertEquals("{}", s.bridge.newMap());
    s.bridge.checkSoon();
    assertNotNull(((android.app.job.JobScheduler) s.main.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(7413));
  }

  @Test public void withoutFollowsEveryLineAtMostFour() throws Exception {
    assertEquals(0, s.bridge.checkNew());
    for (int i = 0; i < 6; i++) episodes("50" + i, 1, 202);
    Notification n = job(7413);
    assertEquals(4, big(n).split("\n").length);
    assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("۶ قسمت جدید برای تماشا"));
  }

  @Test public void gatesAndGuards() throws Exception {
    s.bridge.kvSet("ht_favs", "101");
    assertEquals(0, s.bridge.checkNew());
    episodes("2021", 9, null);
    assertNull("an unfollowed series adds no line, so no notification", job(7413));
    episodes("2021", 200, null);
    assertEquals("a jump above 99 counts nothing without notifications", 0, s.bridge.checkNew());
    assertTrue(sp.getString("snap_eps", "").contains("\"2021\":9"));

    episodes("1011", 12, null);
    assertNull("the periodic run inside 15 minutes does nothing", job(7412));
    sp.edit().putLong("last_check", 0).apply();
    s.bridge.setNotify(false);
    assertNull("notify_on false posts nothing", job(7412));
    assertTrue(sp.getString("snap_eps", "").contains("\"1011\":12"));
  }

  @Test public void wrongOrEmptyKeyStoresNothing() {
    s.bridge.setApi(Stage.url("/wp-json/app/v1"), "wrong");
    assertEquals(-1, s.bridge.checkNew());
    s.bridge.setApi(Stage.url("/wp-json/app/v1"), "");
    assertEquals(-1, s.bridge.checkNew());
    assertEquals("", sp.getString("snap_eps", ""));
  }

  @Test public void followListForms() {
    sp.edit().putString("ht_favs", "[101, \"x\", 202]").apply();
    assertEquals(new HashSet<>(Arrays.asList("101", "202")), EpCheck.followed(sp));
    sp.edit().remove("ht_favs").putString("kv_ht_favs", " 7, undefined, null,, 9 ").apply();
    assertEquals(new HashSet<>(Arrays.asList("7", "9")), EpCheck.followed(sp));
  }
}
