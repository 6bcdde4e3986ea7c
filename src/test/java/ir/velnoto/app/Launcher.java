package ir.velnoto.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVideoView;

import stubs.Host;

/**
 * The start (stubs/start): the real MainActivity under Robolectric, driven by the page's calls
 * read from standard input, one JSON array a line: ["method", args...] for HTNative, or
 * ["wait", ms], ["tap", "label"], ["back"], ["screen"], ["notif", id or title], ["job", id], ["restart"],
 * ["same", id, served file] (the download's bytes against the served file's), and the device's
 * decoder for the open player: ["video", "prepared", duration ms], ["video", "error"], ["video", "end"]. "$N" stands for the
 * N-th id that a call returned.
 * The normal test run skips it (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  ActivityController<MainActivity> main;
  ServiceController<FastDl.DlService> dl;
  final Map<Integer, String> shown = new HashMap<>();
  final List<String> ids = new ArrayList<>();
  String lastJs;
  int screens = 0;

  @Test public void run() throws Exception {
    Host.install(new File(System.getProperty("site.dir", "stubs/site"), "site.p12"));
    dalvik.system.CloseGuard.setEnabled(false);
    startMain(new Intent());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      try { step(new JSONArray(line)); } catch (Throwable t) { System.out.println("  error: " + (t.getCause() != null ? t.getCause() : t)); }
      after();
    }
  }

  void startMain(Intent it) {
    main = Robolectric.buildActivity(MainActivity.class, it).setup();
    stack.push(main);
  }

  void step(JSONArray a) throws Exception {
    String cmd = a.getString(0);
    switch (cmd) {
      case "wait": for (long left = a.optLong(1, 1000); left > 0; left -= 50) { Thread.sleep(50); idle(50); after(); } return;
      case "tap": tap(top(), a.getString(1)); return;
      case "back": top().onBackPressed(); return;
      case "screen": screen(); return;
      case "notif": notif(a.getString(1)).contentIntent.send(); return;
      case "job": job(a.getInt(1)); return;
      case "restart": restart(); return;
      case "same": same(arg(a, 1), a.getString(2)); return;
      case "video": video(a.getString(1), a.optInt(2)); return;
      default: call(cmd, a);
    }
  }

  void call(String name, JSONArray a) throws Exception {
    Object bridge = Shadows.shadowOf(main.get().web).getJavascriptInterface("HTNative");
    for (Method m : bridge.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != a.length() - 1) continue;
      Class<?>[] ps = m.getParameterTypes(); Object[] args = new Object[ps.length];
      for (int i = 0; i < ps.length; i++) {
        Object v = a.get(i + 1);
        args[i] = ps[i] == int.class ? a.getInt(i + 1) : ps[i] == boolean.class ? a.getBoolean(i + 1) : v == JSONObject.NULL ? null : arg(a, i + 1);
      }
      Object r = m.invoke(bridge, args);
      if (m.getReturnType() != void.class) System.out.println("  = " + r);
      String id = r instanceof String && ((String) r).startsWith("{") ? new JSONObject((String) r).optString("id") : "";
      if (!id.isEmpty()) { ids.add(id); System.out.println("  ($" + ids.size() + " = " + id + ")"); }
      return;
    }
    throw new IllegalArgumentException("no bridge method " + name + " with " + (a.length() - 1) + " arguments");
  }

  String arg(JSONArray a, int i) throws Exception {
    String v = String.valueOf(a.get(i));
    return v.matches("\\$\\d+") ? ids.get(Integer.parseInt(v.substring(1)) - 1) : v;
  }

  void same(String id, String served) throws Exception {
    byte[] want = java.nio.file.Files.readAllBytes(new File(served).toPath());
    try (java.io.InputStream in = main.get().getContentResolver().openInputStream(
        android.net.Uri.parse(FastDl.openInfo(main.get(), id).getString("uri")))) {
      byte[] got = in.readAllBytes();
      System.out.println("  " + got.length + " bytes, " + (java.util.Arrays.equals(got, want) ? "byte-equal to " : "NOT equal to ") + served);
    }
  }

  void video(String what, int dur) {
    View root = top().getWindow().getDecorView();
    ShadowVideoView v = Shadows.shadowOf((VideoView) find(root, VideoView.class));
    if (what.equals("prepared")) { v.setDuration(dur); v.getOnPreparedListener().onPrepared(null); }
    else if (what.equals("error")) v.getOnErrorListener().onError(null, 1, 0);
    else v.getOnCompletionListener().onCompletion(null);
  }

  static View find(View v, Class<?> c) {
    if (c.isInstance(v)) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View f = find(((ViewGroup) v).getChildAt(i), c);
      if (f != null) return f;
    }
    return null;
  }

  Activity top() { return stack.peek().get(); }
  static ShadowApplication app() { return Shadows.shadowOf(RuntimeEnvironment.getApplication()); }
  static NotificationManager nm() { return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE); }
  static void idle(long ms) { Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** The shown notification with this id, or else the newest with this title. */
  Notification notif(String idOrTitle) {
    Notification hit = null;
    for (StatusBarNotification s : nm().getActiveNotifications())
      if (String.valueOf(s.getId()).equals(idOrTitle)) return s.getNotification();
      else if (idOrTitle.equals(s.getNotification().extras.getString(Notification.EXTRA_TITLE))
          && (hit == null || s.getNotification().when >= hit.when)) hit = s.getNotification();
    if (hit == null) throw new IllegalArgumentException("no notification " + idOrTitle);
    return hit;
  }

  /** What JobScheduler does when the job's time comes. */
  void job(int id) throws Exception {
    EpCheck.Job j = Robolectric.buildService(EpCheck.Job.class).create().get();
    j.onStartJob(new JobParameters(null, "", id, null, null, null, 0, false, false, false, null, null, null));
    for (int i = 0; i < 200 && !Shadows.shadowOf(j).getIsJobFinished(); i++) Thread.sleep(50);
    System.out.println("  job " + id + (Shadows.shadowOf(j).getIsJobFinished() ? " finished" : " still running"));
  }

  /** The process dies (transfers stop, memory is lost) and the app starts again. */
  void restart() throws Exception {
    synchronized (FastDl.TASKS) { for (FastDl.Task t : FastDl.TASKS.values()) t.cancel = true; }
    for (int i = 0; i < 200 && !FastDl.ACTIVE.isEmpty(); i++) Thread.sleep(50);
    while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    if (dl != null) { dl.destroy(); dl = null; }
    synchronized (FastDl.TASKS) { FastDl.TASKS.clear(); }
    lastJs = null;
    idle(0);
    startMain(new Intent());
  }

  /** Taps what shows the label (its text or content description), as a finger would. */
  static void tap(Activity a, String label) {
    View v = find(a.getWindow().getDecorView(), label, true);
    if (v == null) v = find(a.getWindow().getDecorView(), label, false);
    if (v == null) throw new IllegalArgumentException("nothing shown is labelled " + label);
    while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick();
  }

  static String label(View v) {
    String s = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
    return s.isEmpty() && v.getContentDescription() != null ? v.getContentDescription().toString() : s;
  }

  static View find(View v, String label, boolean exact) {
    if (!v.isShown()) return null;
    String s = label(v);
    if (exact ? s.equals(label) : s.contains(label)) return v;
    if (v instanceof ViewGroup) for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
      View f = find(((ViewGroup) v).getChildAt(i), label, exact);
      if (f != null) return f;
    }
    return null;
  }

  static void texts(View v, List<String> out) {
    if (!v.isShown()) return;
    String s = label(v);
    if (!s.isEmpty()) out.add(s.replace('\n', ' '));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
  }

  void screen() throws Exception {
    View root = top().getWindow().getDecorView();
    List<String> t = new ArrayList<>(); texts(root, t);
    System.out.println("  screen " + top().getClass().getSimpleName() + ": " + String.join(" | ", t));
    Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(b));
    File f = new File("target/screens/screen-" + (++screens) + ".png"); f.getParentFile().mkdirs();
    try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    System.out.println("  saved " + f);
  }

  static String describe(Intent i) {
    StringBuilder sb = new StringBuilder(i.getComponent() != null ? i.getComponent().getShortClassName() : String.valueOf(i.getAction()));
    if (i.getData() != null) sb.append(" data=").append(i.getData());
    Bundle b = i.getExtras();
    if (b != null) for (String k : b.keySet()) {
      Object v = b.get(k);
      sb.append(' ').append(k).append('=').append(v instanceof Intent ? "[" + describe((Intent) v) + "]" : v);
    }
    return sb.toString();
  }

  static String cut(String s) { return s.length() > 400 ? s.substring(0, 400) + "…" : s; }

  /** Runs what is due, then reports what the app did: services, activities, the page's JS, notifications. */
  void after() {
    idle(0);
    for (Intent s; (s = app().getNextStartedService()) != null; ) {
      System.out.println("  service started: " + describe(s));
      if (dl == null && FastDl.DlService.class.getName().equals(s.getComponent().getClassName())) {
        dl = Robolectric.buildService(FastDl.DlService.class, s).create(); dl.startCommand(0, 1);
      }
    }
    for (Intent s; (s = app().getNextStoppedService()) != null; ) {
      System.out.println("  service stopped: " + describe(s));
      if (dl != null) { dl.destroy(); dl = null; }
    }
    for (Intent i; (i = app().getNextStartedActivity()) != null; ) {
      System.out.println("  activity started: " + describe(i));
      String c = i.getComponent() == null ? "" : i.getComponent().getClassName();
      if (c.equals(PlayerActivity.class.getName())) {
        if (top() instanceof MainActivity) main.pause();
        stack.push(Robolectric.buildActivity(PlayerActivity.class, i).setup());
      } else if (c.equals(MainActivity.class.getName())) {
        while (stack.peek() != main) stack.pop().pause().stop().destroy();
        main.newIntent(i).resume();
      }
      idle(0);
    }
    while (stack.size() > 1 && top().isFinishing()) {
      stack.pop().pause().stop().destroy();
      System.out.println("  activity closed; back to " + top().getClass().getSimpleName());
      stack.peek().resume();
      idle(0);
    }
    String js = Shadows.shadowOf(main.get().web).getLastEvaluatedJavascript();
    if (js != null && !js.equals(lastJs)) System.out.println("  js: " + cut(js));
    lastJs = js;
    for (StatusBarNotification s : nm().getActiveNotifications()) {
      Notification n = s.getNotification(); Bundle x = n.extras;
      String d = x.get(Notification.EXTRA_TITLE) + " | " + x.get(Notification.EXTRA_TEXT)
          + (x.get(Notification.EXTRA_BIG_TEXT) != null ? " | " + x.get(Notification.EXTRA_BIG_TEXT) : "")
          + (x.getInt(Notification.EXTRA_PROGRESS_MAX) > 0 ? " | progress " + x.getInt(Notification.EXTRA_PROGRESS) + "%" : "");
      if (!d.equals(shown.put(s.getId(), d))) System.out.println("  notification " + s.getId() + ": " + d.replace('\n', ' '));
    }
  }
}
