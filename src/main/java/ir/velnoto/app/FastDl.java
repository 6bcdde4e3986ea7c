package ir.velnoto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hani Taii download engine (native Java).
 *
 *  • parallel segmented transfers: one file is split into byte ranges,
 *    each fetched by its own thread and written at its own position
 *  • up to MAX_ACTIVE concurrent files, each using several connections
 *  • Foreground Service so downloads keep running in the background
 *  • writes to public Downloads/VelnoTo (MediaStore on API 29+)
 *  • tasks and segment progress are stored in SharedPreferences
 *  • pushes progress to the WebView: HTApp.onDownloadUpdate(json)
 *    and a progress-bar notification
 */
public class FastDl {
    public static final String TAG = "VelnoToDl";

    public static class Task {
        public String id, url, sub, name, file; // sub: subfolder under Downloads
        public long total;
        public long done;
        public long[] segDone;       // downloaded bytes per thread segment
        public long[] segLen  = null;
        public int status;            // 0 waiting, 1 downloading, 2 paused, 4 done, 8 error, 16 removed
        public long ts, speed;
        public int mediaId;           // MediaStore id
        public String err = "";
        public String mime = "video/x-matroska";
        public Uri uri;               // output content uri
        public String localUri;       // openable uri left after the download finishes
        public int conns;             // download threads in parallel (reduced if the server does not allow ranges)
        public volatile boolean cancel = false; // signal background threads to stop
        /**
         * Speed-window state, used only in memory and never saved.
         */
        transient long lastT = 0, lastBytes = 0;

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id).put("title", name).put("filename", file).put("url", url)
                 .put("bytes", done).put("total", total).put("status", status).put("ts", ts)
                 .put("speed", speed).put("conns", conns);
                if (err != null && err.length() > 0) o.put("err", err);
                if (localUri != null) o.put("localUri", localUri);
                String p = path(); if (p != null) o.put("file", p);
            } catch (Throwable e) {}
            return o;
        }

        public String path() {
            try {
                // From API 29 a file written through MediaStore has no usable path until localUri
                // is set on completion.
                if (Build.VERSION.SDK_INT >= 29 && mediaId > 0 && localUri == null) return null;
                return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        sub + "/" + file).getAbsolutePath();
            } catch (Throwable e) { return null; }
        }
    }

    // ---- config ----
    static final int MAX_ACTIVE = 2;     // files in parallel
    static final int DEF_CONNS  = 4;     // parallel connections to the host
    static final long MULTI_MIN = 4L * 1024 * 1024; // files of 4MB and more can be split across many threads
    static final int BUF = 128 * 1024;
    static final String CH_ID = "ht_dl2";

    // ---- state ----
    static final LinkedHashMap<String, Task> TASKS = new LinkedHashMap<>();
    /**
     * Single calls are synchronized by the list itself. Check-then-act sequences lock ACTIVE
     * explicitly.
     */
    static final List<Task> ACTIVE = Collections.synchronizedList(new ArrayList<Task>());
    static Context ctx;
    static Handler ui = new Handler(Looper.getMainLooper());
    static long lastPush = 0;
    public static MainActivity appRef;

    // ================= persistence =================
    static SharedPreferences sp() {
        return ctx.getSharedPreferences("ht", Context.MODE_PRIVATE);
    }

    static void load() {
        try {
            String s = sp().getString("fdl_tasks", "[]");
            JSONArray a = new JSONArray(s);
            TASKS.clear();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Task t = new Task();
                t.id = o.optString("id"); t.url = o.optString("url");
                t.sub = o.optString("sub", "VelnoTo");
                t.name = o.optString("title"); t.file = o.optString("filename");
                t.total = o.optLong("total"); t.done = o.optLong("done");
                t.ts = o.optLong("ts"); t.conns = o.optInt("conns", DEF_CONNS);
                t.mime = o.optString("mime", "video/x-matroska");
                t.mediaId = o.optInt("tv"); t.localUri = o.optString("localUri", null);
                // Download threads do not outlive the process, so waiting or running tasks come
                // back paused.
                t.status = o.optInt("status", 2); // anything started is paused on next load
                if (t.status == 1 || t.status == 0) t.status = 2;
                JSONArray seg = o.optJSONArray("seg");
                if (seg != null) {
                    t.segDone = new long[seg.length()];
                    for (int j = 0; j < seg.length(); j++) t.segDone[j] = seg.getLong(j);
                }
                // Entries without an id are dropped.
                if (t.id != null && t.id.length() > 0) TASKS.put(t.id, t);
            }
        } catch (Throwable e) { Log.e(TAG, "load: " + e); }
    }

    static void save() {
        try {
            JSONArray a = new JSONArray();
            synchronized (TASKS) {
                for (Task t : TASKS.values()) {
                    JSONObject o = new JSONObject();
                    o.put("id", t.id).put("url", t.url).put("sub", t.sub)
                     .put("title", t.name).put("filename", t.file)
                     .put("total", t.total).put("done", t.done).put("status", t.status)
                     .put("ts", t.ts).put("conns", t.conns).put("mime", t.mime)
                     .put("tv", t.mediaId);
                    if (t.localUri != null) o.put("localUri", t.localUri);
                    if (t.segDone != null) {
                        JSONArray seg = new JSONArray();
                        for (long v : t.segDone) seg.put(v);
                        o.put("seg", seg);
                    }
                    a.put(o);
                }
            }
            // apply writes asynchronously, so callers on download threads are not blocked.
            sp().edit().putString("fdl_tasks", a.toString()).apply();
        } catch (Throwable e) {}
    }

    // ================= helpers =================

    /** Clean Hani Taii file names so that they show beautifully. */
    public static String pretty(String f) {
        try {
            int dot = f.lastIndexOf('.');
            // dot > 0 keeps names that start with a dot whole.
            String b = dot > 0 ? f.substring(0, dot) : f;
            b = b.replace(".media-host.example", "").replace("HardSub", "").replace("SoftSub", "زیرنویس")
                 .replace("Dubbed", "دوبله").replaceAll("[._]+", " ").replaceAll("\\s+", " ").trim();
            // If cleaning leaves nothing, the raw name is returned.
            return b.length() == 0 ? f : b;
        } catch (Throwable e) { return f; }
    }

    /** Free space on external storage as readable text. */
    static String freeSpace() {
        try {
            File ext = Environment.getExternalStorageDirectory();
            StatFs st = new StatFs(ext.getAbsolutePath());
            long free = st.getAvailableBytes();
            // Whole megabytes, rounded down.
            return (free / (1024 * 1024)) + " MB";
        } catch (Throwable e) { return "?"; }
    }

    // ================= public API =================

    /** Queue a new download task. Returns {ok,id}. */
    public static String enqueue(Context c, String url, String sub, String filename) {
        return enqueue(c, url, sub, filename, null);
    }

    /**
     * Queue a new download task with a readable title. Returns {ok,id}.
     */
    public static String enqueue(Context c, String url, String sub, String filename, String displayTitle) {
        ctx = c.getApplicationContext();
        JSONObject out = new JSONObject();
        try {
            if (sub == null || sub.length() == 0) sub = "VelnoTo";
            // Removes characters that are not allowed in file names.
            sub = sub.replaceAll("[\\\\/:*?\"<>|]", "_");
            // Without a filename, the last path part of the URL is used.
            String flat = (filename == null || filename.length() == 0) ? url.substring(url.lastIndexOf('/') + 1) : filename;
            flat = flat.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (flat.length() == 0) flat = "video.mkv";

            // indexOf != 0 means the prefix is missing at the start, so every download goes under
            // Downloads/VelnoTo.
            if (sub.indexOf("VelnoTo") != 0) sub = "VelnoTo/" + sub;
            // same file in the same folder already downloaded: return the existing task
            synchronized (TASKS) {
                // Only a finished task counts as a duplicate. A paused or failed copy gets a new
                // task.
                for (Task t : TASKS.values())
                    if (t.file.equals(flat) && t.sub.equals(sub) && t.status == 4) {
                        return out.put("ok", true).put("id", t.id).put("dup", true).toString();
                    }
            }
            // Below API 29 the folder is created directly. From 29 on, MediaStore's RELATIVE_PATH
            // places the file.
            if (Build.VERSION.SDK_INT < 29) {
                File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sub);
                if (!d.exists() && !d.mkdirs()) return out.put("ok", false).put("msg", "storage").toString();
            }

            Task t = new Task();
            // Milliseconds mod 1,000,000 plus a counter, e.g. "f482113_3".
            t.id = "f" + (System.currentTimeMillis() % 1000000) + "_" + (seq++);
            t.url = url; t.sub = sub; t.file = flat;
            t.name = (displayTitle == null || displayTitle.length() <= 0) ? pretty(flat) : displayTitle; t.ts = System.currentTimeMillis();
            // Connection count from settings, clamped to 1..8.
            t.conns = Math.max(1, Math.min(8, sp().getInt("dl_conns", DEF_CONNS)));
            t.status = 0;
            synchronized (TASKS) { TASKS.put(t.id, t); }
            save();
            pump();
            out.put("ok", true).put("id", t.id);
        } catch (Throwable e) {
            Log.e(TAG, "enqueue: " + e);
            try { out.put("ok", false).put("err", String.valueOf(e)); } catch (Exception ex) {}
        }
        return out.toString();
    }
    static int seq = 1;

    /** JSON list of tasks. */
    public static String list() {
        JSONArray a = new JSONArray();
        try {
            synchronized (TASKS) {
                List<Task> l = new ArrayList<>(TASKS.values());
                // newest first
                Collections.reverse(l);
                for (Task t : l) if (t.status != 16) a.put(t.toJson()); // skip removed
            }
        } catch (Throwable e) {}
        return a.toString();
    }

    /** cancel: stop a started file, but keep it in the list. */
    public static void cancel(Context c, String id) {
        stop(c, id, false);
    }

    /** resume a cancelled download. */
    public static void resume(Context c, String id) {
        ctx = c.getApplicationContext();
        Task t;
        synchronized (TASKS) { t = TASKS.get(id); }
        if (t == null) return;
        // Finished tasks are not restarted.
        if (t.status == 4) return;
        t.status = 0;
        save(); pump(); push(true);
    }

    /** delete: cancel + delete file + delete from list. */
    public static void remove(Context c, String id) {
        stop(c, id, true);
    }

    static void stop(Context c, String id, boolean del) {
        ctx = c.getApplicationContext();
        Task t;
        synchronized (TASKS) { t = TASKS.get(id); }
        if (t == null) return;
        t.cancel = true;
        // The new status is set before the file work so that the pushes below already show it.
        t.status = del ? 16 : 2; // 16 = removed
        try {
            if (del) {
                // On API 29+ deleting the MediaStore row also deletes its file.
                if (t.mediaId > 0 && Build.VERSION.SDK_INT >= 29) ctx.getContentResolver().delete(
                        Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + t.mediaId), null, null);
                else {
                    File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), t.sub + "/" + t.file);
                    if (f.exists()) f.delete();
                    File part = new File(f.getAbsolutePath() + ".part");
                    if (part.exists()) part.delete();
                }
            }
        } catch (Throwable e) {}
        if (del) { synchronized (TASKS) { TASKS.remove(id); } }
        // A started task stays in ACTIVE until its runTask ends, so a resume cannot start a second
        // run while the old threads still write.
        save(); push(true); pump();
        // The service stops once no transfer is left.
        if (ACTIVE.isEmpty()) stopService();
    }

    /** Information to open a downloaded file in the video player (openable file path/uri). */
    public static JSONObject openInfo(Context c, String id) {
        ctx = c.getApplicationContext();
        Task t;
        JSONObject o = new JSONObject();
        synchronized (TASKS) { t = TASKS.get(id); }
        if (t == null) return o;
        try {
            o.put("file", t.path());
            o.put("uri", t.localUri != null ? t.localUri : (t.mediaId > 0 ? MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + t.mediaId : ""));
            o.put("title", t.name);
            o.put("mime", t.mime);
            o.put("status", t.status);
        } catch (Throwable e) {}
        return o;
    }

    /** reload and continue interrupted downloads. */
    public static void resumeAll(Context c) {
        ctx = c.getApplicationContext();
        // Loading only when the map is empty keeps tasks already in memory from being replaced by
        // the stored copy.
        if (TASKS.isEmpty()) load();
        pump();
        push(true);
    }

    // ================= engine =================

    static synchronized void pump() {
        // Each call starts at most one task. Further tasks start when a finished task's finally
        // block calls pump again. Calls run one at a time, so two callers cannot both pass the
        // limit or pick the same task.
        synchronized (ACTIVE) { if (ACTIVE.size() >= MAX_ACTIVE) return; }
        // pick the oldest waiting task not yet started
        Task next = null;
        synchronized (TASKS) {
            for (Task t : TASKS.values())
                if (t.status == 0 && !ACTIVE.contains(t)) { next = t; break; }
        }
        // With nothing waiting and nothing running, the foreground service is no longer needed.
        if (next == null) { if (ACTIVE.isEmpty()) stopService(); return; }

        startService();
        // Clears a cancel flag left by an earlier stop, so resumed segments do not exit at once.
        synchronized (ACTIVE) { next.cancel = false; ACTIVE.add(next); }
        final Task t = next;
        new Thread(new Runnable() { public void run() { runTask(t); } }, "htdl-" + t.id).start();
    }

    static void startService() {
        try {
            Intent it = new Intent(ctx, DlService.class);
            // From API 26 a background start must use startForegroundService, and
            // DlService.onCreate calls startForeground.
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Throwable e) { Log.e(TAG, "svc: " + e); }
    }

    static void stopService() {
        try { ctx.stopService(new Intent(ctx, DlService.class)); } catch (Throwable e) {}
    }

    static void runTask(final Task t) {
        try {
            // A stop that came before this thread began leaves the task as the stop set it.
            if (t.cancel) return;
            t.status = 1; push(true);

            // free space check
            long freeB = 0;
            try {
                File ext = Environment.getExternalStorageDirectory();
                StatFs st = new StatFs(ext.getAbsolutePath());
                freeB = st.getAvailableBytes();
            } catch (Throwable e) {}

            // --- probe file: Content-Length and whether Range is supported (multithread) ---
            HttpURLConnection pc = open(t.url, "bytes=0-0");
            // A one-byte range request tells whether the server supports ranges. A 206 means
            // segmented download is possible, and the size comes after the '/' in Content-Range,
            // e.g. "bytes 0-0/12345" gives 12345.
            if (pc.getResponseCode() >= 400) { fail(t, "HTTP " + pc.getResponseCode()); return; }
            boolean ranges = pc.getResponseCode() == 206;
            long total = 0;
            if (ranges) {
                String cr = pc.getHeaderField("Content-Range"); // bytes 0-0/12345
                if (cr != null && cr.indexOf('/') > 0) {
                    try { total = Long.parseLong(cr.substring(cr.indexOf('/') + 1).trim()); } catch (Throwable e) {}
                }
            } else {
                total = pc.getContentLengthLong();
            }
            try { pc.disconnect(); } catch (Throwable e) {}
            // If the probe gave no size, a plain request is tried. getContentLengthLong returns -1
            // when the length is unknown, which ends in fail below.
            if (total <= 0) {
                HttpURLConnection pc2 = open(t.url, null);
                ranges = pc2.getResponseCode() == 206;
                total = pc2.getContentLengthLong();
                try { pc2.disconnect(); } catch (Throwable e) {}
            }
            if (total <= 0) { fail(t, "حجم فایل مشخص نشد"); return; }
            t.total = total;
            // The space check is skipped when free space could not be read (0).
            if (freeB > 0 && total > freeB) { fail(t, "فضای کافی نیست (نیاز: " + (total / (1024*1024)) + "MB، آزاد: " + (freeB / (1024*1024)) + "MB)"); return; }

            // A file is split only when the server honours ranges and the file is at least
            // MULTI_MIN. The result is stored back in conns so the list shows the real count.
            int nThreads = ranges ? t.conns : 1;
            if (total < MULTI_MIN) nThreads = 1;
            t.conns = nThreads;

            // --- create / reuse the output ---
            Uri out = null;
            if (Build.VERSION.SDK_INT >= 29) {
                // After a restart uri is not stored but mediaId is, so the existing MediaStore row
                // is reopened instead of inserting a new one.
                out = t.uri;
                if (out == null && t.mediaId > 0) {
                    out = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/" + t.mediaId);
                    t.uri = out;
                }
                if (out == null || t.mediaId <= 0) {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.MediaColumns.DISPLAY_NAME, t.file);
                    cv.put(MediaStore.MediaColumns.MIME_TYPE, t.mime);
                    cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + t.sub);
                    // IS_PENDING hides the entry from other apps until it is cleared after the
                    // download completes.
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    out = ctx.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (out == null) { fail(t, "ساخت فایل در حافظه ناموفق بود"); return; }
                    t.uri = out;
                    // The row id is the last segment of the uri. If it cannot be
                    // parsed, mediaId is 0.
                    try { t.mediaId = (int) Long.parseLong(out.getLastPathSegment()); } catch (Throwable e) { t.mediaId = 0; }
                    t.localUri = null;
                    // Saved at once so that mediaId survives a process restart and the same row is
                    // reused on resume.
                    save();
                }
            }
            // True when writing through a MediaStore uri. Otherwise a plain file is used.
            boolean viaMediaStore = (Build.VERSION.SDK_INT >= 29 && out != null);

            // plain file in public Downloads; without MediaStore the data goes to a .part file first
            File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File pubFile = new File(dl, t.sub + "/" + t.file);
            // Without MediaStore, data goes to a .part file that is renamed only once all segments
            // have finished.
            File of = viaMediaStore ? pubFile : new File(pubFile.getAbsolutePath() + ".part");

            // split into segments; keep earlier progress if the segment count is unchanged
            long segSize = total / nThreads;
            // Saved per-segment progress only matches the offsets if the segment count is the
            // same and the server honours ranges. Otherwise every segment starts again from zero:
            // without range support the server always sends from byte 0, whatever the output.
            if (t.segDone == null || t.segDone.length != nThreads || !ranges) t.segDone = new long[nThreads];
            t.segLen = new long[nThreads];
            for (int i = 0; i < nThreads; i++) {
                // The last segment takes the remainder of the division. For example, total
                // 10,000,003 bytes with 4 threads gives a segSize of 2,500,000, so the last
                // segment is 10,000,003 − 3 × 2,500,000 = 2,500,003 bytes.
                t.segLen[i] = i == nThreads - 1 ? total - i * segSize : segSize;
            }
            long totalDone = 0;
            for (int i = 0; i < nThreads; i++) totalDone += t.segDone[i];
            t.done = totalDone;

            // plain file: open and preallocate its size
            RandomAccessFile raf = null;
            if (!viaMediaStore) {
                raf = new RandomAccessFile(of, "rw");
                // Only grows the file, so bytes from an earlier run are kept.
                if (raf.length() < total) raf.setLength(total);
            } else {
                // preallocate the output size through openFileDescriptor + Os.ftruncate
                try {
                    ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(out, "rw");
                    // Sets the full size before segments write at their offsets. A failure here is
                    // only logged and writing continues.
                    Os.ftruncate(pfd.getFileDescriptor(), total);
                    pfd.close();
                } catch (Throwable e) { Log.w(TAG, "truncate: " + e); }
            }

            // run all segment threads (resume from last point)
            long pos = 0;
            final Context c = ctx;
            final String[] segErr = new String[nThreads];
            Thread[] ts = new Thread[nThreads];
            for (int i = 0; i < nThreads; i++) {
                final int seg = i;
                // Resume point and end of this segment, as absolute file offsets. With segSize
                // 2,500,000, segment 1 with 500,000 bytes already done fetches
                // bytes=3000000-4999999.
                final long lo = pos + t.segDone[seg];
                final long hi = pos + t.segLen[seg] - 1;
                final long segStart = pos;            // first byte location of this segment in the file
                pos += t.segLen[seg];
                Runnable r = new Runnable() {
                    public void run() {
                        // retry up to 3 times if the connection is cut (range resume)
                        int attempt = 0;
                        // Each attempt requests the range again from lo as fixed before the
                        // threads started. Waits are 700 ms, then 1400 ms, and a cancel stops
                        // further attempts.
                        while (attempt < 3 && !t.cancel) {
                            attempt++;
                            try {
                                segment(c, t, seg, segStart, lo, hi, viaMediaStore ? t.uri : null, of);
                                segErr[seg] = null;
                                return;
                            } catch (Throwable e) {
                                segErr[seg] = String.valueOf(e.getMessage());
                                Log.w(TAG, "seg " + seg + " try " + attempt + ": " + e);
                                try { Thread.sleep(700L * attempt); } catch (Throwable z) {}
                            }
                        }
                    }
                };
                Thread th = new Thread(r, "htseg-" + t.id + "-" + i);
                ts[i] = th; th.start();
            }
            for (Thread th : ts) try { th.join(); } catch (Throwable e) {}
            try { if (raf != null) raf.close(); } catch (Throwable e) {}

            // Checked after all threads have joined, so a cancel leaves the task paused with its
            // partial progress saved. A resume or remove made meanwhile keeps its status.
            if (t.cancel) { if (t.status == 1) t.status = 2; save(); push(true); return; }

            boolean completeFailure = false;
            for (int i = 0; i < nThreads; i++) {
                // A segment failed if its last attempt left an error or it stopped short of its
                // length. Only the first error message found is kept.
                if (segErr[i] != null || t.segDone[i] < t.segLen[i]) { completeFailure = true; if (t.err == null || t.err.length()==0) t.err = segErr[i]; }
            }
            // An incomplete result becomes paused rather than error, so resume continues from the
            // saved segment progress.
            if (completeFailure) { t.status = 2; if (t.err == null || t.err.length()==0) t.err = "اتصال نیمه\u200cکاره ماند؛ دوباره بزن"; save(); push(true); return; }

            // finalize
            if (viaMediaStore) {
                try {
                    ContentValues cv = new ContentValues();
                    // Clearing IS_PENDING makes the finished file visible in Downloads.
                    cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    ctx.getContentResolver().update(out, cv, null, null);
                    t.localUri = out.toString();
                } catch (Throwable e) {}
            }
            if (!viaMediaStore) {
                try {
                    // The old file is deleted first so the rename can take its place.
                    if (pubFile.exists()) pubFile.delete();
                    if (!of.renameTo(pubFile)) {
                        try { of.delete(); } catch (Throwable e) {}
                        fail(t, "ذخیره\u200cی فایل ناموفق بود"); return;
                    }
                } catch (Throwable e) {}
            }
            t.status = 4; t.done = t.total; t.err = ""; save(); push(true); notifyDone(t);
            free();
        } catch (Throwable e) {
            Log.e(TAG, "runTask: " + e);
            fail(t, String.valueOf(e));
        } finally {
            // This also runs after every early return above. It releases the ACTIVE slot and calls
            // pump so the next waiting task can start.
            ACTIVE.remove(t); free(); save(); push(true); pump();
        }
    }

    static void fail(Task t, String m) {
        t.status = 8; t.err = m == null ? "خطا" : m; save(); push(true);
        try { notifyFail(t); } catch (Throwable e) {}
    }

    static HttpURLConnection open(String url, String range) throws Exception {
        URL u = new URL(url);
        HttpURLConnection con = (HttpURLConnection) u.openConnection();
        // A read stall longer than 45 s throws and falls into the segment retry loop.
        con.setConnectTimeout(20000);
        con.setReadTimeout(45000);
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) VelnoToApp/1.1");
        con.setRequestProperty("Referer", "https://media-host.example/");
        // Without compression, byte offsets and lengths match the raw file, so ranges and
        // Content-Length agree.
        con.setRequestProperty("Accept-Encoding", "identity");
        con.setInstanceFollowRedirects(true);
        if (range != null) con.setRequestProperty("Range", range);
        return con;
    }

    /**
     * Download one segment and write it at its position in the output.
     * lo/hi: byte range still to fetch; segStart: first byte of this segment in the file.
     */
    static void segment(final Context c, final Task t, final int seg, final long segStart,
                        final long lo, final long hi, final Uri mediaUri, final File outFile) throws Exception {
        if (t.cancel) return;
        String range = "bytes=" + lo + "-" + hi;
        HttpURLConnection con = open(t.url, range);
        int code = con.getResponseCode();
        // 200 is accepted for the single-connection case, where the whole body is sent from byte
        // 0.
        if (code != 206 && code != 200) throw new Exception("HTTP " + code);
        InputStream in = new BufferedInputStream(con.getInputStream(), BUF);
        // progress of this segment counts from its start, including bytes fetched before a resume
        long written = lo - segStart;
        if (mediaUri != null) {
            ParcelFileDescriptor pfd = c.getContentResolver().openFileDescriptor(mediaUri, "rw");
            if (pfd == null) throw new Exception("open rw failed");
            FileDescriptor fd = pfd.getFileDescriptor();
            // Each segment opens its own descriptor, so it has to seek to its own resume point
            // first.
            Os.lseek(fd, lo, OsConstants.SEEK_SET);
            FileOutputStream fos = new FileOutputStream(fd);
            byte[] buf = new byte[BUF]; int n;
            while ((n = in.read(buf)) > 0) {
                // Bytes already written stay recorded in segDone, so a later resume continues from
                // here.
                if (t.cancel) break;
                fos.write(buf, 0, n); written += n;
                bump(t, seg, written);
            }
            try { fos.flush(); } catch (Throwable e) {}
            try { fos.close(); } catch (Throwable e) {}
            // The stream does not own the descriptor, so the ParcelFileDescriptor closes it.
            try { pfd.close(); } catch (Throwable e) {}
            try { in.close(); } catch (Throwable e) {}
            try { con.disconnect(); } catch (Throwable e) {}
            return;
        }
        // pre-allocated file: each segment opens its own RandomAccessFile and seeks to its range
        RandomAccessFile raf = new RandomAccessFile(outFile, "rw");
        raf.seek(lo);
        byte[] buf = new byte[BUF]; int n;
        while ((n = in.read(buf)) > 0) {
            if (t.cancel) break;
            raf.write(buf, 0, n); written += n;
            bump(t, seg, written);
        }
        raf.close();
        try { in.close(); } catch (Throwable e) {}
        try { con.disconnect(); } catch (Throwable e) {}
    }

    static void bump(Task t, int seg, long segWritten) {
        // Each thread writes only its own index. The sum is read without a lock, so the total may
        // lag slightly behind.
        t.segDone[seg] = segWritten;
        long done = 0;
        for (long v : t.segDone) done += v;
        long now = System.currentTimeMillis();
        // The first call only starts the speed window.
        if (t.lastT == 0) { t.lastT = now; t.lastBytes = done; }
        t.done = done;
        if (now - t.lastT >= 1200) {
            // Bytes per second over a window of at least 1.2 s. For example, 3,000,000 bytes in
            // 1500 ms gives 2,000,000 B/s.
            t.speed = (long) ((done - t.lastBytes) * 1000.0 / (now - t.lastT));
            t.lastBytes = done; t.lastT = now;
            push(false);
            // Persisting about every 1.2 s lets progress survive if the process dies during a
            // download.
            save();
        }
    }

    static void free() {}

    /** push status to WebView (HTApp.onDownloadUpdate(json)) + notification. */
    static void push(boolean force) {
        long now = System.currentTimeMillis();
        // Non-forced updates are limited to one every 700 ms. State changes pass force=true so
        // they are never dropped.
        if (!force && now - lastPush < 700) return;
        lastPush = now;
        try {
            final String payload = snapshot();
            if (appRef != null) {
                ui.post(new Runnable() { public void run() {
                    // quote turns the JSON into a JavaScript string literal. The HTApp check
                    // avoids an error before the page defines it.
                    try { appRef.js("window.HTApp&&HTApp.onDownloadUpdate(" + JSONObject.quote(payload) + ")"); } catch (Throwable e) {}
                }});
            }
        } catch (Throwable e) {}
        updateNotif();
    }

    static String snapshot() {
        JSONArray a = new JSONArray();
        synchronized (TASKS) {
            for (Task t : TASKS.values()) if (t.status != 16) a.put(t.toJson());
        }
        JSONObject o = new JSONObject();
        try { o.put("items", a).put("active", countActive()).put("free", freeSpace()); } catch (Throwable e) {}
        return o.toString();
    }

    /**
     * Waiting and downloading tasks both count as active.
     */
    static int countActive() { synchronized (TASKS) { int n = 0; for (Task t : TASKS.values()) if (t.status == 1 || t.status == 0) n++; return n; } }

    // ================= notifications =================
    static NotificationManager nm() { return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); }

    static void ensureChannels() {
        try {
            NotificationManager m = nm();
            if (Build.VERSION.SDK_INT >= 26) {
                if (m.getNotificationChannel(CH_ID) == null) {
                    NotificationChannel ch = new NotificationChannel(CH_ID, "دانلود\u200cهای هانی تای", NotificationManager.IMPORTANCE_LOW);
                    ch.setShowBadge(false); m.createNotificationChannel(ch);
                }
                if (m.getNotificationChannel(EpCheck.CH) == null) {
                    NotificationChannel ch2 = new NotificationChannel(EpCheck.CH, "قسمت\u200cهای جدید انیمه", NotificationManager.IMPORTANCE_DEFAULT);
                    ch2.setDescription("وقتی قسمت جدیدی منتشر شود خبر می\u200cدهیم");
                    m.createNotificationChannel(ch2);
                }
            }
        } catch (Throwable e) {}
    }

    static Notification build(String title, String text, int prog, boolean ongoing) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CH_ID);
        else b = new Notification.Builder(ctx);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(title).setContentText(text)
         .setOngoing(ongoing).setOnlyAlertOnce(true).setShowWhen(false);
        // At 0 percent the bar is shown as indeterminate.
        if (prog >= 0) b.setProgress(100, prog, prog <= 0);
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("route", "#/downloads");
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, open,
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        b.setContentIntent(pi);
        return b.build();
    }

    static void updateNotif() {
        try {
            ensureChannels();
            // total progress of active
            List<Task> act = new ArrayList<>();
            synchronized (TASKS) { for (Task t : TASKS.values()) if (t.status == 1 || t.status == 0) act.add(t); }
            if (act.isEmpty()) { nm().cancel(9001); return; }
            long done = 0, total = 0;
            for (Task t : act) { done += t.done; total += t.total; }
            // For example, 300 MB of 1200 MB gives 25.
            int prog = total > 0 ? (int) (100 * done / total) : 0;
            String txt = act.size() == 1
                    ? act.get(0).name + "  •  " + human(act.get(0).speed) + "/s  •  " + human(act.get(0).done) + " از " + human(act.get(0).total)
                    : act.size() + " دانلود در جریان  •  " + human(done) + " از " + human(total);
            nm().notify(9001, build("دانلود هانی تای", txt, prog, true));
        } catch (Throwable e) {}
    }

    static void notifyDone(Task t) {
        try {
            ensureChannels();
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CH_ID);
            else b = new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
             .setContentTitle("دانلود کامل شد")
             .setContentText(t.name + "  •  " + human(t.total))
             .setAutoCancel(true).setShowWhen(true);
            Intent play = new Intent(ctx, PlayerActivity.class);
            play.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            play.setData(Uri.parse(t.localUri != null ? t.localUri : Uri.fromFile(new File(t.path())).toString()));
            play.putExtra("title", t.name);
            play.putExtra("url", t.localUri != null ? t.localUri : Uri.fromFile(new File(t.path())).toString());
            play.putExtra("local", true);
            // A per-task request code keeps each completed file's player intent separate.
            PendingIntent pi = PendingIntent.getActivity(ctx, t.id.hashCode(), play,
                    Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
            b.setContentIntent(pi);
            nm().notify(9001 + (Math.abs(t.id.hashCode() % 500)), b.build());
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.vibrate(60);
        } catch (Throwable e) {}
    }

    static void notifyFail(Task t) {
        try {
            ensureChannels();
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(ctx, CH_ID);
            else b = new Notification.Builder(ctx);
            b.setSmallIcon(android.R.drawable.stat_notify_error)
             .setContentTitle("دانلود ناموفق")
             .setContentText(t.name + "  •  " + t.err)
             .setAutoCancel(true);
            nm().notify(9500 + (Math.abs(t.id.hashCode() % 300)), b.build());
        } catch (Throwable e) {}
    }

    public static String human(long b) {
        // Zero or negative sizes show a zero digit with no unit.
        if (b <= 0) return "۰";
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format("%.1f MB", b / (1024.0 * 1024));
        return String.format("%.2f GB", b / (1024.0 * 1024 * 1024));
    }

    // ================= foreground service =================
    public static class DlService extends Service {
        @Override public void onCreate() {
            super.onCreate();
            ctx = getApplicationContext();
            // Uses the same id, 9001, as updateNotif, so progress updates replace this
            // placeholder. A value of -1 shows no progress bar.
            try { startForeground(9001, FastDl.build("دانلود هانی تای", "آماده…", -1, true)); }
            catch (Throwable e) { Log.e(FastDl.TAG, "fg: " + e); }
        }
        @Override public int onStartCommand(Intent it, int f, int id) {
            // reload stored tasks if the process was restarted
            if (TASKS.isEmpty()) { load(); resumeAll(this); }
            return START_STICKY;
        }
        @Override public void onDestroy() { try { stopForeground(true); } catch (Throwable e) {} super.onDestroy(); }
        @Override public IBinder onBind(Intent i) { return null; }
    }
}
