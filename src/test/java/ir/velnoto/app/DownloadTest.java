package ir.velnoto.app;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Job 6: downloads through the page's calls against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
  Stage s;

  @Before public void start() throws Exception { s = new Stage(); }

  JSONObject task(String id) throws Exception {
    JSONArray a = new JSONArray(s.bridge.list());
    for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
    return null;
  }

  JSONObject await(String id, int status) throws Exception {
    for (int i = 0; i < 600; i++) {
      Stage.idle();
      JSONObject t = task(id);
      if (t != null && t.getInt("status") == status) { Stage.idle(); return t; }
      Thread.sleep(25);
    }
    throw new AssertionError("status " + status + " not reached: " + task(id));
  }

  String enqueue(String path) throws Exception { return new JSONObject(s.bridge.enqueue(Stage.url(path), "", "", "")).getString("id"); }
  static byte[] served(String name) throws Exception { return Files.readAllBytes(new File(Stage.DIR, "files/" + name).toPath()); }

  byte[] saved(String id) throws Exception {
    try (InputStream in = s.main.getContentResolver().openInputStream(Uri.parse(FastDl.openInfo(s.main, id).getString("uri")))) { return in.readAllBytes(); }
  }

  static NotificationManager nm() { return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE); }
  static Notification notif(String title) {
    for (StatusBarNotification n : nm().getActiveNotifications())
      if (title.equals(n.getNotification().extras.getString(Notification.EXTRA_TITLE))) return n.getNotification();
    return null;
  }
  static ShadowApplication app() { return Shadows.shadowOf(RuntimeEnvironment.getApplication()); }

  @Test public void splitDownloadReachesPageNotificationAndPlayer() throws Exception {
    s.bridge.setConns(3);
    String id = enqueue("/slow/files/big.mkv");
    Intent svc = app().getNextStartedService();
    assertEquals(FastDl.DlService.class.getName(), svc.getComponent().getClassName());
    FastDl.DlService ds = Robolectric.buildService(FastDl.DlService.class, svc).create().get();
    assertEquals(9001, Shadows.shadowOf(ds).getLastForegroundNotificationId());
    for (int i = 0; i < 200 && task(id).getLong("bytes") == 0; i++) Thread.sleep(10);
    Stage.idle();
    assertTrue(s.js().contains("onDownloadUpdate") && s.js().contains(id));
    assertNotNull("progress notification", notif("دانلود هانی تای"));
    JSONObject t = await(id, 4);
    assertEquals(3, t.getInt("conns"));
    assertTrue(Arrays.equals(served("big.mkv"), saved(id)));
    assertNull("progress notification gone", notif("دانلود هانی تای"));
    assertEquals(FastDl.DlService.class.getName(), app().getNextStoppedService().getComponent().getClassName());

    Notification done = notif("دانلود کامل شد");
    done.contentIntent.send();
    Intent play = Stage.started();
    assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
    assertEquals(t.getString("localUri"), play.getStringExtra("url"));
    assertTrue(play.getBooleanExtra("local", false));
  }

  @Test public void oneConnectionForSmallFilesAndServersWithoutRange() throws Exception {
    s.bridge.setConns(3);
    String small = enqueue("/files/small.mp4");
    assertEquals(1, await(small, 4).getInt("conns"));
    assertTrue(Arrays.equals(served("small.mp4"), saved(small)));
    String norange = enqueue("/norange/files/big.mkv");
    assertEquals(1, await(norange, 4).getInt("conns"));
    assertTrue(Arrays.equals(served("big.mkv"), saved(norange)));
  }

  @Test public void pauseResumeDuplicateRemove() throws Exception {
    s.bridge.setConns(2);
    String id = enqueue("/slow/files/big.mkv");
    for (int i = 0; i < 200 && task(id).getLong("bytes") == 0; i++) Thread.sleep(10);
    s.bridge.cancel(id);
    JSONObject t = await(id, 2);
    assertTrue(t.toString(), t.getLong("bytes") > 0 && t.getLong("bytes") < t.getLong("total"));
    s.bridge.resume(id); // before the paused transfer's threads have ended
    for (int i = 0; i < 50; i++, Thread.sleep(10))
      assertTrue("one run of a task at a time", Thread.getAllStackTraces().keySet().stream().filter(th -> th.getName().equals("htdl-" + id)).count() <= 1);
    await(id, 4);
    assertTrue(Arrays.equals(served("big.mkv"), saved(id)));

    JSONObject again = new JSONObject(s.bridge.enqueue(Stage.url("/slow/files/big.mkv"), "", "", ""));
    assertEquals(id, again.getString("id"));
    assertTrue(again.getBoolean("dup"));

    File f = new File(FastDl.openInfo(s.main, id).getString("file"));
    assertTrue(f.isFile());
    s.bridge.remove(id);
    assertFalse(f.exists());
    assertNull(task(id));
  }

  /** A task saved by an earlier process, with its MediaStore row made at the full size. */
  String savedTask(String id, String path, String file, long total, String seg) throws Exception {
    ContentValues cv = new ContentValues();
    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, file);
    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/VelnoTo");
    Uri row = s.main.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
    try (ParcelFileDescriptor pfd = s.main.getContentResolver().openFileDescriptor(row, "rw")) { android.system.Os.ftruncate(pfd.getFileDescriptor(), total); }
    return "{\"id\":\"" + id + "\",\"url\":\"" + Stage.url(path) + "\",\"sub\":\"VelnoTo\",\"title\":\"x\",\"filename\":\"" + file + "\","
        + "\"total\":" + total + ",\"done\":3000,\"status\":1,\"conns\":3,\"tv\":" + row.getLastPathSegment() + ",\"seg\":" + seg + "}";
  }

  @Test public void restartResumesFromSavedSegmentOffsets() throws Exception {
    byte[] want = served("big.mkv");
    long total = want.length, seg = total / 3;
    String saved = "[" + savedTask("r1", "/files/big.mkv", "big.mkv", total, "[1000,0,2000]") + ","
        + savedTask("r2", "/norange/files/big.mkv", "big2.mkv", total, "[3000]") + "]";
    s.main.getSharedPreferences("ht", 0).edit().putString("fdl_tasks", saved).commit();
    synchronized (FastDl.TASKS) { FastDl.TASKS.clear(); }
    FastDl.resumeAll(s.main);
    assertEquals("a running task comes back paused", 2, task("r1").getInt("status"));
    s.bridge.resume("r1");
    s.bridge.resume("r2");
    await("r1", 4);
    await("r2", 4);
    assertTrue("a server without Range sends from byte 0, so nothing saved is kept", Arrays.equals(want, saved("r2")));
    byte[] got = saved("r1");
    for (int i = 0; i < 1000; i++) want[i] = 0;                      // done before the restart:
    for (int i = 0; i < 2000; i++) want[(int) (2 * seg) + i] = 0;     // not fetched again
    assertTrue(Arrays.equals(want, got));
  }

  @Test public void oneSegmentPastTwoGigabytes() throws Exception {
    long size = 3L << 30;
    File huge = new File(Stage.DIR, "files/huge.bin");
    try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(huge, "rw")) { f.setLength(size); } // sparse
    s.bridge.setConns(1);
    String id = enqueue("/slow/files/huge.bin");
    try {
      for (int i = 0; i < 200 && task(id).getLong("bytes") == 0; i++) Thread.sleep(10);
      assertEquals(size, task(id).getLong("total"));
      synchronized (FastDl.TASKS) { assertEquals(size, FastDl.TASKS.get(id).segLen[0]); }
    } finally { s.bridge.remove(id); huge.delete(); }
  }

  @Test public void missingFileFails() throws Exception {
    String id = enqueue("/files/missing.mkv");
    JSONObject t = await(id, 8);
    assertEquals("HTTP 404", t.getString("err"));
    assertNotNull(notif("دانلود ناموفق"));
  }

  @Test public void prettyAndHuman() {
    assertEquals("Show 01 720p", FastDl.pretty("Show.01.720p.media-host.example.mkv"));
    assertEquals("Show زیرنویس دوبله", FastDl.pretty("Show_SoftSub_Dubbed.mkv"));
    assertEquals("a leading dot is not an extension", "mkv", FastDl.pretty(".mkv"));
    assertEquals("۰", FastDl.human(0));
    assertEquals("512 B", FastDl.human(512));
    assertEquals("1.5 KB", FastDl.human(1536));
    assertEquals("6.0 MB", FastDl.human(6291579));
    assertEquals("2.00 GB", FastDl.human(2L << 30));
  }
}
