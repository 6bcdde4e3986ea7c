package ir.velnoto.app;

import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the start shows the page on its route, joins the bridge and arms the episode check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void startShowsRouteJoinsBridgeAndArmsCheck() {
    Intent it = new Intent().putExtra("route", "#/downloads");
    ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class, it).setup();
    MainActivity a = ac.get();
    ShadowWebView w = Shadows.shadowOf(a.web);
    assertEquals("file:///android_asset/index.html#/downloads", w.getLastLoadedUrl());
    assertTrue(w.getJavascriptInterface("HTNative") instanceof HTNative);
    JobScheduler js = (JobScheduler) a.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    assertNotNull(js.getPendingJob(7412));

    ac.newIntent(new Intent().putExtra("route", "#/movie/12"));
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertEquals("location.hash=" + org.json.JSONObject.quote("#/movie/12"), w.getLastEvaluatedJavascript());

    FastDl.push(true);
    Shadows.shadowOf(Looper.getMainLooper()).idle();
    assertTrue(w.getLastEvaluatedJavascript().startsWith("window.HTApp&&HTApp.onDownloadUpdate(\"{"));
  }
}
