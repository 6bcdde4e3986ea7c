package ir.velnoto.app;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.Host;
import stubs.Site;

/** Test helper: the site stand-in (started once), the host stand-ins, and the app as a user starts it. */
class Stage {
  static final File DIR = new File("target/site-test");
  static final String KEY = "test-key";
  static Site site;
  final ActivityController<MainActivity> ac;
  final MainActivity main;
  final HTNative bridge;

  Stage() throws Exception {
    DIR.mkdirs();
    Files.copy(new File("stubs/site/index.json").toPath(), new File(DIR, "index.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
    if (site == null) site = new Site(DIR, KEY).start(true);
    Host.install(site.keystore());
    synchronized (FastDl.TASKS) { FastDl.TASKS.clear(); }
    FastDl.ACTIVE.clear();
    ac = Robolectric.buildActivity(MainActivity.class).setup();
    main = ac.get();
    bridge = (HTNative) Shadows.shadowOf(main.web).getJavascriptInterface("HTNative");
    while (started() != null) { } // the permission request
  }

  static void idle() { Shadows.shadowOf(Looper.getMainLooper()).idle(); }
  String js() { idle(); return Shadows.shadowOf(main.web).getLastEvaluatedJavascript(); }
  static Intent started() { return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); }
  static String url(String path) { return "https://localhost" + path; }
}
