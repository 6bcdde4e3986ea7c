package ir.velnoto.app;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Site;

/** Jobs 8 and 9: the network helper through the bridge, and FileSrv for other apps. */
@RunWith(RobolectricTestRunner.class)
public class NetFilesTest {
  Stage s;

  @Before public void start() throws Exception { s = new Stage(); }

  JSONObject get(String url) throws Exception { return new JSONObject(s.bridge.get(url)); }

  @Test public void getAndPostOverSystemDnsAndDoh() throws Exception {
    JSONObject plain = get("http://localhost/wp-json/");
    assertEquals(200, plain.getInt("status"));
    assertEquals("system", plain.getString("via"));
    JSONObject tls = get("https://localhost/wp-json/");
    assertEquals(plain.getString("body"), tls.getString("body"));     // gzip, with Content-Length
    assertEquals("system", tls.getString("via"));
    JSONObject doh = get("https://media-site.example/wp-json/");
    assertEquals("doh", doh.getString("via"));
    assertEquals(200, doh.getInt("status"));
    assertTrue(doh.getString("body").contains("media-site"));

    JSONObject r = new JSONObject(s.bridge.post("https://media-site.example/echo", "{\"a\":\"é\"}",
        "{\"X-One\":\"1\",\"X-Bad\":\"a\\r\\nX-Injected: 1\",\"Host\":\"evil\"}"));
    JSONObject echo = new JSONObject(r.getString("body"));                  // chunked
    assertEquals("POST", echo.getString("method"));
    assertEquals("{\"a\":\"é\"}", echo.getString("body"));
    JSONObject h = echo.getJSONObject("headers");
    assertEquals("1", h.getString("x-one"));
    assertFalse(h.has("x-bad") || h.has("x-injected"));
    assertEquals("media-site.example", h.getString("host"));

    byte[] srt = Files.readAllBytes(new File(Stage.DIR, "files/ep1.srt").toPath());  // Content-Length alone
    assertEquals(new String(srt, "UTF-8"), get("http://localhost/files/ep1.srt").getString("body"));
  }

  @Test public void failures() throws Exception {
    assertEquals("bad_url", get("http://").getString("err"));
    assertEquals("dns", get("https://nowhere.example/").getString("err"));

    Site.NAMES.add("127.0.0.2");   // DoH now knows the name, with another address than the system's
    try {
      JSONObject r = get("https://127.0.0.2/wp-json/");
      assertEquals(0, r.getInt("status"));
      assertTrue(r.has("err1"));
      assertEquals("the retry over DoH ran, and the certificate does not name the host", "SSLException: cert_mismatch", r.getString("err2"));
      assertEquals("doh", r.getString("via"));
    } finally { Site.NAMES.remove("127.0.0.2"); }
  }

  @Test public void probeStepsAndStops() throws Exception {
    JSONObject ok = new JSONObject(s.bridge.probe("media-site.example"));
    assertTrue(ok.isNull("sysDns"));
    assertEquals("127.0.0.1", ok.getString("doh"));
    assertTrue(ok.getBoolean("tcp") && ok.getBoolean("tls"));
    assertEquals(200, ok.getInt("http"));
    assertTrue(ok.getInt("httpLen") > 0);

    JSONObject noDns = new JSONObject(s.bridge.probe("nowhere.example"));
    assertTrue(noDns.isNull("ip"));
    assertFalse(noDns.has("tcp"));
    JSONObject noTcp = new JSONObject(s.bridge.probe("127.0.0.2"));
    assertFalse(noTcp.getBoolean("tcp"));
    assertFalse(noTcp.has("tls"));
  }

  @Test public void fileProviderServesDownloadsOnly() throws Exception {
    File dl = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VelnoTo");
    dl.mkdirs();
    File f = new File(dl, "ep1.mkv");
    try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[1234]); }
    ContentResolver cr = s.main.getContentResolver();
    Uri u = Uri.parse("content://" + FileSrv.AUTH + f.getAbsolutePath());
    assertEquals("video/x-matroska", cr.getType(u));
    assertEquals("video/mp4", cr.getType(Uri.parse("content://" + FileSrv.AUTH + "/x/a.MP4")));
    assertEquals("video/webm", cr.getType(Uri.parse("content://" + FileSrv.AUTH + "/x/a.webm")));
    assertEquals("application/x-subrip", cr.getType(Uri.parse("content://" + FileSrv.AUTH + "/x/a.srt")));
    assertEquals("video/*", cr.getType(Uri.parse("content://" + FileSrv.AUTH + "/x/a.avi")));
    try (Cursor c = cr.query(u, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("ep1.mkv", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(1234, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    try (ParcelFileDescriptor pfd = cr.openFileDescriptor(u, "rw")) {
      assertEquals(1234, pfd.getStatSize());
      try (FileOutputStream o = new FileOutputStream(pfd.getFileDescriptor())) { o.write(1); fail("opened for writing"); }
      catch (java.io.IOException expected) { }
    }

    File outside = new File(dl.getParentFile().getParentFile(), "secret.mkv");
    try (FileOutputStream o = new FileOutputStream(outside)) { o.write(1); }
    for (String p : new String[]{ outside.getAbsolutePath(), dl.getAbsolutePath() + "/../../secret.mkv", dl.getAbsolutePath() + "/none.mkv" }) {
      Uri bad = Uri.parse("content://" + FileSrv.AUTH + p);
      assertNull(p, cr.query(bad, null, null, null, null));
      try { cr.openFileDescriptor(bad, "r"); fail(p); } catch (FileNotFoundException expected) { }
    }
  }

  @Test public void playDlUsesFileSrvWithoutMediaStoreUri() throws Exception {
    File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VelnoTo/old.mkv");
    f.getParentFile().mkdirs(); f.createNewFile();
    s.main.getSharedPreferences("ht", 0).edit().putString("fdl_tasks",
        "[{\"id\":\"o1\",\"url\":\"x\",\"sub\":\"VelnoTo\",\"title\":\"قدیمی\",\"filename\":\"old.mkv\",\"status\":4,\"tv\":0}]").commit();
    synchronized (FastDl.TASKS) { FastDl.TASKS.clear(); }
    FastDl.resumeAll(s.main);
    s.bridge.playDl("o1");
    Intent it = Stage.started();
    assertEquals("content://" + FileSrv.AUTH + f.getAbsolutePath(), it.getStringExtra("url"));
    assertTrue(it.getBooleanExtra("local", false));
  }
}
