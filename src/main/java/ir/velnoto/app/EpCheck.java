/*
 * Periodically polls a remote index of seasons, compares each published season's episode count
 * with a snapshot kept in shared preferences, and posts one summary notification when counts grow.
 * arm schedules a recurring job and armNow a one-off one; the Job service runs on a background
 * thread and calls either the rate-limited check or checkNow, depending on the job id. checkNow
 * fetches through http, builds the current count map and diffs it against the stored snap_eps. It
 * also adds per-series unseen counts to snap_new and passes the display lines to notif. newMapJson
 * and markSeen read and clear those unseen counts, while followed supplies the series filter.
 */
package ir.velnoto.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * بررسی دوره‌ای قسمت‌های جدید: فهرست فصل‌ها از اندپوینت /index گرفته می‌شود و شمارش قسمت‌های
 * هر فصل با عکس قبلی مقایسه می‌شود؛ اختلاف مثبت = قسمت جدید. اعلان فقط برای سریال‌های
 * دنبال‌شده است (اگر فهرست دنبال‌شده خالی باشد، برای همه).
 */
public class EpCheck {
  static final String TAG = "VelnoToNew";
  /**
   * Id of the periodic job, which arm uses to detect an existing schedule; the one-off job uses
   * 7413 instead, and Job checks for that id to pick checkNow.
   */
  static final int JOB = 7412;
  /**
   * Fifteen minutes in milliseconds (15*60*1000 = 900000), used both as the job period and as the
   * minimum gap that check enforces between notifying runs.
   */
  static final long PERIOD = 15 * 60 * 1000L;
  /**
   * Notification channel id passed to the builder on API 26 and later; notif calls
   * FastDl.ensureChannels before using it.
   */
  public static final String CH = "ht_new";

  /**
   * One private preferences file holds API settings, snapshots, unseen counters, follows and the
   * last-check time; every method here reads and writes through it.
   */
  static SharedPreferences sp(Context c) {
    return c.getSharedPreferences("ht", Context.MODE_PRIVATE);
  }

  /** زمان‌بندی کار دوره‌ای، اگر از قبل در صف نباشد. */
  public static void arm(Context c) {
    try {
      JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (js == null) return;
      // Returning early when the job is already pending keeps repeated calls from replacing the
      // existing schedule.
      if (js.getPendingJob(JOB) != null) return;
      // Persisted so the schedule survives a reboot (this needs the boot-completed permission),
      // and it runs only when some network is available.
      JobInfo ji = new JobInfo.Builder(JOB, new ComponentName(c, Job.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(PERIOD)
          .setPersisted(true)
          .build();
      js.schedule(ji);
      Log.i(TAG, "job armed");
    } catch (Throwable t) { Log.e(TAG, "arm: " + t); }
  }

  /** زمان‌بندی یک چک فوری یک‌باره. */
  public static void armNow(Context c) {
    try {
      JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      if (js == null) return;
      // The distinct id keeps this one-off from replacing the periodic job; the 1000 ms override
      // deadline lets it run within about a second even if its constraints are unmet.
      JobInfo ji = new JobInfo.Builder(7413, new ComponentName(c, Job.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setOverrideDeadline(1000)
          .setMinimumLatency(1)
          .build();
      js.schedule(ji);
    } catch (Throwable t) {}
  }

  /** چک با محدودیت فاصله: در حالت اعلان، اگر کمتر از PERIOD از چک قبلی گذشته باشد کاری نمی‌کند. */
  public static int check(Context c, boolean allowNotify) {
    try {
      SharedPreferences sp = sp(c);
      long last = sp.getLong("last_check", 0);
      // Only notifying runs are throttled: with last = 1000000 and now = 1600000 the gap is 600000
      // < 900000, so it returns 0 without fetching; non-notifying calls always proceed.
      if (allowNotify && System.currentTimeMillis() - last < PERIOD) return 0;
      // The timestamp is written before the fetch, so a failed fetch still counts as a check and
      // the next notifying attempt waits a full period.
      sp.edit().putLong("last_check", System.currentTimeMillis()).apply();
      return checkNow(c, allowNotify);
    } catch (Throwable t) { return -1; }
  }

  /** چک بدون محدودیت فاصله؛ تعداد کل قسمت‌های جدید، ۰ در نخستین اجرا، یا ‎-1 در خطا. */
  public static int checkNow(Context c, boolean allowNotify) {
    try {
      SharedPreferences sp = sp(c);
      String base = sp.getString("api_base", "https://media-site.example/wp-json/app/v1");
      String key = sp.getString("api_key", "");
      // Without a key no request is made, and the caller gets -1, the same as for a network
      // failure.
      if (key.length() == 0) { Log.i(TAG, "no api key yet"); return -1; }
      String raw = http(base + "/index", key);
      if (raw == null) return -1;
      JSONObject jo = new JSONObject(raw);
      JSONArray seasons = jo.optJSONArray("seasons");
      JSONArray series  = jo.optJSONArray("series");
      // A response without a seasons array counts as an error and leaves the snapshot untouched.
      if (seasons == null) return -1;
      // نقشهٔ شناسه→عنوان سریال
      Map<String,String> sname = new LinkedHashMap<>();
      if (series != null) for (int i = 0; i < series.length(); i++) {
        JSONObject s = series.optJSONObject(i); if (s == null) continue;
        sname.put(s.optString("id"), s.optString("title"));
      }
      // شمارش فعلی قسمت‌های هر فصل منتشرشده
      Map<String,Integer> cur = new LinkedHashMap<>();
      for (int i = 0; i < seasons.length(); i++) {
        JSONObject s = seasons.optJSONObject(i); if (s == null) continue;
        // Seasons with no status are treated as published; any other status leaves them out of the
        // counts entirely.
        if (!"publish".equals(s.optString("status", "publish"))) continue;
        int eps = s.optInt("episodes", 0), last = s.optInt("last_ep", 0);
        // The larger of episodes and last_ep is used, so episodes 10 with last_ep 12 gives 12;
        // seasons that end up at zero are left out of the map.
        if (eps < last) eps = last;
        if (eps > 0) cur.put(s.optString("id"), eps);
      }
      Set<String> follows = followed(sp);
      String prevJ = sp.getString("snap_eps", "");
      // On the first run there is nothing to diff against, so every existing season would look
      // new; only the baseline is stored and 0 is returned.
      if (prevJ.length() == 0) { // نخستین عکس: فقط مبنا ذخیره می‌شود
        sp.edit().putString("snap_eps", new JSONObject(cur).toString())
          .putString("snap_gen", jo.optString("generated")).apply();
        return 0;
      }
      JSONObject prev = new JSONObject(prevJ);
      int newAll = 0, newFollowed = 0; List<String> lines = new ArrayList<>(); String firstRoute = null;
      JSONObject serNew = new JSONObject(sp.getString("snap_new", "{}")); // تعداد ناخوانده به ازای سریال
      Iterator<Map.Entry<String,Integer>> it = cur.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String,Integer> en = it.next();
        // A season missing from the previous snapshot starts from 0, so its whole count is added
        // and its line is labelled as a new season.
        int before = prev.optInt(en.getKey(), 0); // فصل جدید = ۰
        int add = en.getValue() - before;
        // Decreases are skipped, and the snapshot is rewritten only when newAll > 0, so a lower
        // count is stored only once some other season grows.
        if (add <= 0) continue;
        // For silent checks an increase above 99 counts as 0, so +150 adds nothing to the totals
        // or the per-series counters.
        if (!allowNotify) add = (add <= 99) ? add : 0; // بدون اعلان: جهش‌های بیش از ۹۹ نادیده گرفته می‌شوند
        String sid = en.getKey();
        String stitle = sidTitle(seasons, sid);
        // اگر کاربر سریالی را دنبال می‌کند، فقط دنبال‌شده‌ها در اعلان می‌آیند
        String pid = parentOf(seasons, sid);
        boolean fol = (pid != null && follows.contains(pid));
        // A season is hidden from the notification text only when the user follows something and
        // its series is not among the follows; with no follows nothing is hidden, and hidden
        // seasons still count in newAll.
        boolean gated = !follows.isEmpty() && !fol;
        if (fol) newFollowed += add;
        newAll += add;
        // شمارندهٔ «جدید» سریال‌های دنبال‌شده
        if (pid != null && fol) { try { serNew.put(pid, serNew.optInt(pid, 0) + add); } catch (Throwable t) {} }
        String ttl = pid != null ? sname.get(pid) : null;
        String dispName = ttl != null ? ttl : stitle; // ترجیح عنوان سریال؛ در نبودش عنوان فصل
        // At most four lines are built; later seasons still count toward the totals.
        if (!gated && dispName != null && dispName.length() > 0 && lines.size() < 4) {
          // When no series title is known the season title is shown alone; otherwise both are
          // joined, so series A with season S2 gives "A • S2".
          String disp = dispName.equals(stitle) ? stitle : (dispName + " • " + stitle);
          lines.add((before == 0 ? "فصل جدید: " : "قسمت جدید: ") + disp + "  (\u200e+" + add + ")");
          // The tap target is the series of the first displayed season that has a parent; if none
          // has one, notif falls back to a default route.
          if (firstRoute == null && pid != null) firstRoute = "#/movie/" + pid;
        }
      }
      // Counters and the snapshot are rewritten only when something grew; otherwise just the
      // generation marker is refreshed.
      if (newAll > 0) {
        // ذخیرهٔ عکس تازه و شمارندهٔ «جدید»
        sp.edit().putString("snap_eps", new JSONObject(cur).toString())
          .putString("snap_new", serNew.toString())
          .putString("snap_gen", jo.optString("generated")).apply();
        // The count prefers the followed total, so 3 followed out of 7 new shows 3 with the
        // followed-specific title; a notification also needs notify_on (on by default) and at
        // least one visible line.
        if (allowNotify && sp.getBoolean("notify_on", true) && lines.size() > 0) notif(c, newFollowed > 0 ? newFollowed : newAll, lines, firstRoute, newFollowed > 0);
      } else {
        sp.edit().putString("snap_gen", jo.optString("generated")).apply();
      }
      return newAll;
    } catch (Throwable t) { Log.e(TAG, "check: " + t); return -1; }
  }
  // نقشهٔ سریال→تعداد قسمت‌های جدید دیده‌نشده به‌صورت JSON
  public static String newMapJson(Context c) {
    // Returns the raw stored JSON for callers to parse, or an empty object when nothing is stored
    // or reading fails.
    try { return sp(c).getString("snap_new", "{}"); } catch (Throwable t) { return "{}"; }
  }
  // پاک کردن شمارندهٔ «جدید» سریال‌های داده‌شده (جداشده با ویرگول)
  public static void markSeen(Context c, String sids) {
    try {
      if (sids == null || sids.length() == 0) return;
      JSONObject serNew = new JSONObject(sp(c).getString("snap_new", "{}"));
      // Ids are trimmed and blank entries skipped, so "12, ,34" clears 12 and 34; removing an id
      // that is not present changes nothing.
      String[] sl = sids.split(",");
      for (int i = 0; i < sl.length; i++) {
        String s = sl[i].trim();
        if (s.length() > 0) serNew.remove(s);
      }
      sp(c).edit().putString("snap_new", serNew.toString()).apply();
    } catch (Throwable t) {}
  }
  // شناسه‌های سریال‌های دنبال‌شده؛ هر دو قالب JSON و CSV پذیرفته می‌شود
  static Set<String> followed(SharedPreferences sp) {
    Set<String> s = new HashSet<>();
    try {
      String raw = sp.getString("ht_favs", ""); // قالب JSON: [1844,...]
      // A second preference key is used only when the first one is empty.
      if (raw == null || raw.length() == 0) raw = sp.getString("kv_ht_favs", "");
      if (raw == null) return s;
      raw = raw.trim();
      if (raw.length() == 0) return s;
      if (raw.charAt(0) == '[') {
        JSONArray ja = new JSONArray(raw);
        // Array entries are read as integers; a non-numeric entry becomes 0, which the removal
        // below drops.
        for (int i = 0; i < ja.length(); i++) s.add(String.valueOf(ja.optInt(i, 0)));
      } else {
        String[] parts = raw.split(",");
        for (int i = 0; i < parts.length; i++) {
          String x = parts[i].trim();
          // The textual tokens "undefined" and "null" are dropped along with blank entries.
          if (x.length() > 0 && !"undefined".equals(x) && !"null".equals(x)) s.add(x);
        }
      }
    } catch (Throwable t) {}
    // Zero is never kept as a follow id, whichever format was parsed.
    s.remove("0");
    return s;
  }
  /**
   * A linear scan for the season's title that returns a fixed fallback label when the id is not
   * found.
   */
  static String sidTitle(JSONArray seasons, String sid) {
    try { for (int i = 0; i < seasons.length(); i++) { JSONObject s = seasons.optJSONObject(i);
      if (s != null && sid.equals(s.optString("id"))) return s.optString("title"); } } catch (Throwable t) {}
    return "فصل";
  }
  /**
   * Returns the first entry of the season's parents array as its series id, or null when the
   * season is missing or has no parents; checkNow treats null as not followed.
   */
  static String parentOf(JSONArray seasons, String sid) {
    try { for (int i = 0; i < seasons.length(); i++) { JSONObject s = seasons.optJSONObject(i);
      if (s != null && sid.equals(s.optString("id"))) {
        JSONArray p = s.optJSONArray("parents"); if (p != null && p.length() > 0) return p.optString(0); } } } catch (Throwable t) {}
    return null;
  }

  static String http(String url, String key) {
    HttpURLConnection c = null;
    try {
      c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(20000); c.setReadTimeout(40000);
      c.setRequestProperty("Accept", "application/json");
      // Identity encoding asks for an uncompressed body, so the bytes can be decoded directly as
      // UTF-8.
      c.setRequestProperty("Accept-Encoding", "identity");
      c.setRequestProperty("x-velnoto-key", key);
      c.setRequestProperty("User-Agent", "VelnoToApp/1.1");
      // Any status other than 200 yields null, which checkNow reports as -1.
      if (c.getResponseCode() != 200) return null;
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[65536]; int n;
      while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
      in.close();
      // The whole body is buffered before decoding, so multibyte characters split across reads
      // still decode correctly.
      return new String(bo.toByteArray(), "UTF-8");
    } catch (Throwable t) { Log.w(TAG, "http: " + t); return null; }
    finally { try { if (c != null) c.disconnect(); } catch (Throwable t) {} }
  }

  /**
   * Overload without the follow flag, which always produces the general title.
   */
  static void notif(Context c, int n, List<String> lines, String route) {
    notif(c, n, lines, route, false);
  }
  static void notif(Context c, int n, List<String> lines, String route, boolean newOnly) {
    try {
      // FastDl.ctx is set to the application context before ensureChannels is called.
      FastDl.ctx = c.getApplicationContext(); FastDl.ensureChannels();
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;
      Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(c, CH) : new Notification.Builder(c);
      StringBuilder big = new StringBuilder();
      for (int i = 0; i < lines.size(); i++) { if (i > 0) big.append("\n"); big.append("• ").append(lines.get(i)); }
      // When no lines were passed, the text falls back to a plain count sentence.
      if (big.length() == 0) big.append(n).append(" قسمت جدید اضافه شد");
      b.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
       .setContentTitle(newOnly ? (fa(n) + " قسمت جدید از ذخیره\u200cشده\u200cهایت 🎬") : (fa(n) + " قسمت جدید برای تماشا 🎬"))
       .setContentText(lines.isEmpty() ? "انیمه\u200cهای تازه اضافه شد" : lines.get(0))
       .setStyle(new Notification.BigTextStyle().bigText(big.toString()))
       .setAutoCancel(true);
      Intent it = new Intent(c, MainActivity.class);
      it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
      // With no route the tap opens a default browse route.
      it.putExtra("route", route != null ? route : "#/browse?f=airing");
      // The fixed request code and the fixed notification id below make each alert replace the
      // previous one; FLAG_UPDATE_CURRENT gives the reused pending intent this alert's route.
      PendingIntent pi = PendingIntent.getActivity(c, 5000, it, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
      b.setContentIntent(pi);
      nm.notify(9800, b.build());
    } catch (Throwable t) { Log.e(TAG, "notif: " + t); }
  }

  /**
   * Maps each ASCII digit to a Persian digit and leaves other characters such as a minus sign
   * unchanged, so -12 keeps its "-" and converts both digits.
   */
  static String fa(int n) {
    String[] fa = {"۰","۱","۲","۳","۴","۵","۶","۷","۸","۹"}; String s = String.valueOf(n);
    StringBuilder sb = new StringBuilder();
    for (char ch : s.toCharArray()) { if (ch >= '0' && ch <= '9') sb.append(fa[ch - '0']); else sb.append(ch); }
    return sb.toString();
  }

  public static class Job extends JobService {
    @Override public boolean onStartJob(final JobParameters params) {
      // The work runs on its own thread because onStartJob is called on the main thread; returning
      // true keeps the job alive until jobFinished is called.
      new Thread(new Runnable() { @Override public void run() {
        // The one-off job id skips the interval throttle, while the periodic job goes through
        // check.
        try { if (params.getJobId() == 7413) checkNow(Job.this, true); else check(Job.this, true); }
        catch (Throwable t) {}
        // Called after the check finishes or fails, without asking for a reschedule.
        jobFinished(params, false);
      }}, "ht-newcheck").start();
      return true;
    }
    /**
     * Returning false means an interrupted run is not retried; the next periodic run covers it.
     */
    @Override public boolean onStopJob(JobParameters params) { return false; }
  }
}
