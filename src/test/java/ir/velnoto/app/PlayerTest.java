package ir.velnoto.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 2 to 5: the player opened by the page's play call, its controls, tools, next episode and saved progress. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  static final String QUALS = "[{\"q\":\"720\",\"label\":\"720p\",\"url\":\"https://localhost/files/big.mkv\"},"
      + "{\"q\":\"1080\",\"label\":\"1080p\",\"url\":\"https://localhost/files/small.mp4\"}]";
  static final String EP = "{\"url\":\"https://localhost/files/big.mkv\",\"title\":\"قسمت ۳\",\"key\":\"k3\",\"movieId\":101,"
      + "\"seasonId\":1011,\"epIndex\":2,\"quals\":" + QUALS + ",\"next\":{\"ei\":3,\"title\":\"قسمت ۴\",\"url\":\"https://localhost/files/small.mp4\"}}";
  Stage s;
  ActivityController<PlayerActivity> pc;
  PlayerActivity p;
  VideoView vv;
  ShadowVideoView svv;

  @Before public void start() throws Exception { s = new Stage(); }

  void open(String json) throws Exception {
    s.bridge.play(json);
    Intent it = Stage.started();
    assertEquals(PlayerActivity.class.getName(), it.getComponent().getClassName());
    s.ac.pause();
    pc = Robolectric.buildActivity(PlayerActivity.class, it).setup();
    p = pc.get();
    vv = (VideoView) Launcher.find(p.getWindow().getDecorView(), VideoView.class);
    svv = Shadows.shadowOf(vv);
  }

  void prepare(int dur) { svv.setDuration(dur); svv.getOnPreparedListener().onPrepared(null); Stage.idle(); }
  void tap(String label) { Launcher.tap(p, label); Stage.idle(); }
  void later(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }
  String texts() { List<String> t = new ArrayList<>(); Launcher.texts(p.getWindow().getDecorView(), t); return String.join("|", t); }

  /** Back to the page, as Android does after the player finishes: the page resumes, then the player stops. */
  JSONObject close() throws Exception {
    assertTrue(p.isFinishing());
    pc.pause(); s.ac.resume();
    String js = s.js();
    pc.stop().destroy();
    assertTrue(js, js.startsWith("window.HTApp&&HTApp.onPlayerClosed("));
    return new JSONObject(new JSONObject("{\"v\":" + js.substring(js.indexOf('(') + 1, js.length() - 1) + "}").getString("v"));
  }

  static List<View> all(View v, Class<?> c) {
    List<View> out = new ArrayList<>();
    if (c.isInstance(v)) out.add(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), c));
    return out;
  }

  View pad() {
    for (View v : all(p.getWindow().getDecorView(), View.class)) if (v.getClass().getSimpleName().equals("GesturePad")) return v;
    throw new AssertionError("no gesture pad");
  }

  void touch(View v, int action, float fx, float fy) {
    MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, v.getWidth() * fx, v.getHeight() * fy, 0);
    v.dispatchTouchEvent(e); e.recycle();
  }

  void drag(float x0, float y0, float x1, float y1) {
    View pad = pad();
    touch(pad, MotionEvent.ACTION_DOWN, x0, y0); touch(pad, MotionEvent.ACTION_MOVE, x1, y1); touch(pad, MotionEvent.ACTION_UP, x1, y1);
    Stage.idle();
  }

  @Test public void playResumeAndButtons() throws Exception {
    open(EP.replace("\"epIndex\":2", "\"epIndex\":2,\"pos\":45000"));
    assertEquals("https://localhost/files/big.mkv", svv.getVideoURIString());
    assertTrue(texts().contains("از ابتدا"));
    prepare(600000);
    assertEquals(45000, vv.getCurrentPosition());
    assertTrue(vv.isPlaying());
    tap("از ابتدا");
    assertEquals(0, vv.getCurrentPosition());
    tap("پخش / توقف");
    assertFalse(vv.isPlaying());
    tap("پخش / توقف");
    assertTrue(vv.isPlaying());
    View fwd = Launcher.find(p.getWindow().getDecorView(), "۱۰ ثانیه جلو", true);
    touch(fwd, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
    Shadows.shadowOf(fwd).clearWasInvalidated();
    touch(fwd, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    assertTrue("the released button is drawn again, without its press overlay", Shadows.shadowOf(fwd).wasInvalidated());
    assertEquals(10000, vv.getCurrentPosition());
    tap("۱۰ ثانیه عقب"); tap("۱۰ ثانیه عقب");
    assertEquals("going back is clamped at 0", 0, vv.getCurrentPosition());
    vv.seekTo(599000); tap("۱۰ ثانیه جلو");
    assertEquals("going forward is clamped at the end", 600000, vv.getCurrentPosition());
  }

  /** The device decoder's player inside VideoView, as far as the speed it is given. */
  static class SpeedPlayer extends android.media.MediaPlayer {
    float speed = 1f;
    @Override public void setPlaybackParams(android.media.PlaybackParams pp) { speed = pp.getSpeed(); }
  }

  @Test public void gestures() throws Exception {
    open(EP);
    prepare(600000);
    SpeedPlayer mp = new SpeedPlayer();
    java.lang.reflect.Field f = VideoView.class.getDeclaredField("mMediaPlayer");
    f.setAccessible(true); f.set(vv, mp);
    View pad = pad();
    touch(pad, MotionEvent.ACTION_DOWN, 0.9f, 0.5f); touch(pad, MotionEvent.ACTION_UP, 0.9f, 0.5f);
    touch(pad, MotionEvent.ACTION_DOWN, 0.9f, 0.5f); touch(pad, MotionEvent.ACTION_UP, 0.9f, 0.5f);
    Stage.idle();
    assertEquals("double tap on the right goes forward 10 s", 10000, vv.getCurrentPosition());
    later(400);
    touch(pad, MotionEvent.ACTION_DOWN, 0.5f, 0.5f); touch(pad, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    touch(pad, MotionEvent.ACTION_DOWN, 0.5f, 0.5f); touch(pad, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    assertFalse("double tap in the middle pauses", vv.isPlaying());
    later(400);
    drag(0.1f, 0.5f, 0.6f, 0.5f);
    assertEquals("a swipe over half the width seeks 45 s", 55000, vv.getCurrentPosition());
    drag(0.2f, 0.8f, 0.2f, 0.3f);
    float b = p.getWindow().getAttributes().screenBrightness;
    assertTrue("brightness " + b, b > 0.5f && b <= 1f);
    AudioManager am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
    drag(0.8f, 0.8f, 0.8f, 0.2f);
    assertTrue("volume rises", am.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
    touch(pad, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
    later(700);
    assertTrue("long press plays at 2x", texts().contains("پخش سریع ۲x"));
    assertEquals(2f, mp.speed, 0f);
    touch(pad, MotionEvent.ACTION_UP, 0.5f, 0.5f);
    assertEquals("release returns to the chosen 1x", 1f, mp.speed, 0f);
  }

  @Test public void errorOverlay() throws Exception {
    open("{\"url\":\"\",\"title\":\"x\"}");
    assertTrue(texts().contains("آدرس ویدیو خالی است"));
    pc.pause().stop().destroy();
    open("{\"url\":\"https://localhost/files/none.mkv\",\"title\":\"x\"}");
    svv.getOnErrorListener().onError(null, 1, 0);
    later(1000);
    assertFalse("the first failure retries", texts().contains("پخش با پخش‌کننده‌ی دیگر"));
    svv.getOnErrorListener().onError(null, 1, 0);
    Stage.idle();
    assertTrue(texts().contains("این فایل با پخش‌کننده‌ی داخلی گوشی اجرا نشد"));
    tap("پخش با پخش‌کننده‌ی دیگر");
    Intent chooser = Stage.started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://localhost/files/none.mkv", view.getDataString());
  }

  @Test public void retryResumesWhereTheErrorCame() throws Exception {
    open(EP);
    prepare(600000);
    vv.seekTo(200000);
    later(1000);
    svv.getOnErrorListener().onError(null, 1, 0);
    later(1000);
    vv.seekTo(0); // the reloaded source starts at 0
    prepare(600000);
    assertEquals(200000, vv.getCurrentPosition());
  }

  @Test public void ringTicksInOneLoopAndStopsWhenDetached() throws Exception {
    Activity a = Robolectric.buildActivity(Activity.class).setup().get();
    android.widget.FrameLayout box = new android.widget.FrameLayout(a);
    a.setContentView(box);
    box.setVisibility(View.GONE);
    Pl.Ring r = new Pl.Ring(a);
    r.setVisibility(View.GONE);
    box.addView(r);
    r.setVisibility(View.VISIBLE);   // shown once its parent is
    box.setVisibility(View.VISIBLE);
    java.lang.reflect.Field angle = Pl.Ring.class.getDeclaredField("angle");
    angle.setAccessible(true);
    later(0);
    float a0 = angle.getFloat(r);
    later(16);
    assertEquals("7 degrees a tick", 7f, angle.getFloat(r) - a0, 0f);
    box.removeView(r);
    later(100);
    float a1 = angle.getFloat(r);
    later(100);
    assertEquals(a1, angle.getFloat(r), 0f);
  }

  @Test public void tools() throws Exception {
    open(EP);
    prepare(600000);
    vv.seekTo(120000);
    tap("کیفیت");
    tap("720p");
    assertTrue("the active row only tells", texts().contains("همین کیفیت فعال است"));
    tap("1080p");
    assertEquals("https://localhost/files/small.mp4", svv.getVideoURIString());
    prepare(300000);
    assertEquals("the position is kept", 120000, vv.getCurrentPosition());

    tap("سرعت"); tap("سرعت");
    assertTrue(texts().contains("۱.۵x"));
    tap("چرخش");
    assertEquals(1, s.main.getSharedPreferences("ht", 0).getInt("orient", 0));
    tap("تایمر خواب");
    assertTrue(texts().contains("۱۵ دقیقه"));
    tap("تایمر خواب"); tap("تایمر خواب"); tap("تایمر خواب");
    assertTrue(texts().contains("۶۰ دقیقه"));
    tap("تایمر خواب");
    assertTrue("after 60 comes off", texts().contains("خاموش"));
    tap("تایمر خواب");
    assertTrue(vv.isPlaying());
    java.lang.reflect.Field at = PlayerActivity.class.getDeclaredField("sleepAt");
    at.setAccessible(true); at.setLong(p, System.currentTimeMillis() - 1); // the 15 minutes are over
    later(1000);
    assertFalse("the sleep timer pauses playback", vv.isPlaying());

    tap("تنظیمات");
    tap("تناسب تصویر");
    assertTrue(texts().contains("پرکننده"));
    tap("تصویر در تصویر");
    assertTrue(p.isInPictureInPictureMode());
  }

  @Test public void lock() throws Exception {
    open(EP);
    prepare(600000);
    tap("قفل لمس");
    View pad = pad();
    touch(pad, MotionEvent.ACTION_DOWN, 0.9f, 0.5f); touch(pad, MotionEvent.ACTION_UP, 0.9f, 0.5f);
    touch(pad, MotionEvent.ACTION_DOWN, 0.9f, 0.5f); touch(pad, MotionEvent.ACTION_UP, 0.9f, 0.5f);
    assertEquals("a locked screen ignores taps", 0, vv.getCurrentPosition());
    later(400);
    drag(0.1f, 0.5f, 0.6f, 0.5f);
    assertEquals("and swipes", 0, vv.getCurrentPosition());
    later(300); // the swipe counted as a locked tap
    tap("باز کردن قفل");
    later(100);
    tap("۱۰ ثانیه جلو");
    assertEquals(10000, vv.getCurrentPosition());
  }

  @Test public void nextEpisodeToolAndPanel() throws Exception {
    open(EP);
    prepare(600000);
    tap("قسمت بعدی");
    JSONObject lp = close();
    assertEquals("next", lp.getString("action"));
    assertEquals(3, lp.getInt("nextEpIndex"));
    assertFalse("the page got the action once", new JSONObject(s.main.getSharedPreferences("ht", 0).getString("last_play", "{}")).has("action"));

    open(EP);
    prepare(600000);
    svv.getOnCompletionListener().onCompletion(null);
    Stage.idle();
    assertTrue(texts().contains("قسمت بعدی: قسمت ۴"));
    tap("لغو");
    later(11000);
    assertFalse("a cancelled countdown plays nothing", p.isFinishing());
    svv.getOnCompletionListener().onCompletion(null);
    later(10500);
    assertEquals("next", close().getString("action"));
  }

  @Test public void progressIsSavedOnBack() throws Exception {
    open(EP);
    prepare(600000);
    vv.seekTo(90000);
    p.onBackPressed();
    JSONObject lp = close();
    assertEquals(90000, lp.getInt("pos"));
    assertEquals(600000, lp.getInt("dur"));
    assertEquals("k3", lp.getString("key"));
    assertEquals("101", lp.getString("movieId"));
    assertEquals("1011", lp.getString("seasonId"));
    assertEquals("2", lp.getString("epIndex"));
    assertFalse(lp.has("action"));
  }

  @Test public void qualityLabelFallbackOrder() throws Exception {
    String two = "[{\"q\":\"a\",\"label\":\"بالا\",\"url\":\"https://localhost/a\"},{\"q\":\"b\",\"label\":\"پایین\",\"url\":\"https://localhost/b\"}]";
    String[][] cases = {
        { "{\"url\":\"https://localhost/b\",\"q\":\"دستی\",\"quals\":" + two + "}", "دستی" },
        { "{\"url\":\"https://localhost/b\",\"quals\":" + two + "}", "پایین" },
        { "{\"url\":\"https://localhost/f.480p.mkv\",\"quals\":" + two + "}", "480p" },
        { "{\"url\":\"https://localhost/x\",\"quals\":" + two + "}", "بالا" },
        { "{\"url\":\"https://localhost/x\"}", "خودکار" } };
    for (String[] c : cases) {
      open(c[0]);
      assertTrue(c[1], texts().contains("کیفیت|" + c[1]));
      pc.pause().stop().destroy();
    }
  }

  @Test public void timeFormat() {
    assertEquals("1:02:05", PlayerActivity.fmt(3725000));
    assertEquals("1:05", PlayerActivity.fmt(65000));
    assertEquals("0:00", PlayerActivity.fmt(0));
  }
}
