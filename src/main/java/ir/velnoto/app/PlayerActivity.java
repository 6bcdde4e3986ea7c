/*
 * Plays one video full screen in a VideoView and builds its whole interface in code: a video
 * stage, a buffering ring, a full-screen gesture pad, a control layer ("chrome") with a tool grid
 * and bottom sheets, a lock button and a small on-screen message box. onCreate reads the playback
 * request from intent extras, builds the view stack and starts playback. A single Handler runs the
 * timed work: auto-hiding the controls, dismissing messages, a 900 ms progress and sleep-timer
 * tick, and the next-episode countdown. Flags such as prepared, locked, sheetOpen, nextActive,
 * uiHidden and finished are shared across methods and gate what taps, gestures and callbacks may
 * do. Progress is saved as JSON under "last_play" in the "ht" preferences, either merged into the
 * existing record or written once with a "next" action just before finishing.
 */
package ir.velnoto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Rational;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class PlayerActivity extends Activity {

    private SharedPreferences sp;
    /**
     * Every one of these comes from intent extras. url is replaced by switchQuality, and curQ
     * holds the current quality label, which curQLabel can also fill in lazily.
     */
    private String url, title, sub, key, curQ;
    /**
     * JSON text describing the next episode. Everywhere in this class it counts as present only
     * when non-null and longer than two characters, so "" and "{}" both mean there is no next
     * episode. Its "ei" field is read as a zero-based episode index.
     */
    private String nextJson;
    /**
     * Resume point in milliseconds. onPrepared seeks to it when it is above 3000, and onCreate
     * shows the resume capsule when it is above 30000. An error retry or a quality switch
     * overwrites it with the current position.
     */
    private long startPos = 0;
    /**
     * Built from int extras with a default of 0, so an absent id is stored as the string "0". They
     * are copied into every saved progress record.
     */
    private String movieId, seasonId, epIndex;
    private boolean isLocal = false;

    /**
     * One entry per quality option, holding {q, label, url} from the "quals" extra. The rest of
     * the class reads index 1 as the display label and index 2 as the stream address.
     */
    private java.util.List<String[]> quals = new java.util.ArrayList<String[]>();

    private FrameLayout root, stage, fx, chrome, sheetLayer;
    private VideoView vv;
    private Pl.Ring ring;
    private Pl.Ripple rLeft, rRight;
    private LinearLayout levelWrap, nextPanel;
    private Pl.Level level;
    private GesturePad pad;

    private Pl.Btn btnLockFab, btnLockTop, btnClose, btnBack, btnPlay, btnFwd;
    /**
     * Indexed 0 to 5 in the order quality, speed, rotate, next, sleep timer, settings. The three
     * arrays are filled by tool() and updated by setTool, and checkSleep writes directly to index
     * 4.
     */
    private Pl.Btn[] toolBtns = new Pl.Btn[6];
    private TextView[] toolLabels = new TextView[6];
    private TextView[] toolTitles = new TextView[6];

    private Pl.Timeline timeline;
    private TextView tvTitle, tvSub, tvCur, tvDur, tvRem, tvNextTitle, tvNextCd;
    private LinearLayout osdBox, toolsRow, resumeCap, bottomPanel, topRow;
    private android.view.View topScrim, botScrim;
    private TextView osdText;

    /**
     * Every delayed task in this activity is posted to this handler. onDestroy removes all of them
     * at once.
     */
    private Handler h = new Handler();
    private boolean uiHidden = false;
    private boolean locked = false;
    private boolean prepared = false;
    private boolean sheetOpen = false;
    private boolean nextActive = false;
    private boolean finished = false;
    private boolean dragging = false;
    /**
     * Both start at -1, meaning "not yet set". curBright falls back to brightCur only when it is
     * positive.
     */
    private int volCur = -1;
    private float brightCur = -1;
    /**
     * 0 letterboxes to the video's aspect ratio and 1 fills and crops. cycleFit toggles between
     * these two values only.
     */
    private int fitMode = 0;
    /**
     * 0 follows the sensor, 1 forces landscape and 2 forces portrait. The value is persisted under
     * "orient".
     */
    private int orientMode = 0;
    /**
     * Records which sheet is open: 0 none, 1 quality, 2 settings. rebuildSheet uses it to redraw
     * the same sheet after a setting changes.
     */
    private int sheetKind = 0;
    private int vidW = 0, vidH = 0;
    private int sleepMin = 0;
    private long sleepAt = 0;
    /**
     * durMs and posMs are refreshed by updateTimeUi. bufPct (0 to 100) comes from the tick.
     * countdown holds the seconds left before the next episode plays automatically.
     */
    private int durMs = 0, posMs = 0, bufPct = 0, countdown = 10;
    /**
     * Index 0 must stay at 1x: spIdx == 0 is treated as "normal speed" in refreshTools, the
     * settings sheet and restoreSpeedSoon.
     */
    private final float[] speeds = {1.0f, 1.25f, 1.5f, 2.0f, 0.75f};
    private int spIdx = 0;
    /**
     * Generation counter for chrome animations. Each setChrome call increments it, and a
     * fade-out's end action hides the chrome only if no newer call has happened, so a quick show
     * after a hide is not undone.
     */
    private int anim = 1;
    private boolean errShown = false;
    /**
     * Player listeners are installed once per VideoView. The error retry clears this flag so that
     * startVideo installs them again.
     */
    private boolean onceWired = false;
    private boolean retried = false;
    /**
     * Time of the last playNow. ringShow uses it to hold back the buffering ring during the first
     * 600 ms after playback starts.
     */
    private long playAt = 0;

    /**
     * Hides the controls only when nothing else is holding them open: not already hidden, not
     * locked, no sheet open and no next-episode panel showing.
     */
    private Runnable hideRun = new Runnable() { @Override public void run() {
        if (!uiHidden && !locked && !sheetOpen && !nextActive) setChrome(false);
    }};
    private Runnable osdRun = new Runnable() { @Override public void run() { hideOsd(); }};
    private Runnable lockHintRun;
    /**
     * Posted with a delay by ringShow. It shows the ring only if buffering is still true when it
     * runs, so brief stalls never flash the ring.
     */
    private final Runnable ringOn = new Runnable() { @Override public void run() { if (buffering) ring.setVisibility(android.view.View.VISIBLE); }};
    /**
     * Kept in a field so that the Cancel pill on the next panel can remove the countdown before it
     * fires.
     */
    private Runnable cdRun;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The "ht" preferences hold both the persisted orientation and the "last_play" progress
        // record.
        sp = getSharedPreferences("ht", MODE_PRIVATE);
        orientMode = sp.getInt("orient", 0);
        // Publishes this instance through a static field on MainActivity. onDestroy sets it back
        // to null.
        MainActivity.playerRef = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try { getWindow().setBackgroundDrawableResource(android.R.color.black); } catch (Throwable ig) {}
        // Immersive flags are set before the views exist. onResume and onWindowFocusChanged set
        // them again because the system can drop them.
        hideSysUi();

        Intent in = getIntent();
        url = in.getStringExtra("url"); title = in.getStringExtra("title");
        sub = in.getStringExtra("sub"); key = in.getStringExtra("key");
        curQ = in.getStringExtra("q"); nextJson = in.getStringExtra("next");
        startPos = in.getLongExtra("pos", 0);
        movieId = String.valueOf(in.getIntExtra("movieId", 0));
        seasonId = String.valueOf(in.getIntExtra("seasonId", 0));
        epIndex = String.valueOf(in.getIntExtra("epIndex", 0));
        isLocal = in.getBooleanExtra("local", false) || (url != null && url.indexOf("content://") == 0);
        // A missing or malformed "quals" extra throws and is swallowed here. Any entries parsed
        // before the failure stay in quals, and the player continues with fewer or no quality
        // options.
        try { org.json.JSONArray qa = new org.json.JSONArray(in.getStringExtra("quals"));
            for (int i = 0; i < qa.length(); i++) { org.json.JSONObject o = qa.getJSONObject(i);
                quals.add(new String[]{ o.optString("q"), o.optString("label"), o.optString("url") }); }
        } catch (Throwable ig) {}

        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        // طرح‌بندی راست‌به‌چپ (برای نوار بالا و همه‌چیز)
        root.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);

        // Root children are stacked in the order they are added: video stage, ring, gesture pad,
        // chrome, lock button and message box. The error overlay is added last, on top of
        // everything.
        stage = new FrameLayout(this);
        vv = new VideoView(this); stage.addView(vv, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        root.addView(stage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        ring = new Pl.Ring(this); ring.setVisibility(android.view.View.GONE);
        root.addView(ring, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        fx = new FrameLayout(this); fx.setClickable(false);
        levelWrap = new LinearLayout(this); levelWrap.setVisibility(android.view.View.INVISIBLE);
        level = new Pl.Level(this); levelWrap.addView(level, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        FrameLayout.LayoutParams lpL = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL);
        lpL.leftMargin = (int) Pl.dp(this, 22); fx.addView(levelWrap, lpL);
        rLeft = new Pl.Ripple(this); rLeft.dir(false); rLeft.setVisibility(android.view.View.INVISIBLE);
        rRight = new Pl.Ripple(this); rRight.dir(true); rRight.setVisibility(android.view.View.INVISIBLE);
        FrameLayout.LayoutParams lpa = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        lpa.leftMargin = (int) Pl.dp(this, 18); FrameLayout.LayoutParams lpb = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        lpb.rightMargin = (int) Pl.dp(this, 18); fx.addView(rLeft, lpa); fx.addView(rRight, lpb);

        // The pad covers the full screen beneath the chrome. Touches that the chrome's children do
        // not consume fall through to the pad, because a plain FrameLayout does not consume
        // touches.
        pad = new GesturePad(this); pad.setClickable(true); root.addView(pad, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        chrome = new FrameLayout(this); buildChrome();
        root.addView(chrome, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // The lock button is added after the chrome so that it stays visible and tappable while
        // the chrome is hidden during a touch lock.
        btnLockFab = new Pl.Btn(this).icon(Glyph.UNLOCK).weight(2).size(46).round(true);
        btnLockFab.setVisibility(android.view.View.GONE); btnLockFab.setContentDescription("باز کردن قفل");
        btnLockFab.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { setLocked(false); } });
        FrameLayout.LayoutParams lpk = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        lpk.leftMargin = (int) Pl.dp(this, 16); root.addView(btnLockFab, lpk);

        osdBox = new LinearLayout(this); osdBox.setOrientation(LinearLayout.HORIZONTAL); osdBox.setGravity(Gravity.CENTER_VERTICAL);
        osdBox.setBackground(roundBox(0xD90B1120, 20, Pl.LINE));
        osdBox.setPadding((int)Pl.dp(this,14), (int)Pl.dp(this,9), (int)Pl.dp(this,14), (int)Pl.dp(this,9));
        osdBox.setVisibility(android.view.View.GONE);
        osdText = new TextView(this); osdText.setTextColor(Pl.TXT); osdText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); osdText.setMaxLines(2);
        osdBox.addView(osdText);
        FrameLayout.LayoutParams lpo = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lpo.topMargin = (int) Pl.dp(this, 74);
        root.addView(osdBox, lpo);

        // applyInsets can find no window insets this early. In that case the padding gets zero
        // inset, and it is corrected later by onResume and onWindowFocusChanged.
        setContentView(root);
        applyInsets(); applyOrientation(); refreshTools();

        // An empty or null url skips playback entirely and shows the error overlay instead.
        if (url != null && url.length() > 0) startVideo(url); else showError("آدرس ویدیو خالی است");
        // Only resume points over 30 seconds get the capsule with its "from start" option.
        if (startPos > 30000) showResume();
        // Shows the controls at start, which also schedules the first auto-hide.
        setChrome(true);
    }

    // ═══════════════════════════ کروم ═══════════════════════════
    private void buildChrome() {
        // Fills the chrome with, in order: two gradient scrims, the top row, the centre transport
        // row, the bottom panel (next-episode panel, progress row and tool grid), the resume
        // capsule and the sheet layer. The sheet layer is added last so that an open sheet covers
        // all the other controls.
        int topPad = (int) Pl.dp(this, 10);
        topScrim = new android.view.View(this);
        topScrim.setBackground(grad(0xE6080B12, 0x00080B12));
        chrome.addView(topScrim, new FrameLayout.LayoutParams(MATCH_PARENT, (int)Pl.dp(this, 132), Gravity.TOP));
        botScrim = new android.view.View(this);
        botScrim.setBackground(gradDown(0x00080B12, 0xE6080B12));
        chrome.addView(botScrim, new FrameLayout.LayoutParams(MATCH_PARENT, (int)Pl.dp(this, 170), Gravity.BOTTOM));

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding((int)Pl.dp(this,12), topPad, (int)Pl.dp(this,12), 0);
        btnClose = new Pl.Btn(this).icon(Glyph.CHEV_R).weight(2).size(42).round(true);
        btnClose.setContentDescription("بازگشت");
        btnClose.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { onBackPressed(); } });
        LinearLayout ttl = new LinearLayout(this); ttl.setOrientation(LinearLayout.VERTICAL);
        ttl.setPadding((int)Pl.dp(this,11), 0, (int)Pl.dp(this,11), 0);
        tvTitle = new TextView(this); tvTitle.setText(title == null ? "" : title);
        tvTitle.setTextColor(Pl.TXT); tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        tvTitle.setSingleLine(true); tvTitle.setEllipsize(TextUtils.TruncateAt.END);
        tvSub = new TextView(this); tvSub.setText(sub == null ? "" : sub);
        tvSub.setTextColor(Pl.MUTED); tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        tvSub.setSingleLine(true); tvSub.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // The subtitle line is removed from layout when there is no subtitle, so the title centres
        // vertically.
        if (sub == null || sub.length() == 0) tvSub.setVisibility(android.view.View.GONE);
        ttl.addView(tvTitle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); ttl.addView(tvSub, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        btnLockTop = new Pl.Btn(this).icon(Glyph.LOCK).weight(2).size(42).round(true);
        btnLockTop.setContentDescription("قفل لمس");
        btnLockTop.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { setLocked(!locked); } });
        // The title column takes weight 1, filling the width between the close and lock buttons.
        top.addView(btnClose); top.addView(ttl, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(btnLockTop); topRow = top;
        chrome.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        LinearLayout mid = new LinearLayout(this); mid.setOrientation(LinearLayout.HORIZONTAL); mid.setGravity(Gravity.CENTER);
        btnBack = new Pl.Btn(this).icon(Glyph.BACK10).weight(2).size(58).round(true);
        btnBack.setContentDescription("۱۰ ثانیه عقب");
        btnBack.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { seekBy(-10000); ripple(false); autoHide(); } });
        btnPlay = new Pl.Btn(this).icon(Glyph.PLAY).primary(true).round(true).size(78);
        btnPlay.setContentDescription("پخش / توقف");
        try { btnPlay.setElevation(Pl.dp(this, 8)); } catch (Throwable ig) {}
        btnPlay.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { togglePlay(true); } });
        btnFwd = new Pl.Btn(this).icon(Glyph.FWD10).weight(2).size(58).round(true);
        btnFwd.setContentDescription("۱۰ ثانیه جلو");
        btnFwd.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { seekBy(10000); ripple(true); autoHide(); } });
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lpp.leftMargin = (int) Pl.dp(this, 12); lpp.rightMargin = (int) Pl.dp(this, 12);
        btnPlay.setLayoutParams(lpp);
        mid.addView(btnBack); mid.addView(btnPlay); mid.addView(btnFwd);
        chrome.addView(mid, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        bottomPanel = new LinearLayout(this); bottomPanel.setOrientation(LinearLayout.VERTICAL);
        bottomPanel.setBackground(panelBg());
        bottomPanel.setPadding((int)Pl.dp(this,14), (int)Pl.dp(this,12), (int)Pl.dp(this,14), (int)Pl.dp(this,12));

        nextPanel = new LinearLayout(this); nextPanel.setOrientation(LinearLayout.VERTICAL);
        nextPanel.setBackground(roundBox(0xCC12203C, 16, 0x336E93F0));
        nextPanel.setPadding((int)Pl.dp(this,14), (int)Pl.dp(this,12), (int)Pl.dp(this,14), (int)Pl.dp(this,12));
        nextPanel.setVisibility(android.view.View.GONE);
        LinearLayout.LayoutParams lpn = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lpn.bottomMargin = (int) Pl.dp(this, 10);
        bottomPanel.addView(nextPanel, lpn);

        LinearLayout prog = new LinearLayout(this); prog.setOrientation(LinearLayout.HORIZONTAL); prog.setGravity(Gravity.CENTER_VERTICAL);
        // ردیف زمان چپ‌به‌راست می‌ماند
        prog.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
        tvCur = time(11.5f, Pl.TXT, true);
        tvDur = time(11.5f, Pl.MUTED, false);
        tvRem = time(11f, Pl.MUTED, false);
        timeline = new Pl.Timeline(this);
        // While the user drags the timeline, dragging stops the tick from overwriting the thumb,
        // and onChange updates only the elapsed text. The actual seek happens once, on release,
        // and only when the video is prepared and the duration is known. For example, durMs 600000
        // and p 0.25 seeks to 150000 ms.
        timeline.setOnSeek(new Pl.Timeline.OnSeek() {
            public void onStart() { dragging = true; h.removeCallbacks(hideRun); updateTimeUi(); }
            public void onChange(float p) { tvCur.setText(fmtFa((long)(durMs * p))); }
            public void onEnd(float p) { dragging = false; if (prepared && durMs > 0) vv.seekTo((int)(durMs * p)); autoHide(); }
        });
        LinearLayout.LayoutParams lptl = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lptl.leftMargin = (int) Pl.dp(this, 6); lptl.rightMargin = (int) Pl.dp(this, 6);
        prog.addView(tvCur); prog.addView(timeline, lptl); prog.addView(tvDur);
        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lpr.leftMargin = (int) Pl.dp(this, 8);
        prog.addView(tvRem, lpr); bottomPanel.addView(prog);

        toolsRow = new LinearLayout(this); toolsRow.setOrientation(LinearLayout.VERTICAL);
        LinearLayout r1 = new LinearLayout(this); r1.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout r2 = new LinearLayout(this); r2.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = (int) Pl.dp(this, 7);
        toolsRow.addView(r1, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); toolsRow.addView(r2, lp);
        // i / 3 picks the row and i % 3 != 0 adds a right margin to the second and third cells.
        // For example, i 4 goes to row 1 with a margin, and i 3 starts row 1 without one.
        LinearLayout[] rows = new LinearLayout[]{r1, r2};
        int[] glyphs = {Glyph.HD, Glyph.SPEED, Glyph.ROTATE, Glyph.NEXT, Glyph.MOON, Glyph.GEAR};
        String[] labels = {"کیفیت","سرعت","چرخش","قسمت بعدی","تایمر خواب","تنظیمات"};
        // The order here must match glyphs and labels, and also the fixed tool indexes used by
        // refreshTools and checkSleep.
        Runnable[] acts = {
            new Runnable() { public void run() { openQualitySheet(); } },
            new Runnable() { public void run() { cycleSpeed(); } },
            new Runnable() { public void run() { rotate(); } },
            new Runnable() { public void run() { nextOrToast(); } },
            new Runnable() { public void run() { cycleSleep(); } },
            new Runnable() { public void run() { openSettingsSheet(); } }
        };
        for (int i = 0; i < 6; i++) {
            LinearLayout tool = tool(i, glyphs[i], labels[i], acts[i]);
            LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i % 3 != 0) lpT.rightMargin = (int) Pl.dp(this, 7);
            rows[i / 3].addView(tool, lpT);
        }
        LinearLayout.LayoutParams lptr = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lptr.topMargin = (int) Pl.dp(this, 12);
        bottomPanel.addView(toolsRow, lptr);
        chrome.addView(bottomPanel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        resumeCap = new LinearLayout(this); resumeCap.setOrientation(LinearLayout.HORIZONTAL); resumeCap.setGravity(Gravity.CENTER_VERTICAL);
        resumeCap.setBackground(roundBox(0xE60F1730, 22, 0x336E93F0));
        resumeCap.setPadding((int)Pl.dp(this,8), (int)Pl.dp(this,6), (int)Pl.dp(this,14), (int)Pl.dp(this,6));
        resumeCap.setVisibility(android.view.View.GONE);
        FrameLayout.LayoutParams lpcp = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lpcp.topMargin = (int) Pl.dp(this, 62);
        chrome.addView(resumeCap, lpcp);

        sheetLayer = new FrameLayout(this); sheetLayer.setVisibility(android.view.View.GONE);
        chrome.addView(sheetLayer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        Pl.skinAll(chrome);
    }

    /**
     * Builds a time label with a placeholder zero time and a 44 dp minimum width. The font call is
     * wrapped so that a failure leaves the default typeface.
     */
    private TextView time(float sp, int color, boolean bold) {
        TextView tv = new TextView(this); tv.setText("۰:۰۰"); tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); tv.setGravity(Gravity.CENTER);
        tv.setMinWidth((int) Pl.dp(this, 44));
        try { tv.setTypeface(Pl.face(this, bold)); } catch (Throwable ig) {}
        return tv;
    }

    /**
     * The icon is made non-clickable and non-focusable so that the whole row receives the tap.
     * Each tap gives an 8 ms vibration before running the action. The icon and both texts are
     * stored under idx for later updates.
     */
    private LinearLayout tool(int idx, int glyph, String label, final Runnable act) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(roundBox(0x1FFFFFFF, 14, 0x24FFFFFF));
        row.setPadding((int)Pl.dp(this,8), (int)Pl.dp(this,8), (int)Pl.dp(this,9), (int)Pl.dp(this,8));
        Pl.Btn btn = new Pl.Btn(this).icon(glyph).weight(2).size(23);
        btn.setClickable(false); btn.setFocusable(false);
        LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lpi.leftMargin = (int) Pl.dp(this, 7);
        LinearLayout text = new LinearLayout(this); text.setOrientation(LinearLayout.VERTICAL); text.setGravity(Gravity.CENTER_VERTICAL);
        TextView tt = new TextView(this); tt.setText(label); tt.setTextColor(Pl.TXT);
        tt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f); tt.setMaxLines(1); tt.setEllipsize(TextUtils.TruncateAt.END);
        try { tt.setTypeface(Pl.face(this, true)); } catch (Throwable ig) {}
        TextView tl = new TextView(this); tl.setText("—"); tl.setTextColor(Pl.MUTED);
        tl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f); tl.setMaxLines(1); tl.setEllipsize(TextUtils.TruncateAt.END);
        try { tl.setTypeface(Pl.face(this, false)); } catch (Throwable ig) {}
        text.addView(tt, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lpv.topMargin = (int) Pl.dp(this, 1);
        text.addView(tl, lpv);
        // در RTL: متن سمت راست، آیکن سمت چپ
        row.addView(text, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); row.addView(btn, lpi);
        row.setContentDescription(label); row.setClickable(true); row.setFocusable(true);
        press(row);
        row.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { buzz(8); act.run(); } });
        toolBtns[idx] = btn; toolTitles[idx] = tt; toolLabels[idx] = tl;
        return row;
    }

    /**
     * A stroke colour of 0 means no border. Otherwise the border is drawn 1 dp wide.
     */
    private GradientDrawable roundBox(int bg, float dp, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(bg); d.setCornerRadius(Pl.dp(this, dp));
        if (stroke != 0) d.setStroke((int) Pl.dp(this, 1), stroke); return d;
    }
    private GradientDrawable grad(int a, int b) { return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{a, b}); }
    private GradientDrawable gradDown(int a, int b) { return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{a, b}); }
    /**
     * The eight radii are x/y pairs for the top-left, top-right, bottom-right and bottom-left
     * corners, so only the top corners are rounded at 26 dp.
     */
    private GradientDrawable panelBg() {
        GradientDrawable d = new GradientDrawable(); d.setColor(Pl.PANEL); float r = Pl.dp(this, 26);
        d.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
        d.setStroke((int) Pl.dp(this, 1), 0x1FFFFFFF); return d;
    }

    /**
     * On API 30 and later it reads typed status-bar and navigation-bar insets. On 23 to 29 it
     * reads the system window insets. Below 23, or with no insets yet, both stay 0. The status bar
     * height is added to the top row's padding and the navigation bar height to the bottom
     * panel's, because the layout flags in hideSysUi let content draw under the bars.
     */
    private void applyInsets() {
        try {
            int st = 0, nb = 0;
            if (Build.VERSION.SDK_INT >= 23) { WindowInsets in = getWindow().getDecorView().getRootWindowInsets();
                if (in != null) { if (Build.VERSION.SDK_INT >= 30) { st = in.getInsets(WindowInsets.Type.statusBars()).top; nb = in.getInsets(WindowInsets.Type.navigationBars()).bottom; } else { st = in.getSystemWindowInsetTop(); nb = in.getSystemWindowInsetBottom(); } } }
            if (bottomPanel != null) bottomPanel.setPadding((int)Pl.dp(this,14), (int)Pl.dp(this,12), (int)Pl.dp(this,14), (int)Pl.dp(this,12) + nb);
            if (topRow != null) topRow.setPadding((int)Pl.dp(this,12), (int)Pl.dp(this,10) + st, (int)Pl.dp(this,12), 0);
        } catch (Throwable ig) {}
    }
    /**
     * Hides the status and navigation bars in sticky immersive mode, while the layout flags keep
     * the content laid out full screen underneath them.
     */
    private void hideSysUi() { try { getWindow().getDecorView().setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); } catch (Throwable ig) {} }

    // ═══════════════════════════ نوار کنترل ═══════════════════════════
    private void setChrome(boolean show) {
        // The generation is taken before either branch, so any pending fade-out end action from an
        // earlier call sees a mismatch and does nothing.
        final int my = ++anim;
        if (show) {
            chrome.animate().cancel();
            chrome.setVisibility(android.view.View.VISIBLE); chrome.setAlpha(0f); chrome.setTranslationY(Pl.dp(this, 8));
            chrome.animate().alpha(1f).translationY(0).setDuration(190).setInterpolator(new DecelerateInterpolator()).start();
            // Showing the controls while locked schedules no auto-hide.
            uiHidden = false; if (!locked) autoHide();
        } else {
            // Hiding is a no-op when the controls are already hidden. An open sheet is closed
            // instantly first, so it never fades out together with the chrome.
            if (uiHidden) return; chrome.animate().cancel(); closeSheet(true);
            chrome.animate().alpha(0f).setDuration(150).setInterpolator(new DecelerateInterpolator()).withEndAction(new Runnable() { @Override public void run() {
                if (my == anim && uiHidden) { chrome.setVisibility(android.view.View.GONE); chrome.setAlpha(1f); chrome.setTranslationY(0); }
            }}).start();
            // uiHidden is set right away, before the fade ends, so a tap during the fade already
            // counts the controls as hidden and shows them again.
            uiHidden = true;
        }
    }
    /**
     * Passing uiHidden shows the controls when they are hidden and hides them when they are shown.
     */
    private void toggleChrome() { setChrome(uiHidden); }
    /**
     * The 4200 ms timer is always restarted from now, and it is not scheduled at all while locked,
     * while a sheet is open or while the next panel is up.
     */
    private void autoHide() { h.removeCallbacks(hideRun); if (!locked && !sheetOpen && !nextActive) h.postDelayed(hideRun, 4200); }
    /**
     * Unlike autoHide, this schedules regardless of state, but hideRun still checks lock, sheet
     * and next-panel state when it runs.
     */
    private void scheduleHide(long ms) { h.removeCallbacks(hideRun); h.postDelayed(hideRun, ms); }

    /**
     * The box is rebuilt on every call. A glyph of 0 means text only, and a duration of 0 or less
     * leaves the message up until hideOsd runs. Each call cancels the previous dismissal, so the
     * newest message gets its full time.
     */
    private void osd(int glyph, final String msg, long ms) {
        osdBox.removeAllViews();
        if (glyph != 0) { Glyph.View g = new Glyph.View(this); g.icon(glyph).color(0xFF9DBBFF).box(17);
            LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lpg.rightMargin = (int) Pl.dp(this, 7); osdBox.addView(g, lpg); }
        osdText.setText(msg); osdBox.addView(osdText);
        osdBox.setVisibility(android.view.View.VISIBLE); osdBox.animate().cancel(); osdBox.setAlpha(0f); osdBox.setTranslationY(-Pl.dp(this, 6));
        osdBox.animate().alpha(1f).translationY(0).setDuration(150).start();
        h.removeCallbacks(osdRun); if (ms > 0) h.postDelayed(osdRun, ms);
    }
    /**
     * Short form with a default display time of 1200 ms.
     */
    private void osd(int glyph, String msg) { osd(glyph, msg, 1200); }
    private void hideOsd() { osdBox.animate().cancel(); osdBox.animate().alpha(0f).setDuration(160).withEndAction(new Runnable() { @Override public void run() { osdBox.setVisibility(android.view.View.GONE); osdBox.setAlpha(1f); osdBox.setTranslationY(0); } }).start(); }

    /**
     * Restarts the forward or backward ripple from 0.72x scale and grows it to 1.28x while it
     * fades. The end action resets alpha and scale so the next ripple starts from a clean state.
     */
    private void ripple(boolean fwd) {
        Pl.Ripple r = fwd ? rRight : rLeft;
        r.animate().cancel(); r.setVisibility(android.view.View.VISIBLE); r.setAlpha(0.9f); r.setScaleX(0.72f); r.setScaleY(0.72f);
        final Pl.Ripple v = r;
        r.animate().alpha(0f).scaleX(1.28f).scaleY(1.28f).setDuration(460).setInterpolator(new DecelerateInterpolator())
         .withEndAction(new Runnable() { @Override public void run() { v.setVisibility(android.view.View.INVISIBLE); v.setAlpha(1f); v.setScaleX(1f); v.setScaleY(1f); } }).start();
    }

    /**
     * Cancels any fade in progress before showing, so a new drag step is not hidden by the
     * previous gesture's fade-out.
     */
    private void showLevel(int iconGlyph, float frac) { level.set(iconGlyph, frac); levelWrap.animate().cancel(); levelWrap.setVisibility(android.view.View.VISIBLE); levelWrap.setAlpha(0.99f); }
    private void hideLevelSoon() { levelWrap.animate().cancel(); levelWrap.animate().alpha(0f).setDuration(220).withEndAction(new Runnable() { @Override public void run() { levelWrap.setVisibility(android.view.View.INVISIBLE); levelWrap.setAlpha(1f); } }).start(); }

    // ═══════════════════════════ حلقه بافر ═══════════════════════════
    private void ringShow(boolean force) { h.removeCallbacks(ringOn); if (ring.getVisibility() == android.view.View.VISIBLE) return;
        // Does nothing if the ring is already visible. A forced call, or a call more than 600 ms
        // after the last playNow, shows it at once. Otherwise ringOn runs 260 ms later and checks
        // buffering again. For example, a stall 200 ms after starting shows the ring only if it is
        // still buffering at 460 ms.
        if (force || System.currentTimeMillis() - playAt > 600) ring.setVisibility(android.view.View.VISIBLE); else h.postDelayed(ringOn, 260); }
    private void ringHide() { h.removeCallbacks(ringOn); ring.setVisibility(android.view.View.GONE); }

    /**
     * Records the start time for ringShow. Any exception from start is swallowed, but the icon
     * still switches to pause.
     */
    private void playNow() { playAt = System.currentTimeMillis(); try { vv.start(); } catch (Throwable ig) {} setPlayIcon(true); }

    /**
     * Re-applies the chosen speed 420 ms after playback starts, so a non-1x choice holds after a
     * new prepare. It does nothing below API 23 or when the chosen speed is 1x.
     */
    private void restoreSpeedSoon() { if (Build.VERSION.SDK_INT < 23 || spIdx == 0 || speeds[spIdx] == 1.0f) return;
        h.postDelayed(new Runnable() { @Override public void run() { try { setTempSpeed(-1); } catch (Throwable ig) {} } }, 420); }

    // ═══════════════════════════ پلیر ═══════════════════════════
    private boolean buffering = false;
    /**
     * Resets prepared and shows the ring immediately, and sets a 16:9 layout until the real video
     * size is known in onPrepared. Because of the onceWired guard, a quality switch reuses the
     * listeners installed on the first call.
     */
    private void startVideo(String u) {
        try {
            prepared = false; buffering = true; ringShow(true); fitVideo(16, 9);
            vv.setVideoURI(Uri.parse(u));
            if (onceWired) return; onceWired = true;
            // Runs on each successful prepare. It clears retried, sizes the view to the real
            // video, applies the scale mode, seeks to any resume point over 3 s, starts playback
            // and the tick, and schedules the auto-hide.
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { @Override public void onPrepared(MediaPlayer mp) {
                prepared = true; buffering = false; retried = false; ringHide();
                try { vidW = mp.getVideoWidth(); vidH = mp.getVideoHeight(); } catch (Throwable ig) {}
                try { fitVideo(vidW, vidH); } catch (Throwable ig) {}
                applyScaleMode(); refreshTools();
                if (startPos > 3000) { try { vv.seekTo((int) startPos); } catch (Throwable ig) {} osd(Glyph.TIMER, "ادامه از " + fmtFa(startPos)); }
                playNow(); restoreSpeedSoon();
                // The duration is read after start. The tick and updateTimeUi keep it current from
                // then on.
                try { durMs = vv.getDuration(); } catch (Throwable ig) {}
                startTick(); autoHide();
            }});
            // With a usable next episode the countdown panel takes over. Otherwise the activity
            // finishes, and onDestroy's silent save records the final position.
            vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) {
                setPlayIcon(false); ringHide(); if (nextJson != null && nextJson.length() > 2) showNextPanel(); else finish();
            }});
            vv.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                ringHide();
                // Only one retry per successful prepare: onPrepared clears retried. It replays the
                // url held at the moment of the error, after a 900 ms delay, from the position the
                // time tick last read. A second failure before any prepare shows the error overlay.
                if (!retried) { retried = true; final String again = url; startPos = prepared ? posMs : startPos;
                    osd(Glyph.WARN, "تلاش دوباره برای پخش…", 1500);
                    // onceWired is cleared before the restart so that startVideo installs the
                    // listeners again.
                    h.postDelayed(new Runnable() { @Override public void run() { try { vv.stopPlayback(); } catch (Throwable ig) {} onceWired = false; startVideo(again); } }, 900);
                    // Returning true marks the error as handled, so VideoView runs none of its own
                    // error handling for it.
                    return true; }
                showError("این فایل با پخش‌کننده‌ی داخلی گوشی اجرا نشد"); return true;
            }});
            vv.setOnInfoListener(new MediaPlayer.OnInfoListener() { @Override public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start shows the ring, subject to ringShow's delay. Buffering end and
                // the first rendered frame clear it. Returning false lets VideoView handle the
                // event as well.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) { buffering = true; ringShow(false); }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) { buffering = false; ringHide(); }
                else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) { buffering = false; ringHide(); }
                return false;
            }});
        } catch (Throwable e) { ring.setVisibility(android.view.View.GONE); showError("خطا در پخش: " + e.getMessage()); }
    }

    private boolean ticking = false;
    /**
     * The guard keeps a single loop running across re-prepares. The loop reposts itself every 900
     * ms until finished is set, which only saveState does, and onDestroy clears any pending post.
     */
    private void startTick() {
        if (ticking) return; ticking = true;
        h.post(new Runnable() { @Override public void run() {
            // The sleep timer is checked on every tick even before the video is prepared. The time
            // display is skipped while a seek drag owns it.
            try { if (prepared) { if (!dragging) updateTimeUi(); try { bufPct = vv.getBufferPercentage(); } catch (Throwable ig) {} } checkSleep(); } catch (Throwable ig) {}
            if (!finished) h.postDelayed(this, 900);
        }});
    }

    /**
     * Reads position and duration from the player and writes both into the shared fields. For
     * example, pos 65000 and dur 300000 gives remaining time formatted from 235000 ms and a bar at
     * about 0.217. With an unknown duration the remaining label is blank and the bar is left
     * untouched.
     */
    private void updateTimeUi() {
        try {
            int pos = vv.getCurrentPosition(); int dur = vv.getDuration(); durMs = dur; posMs = pos;
            tvCur.setText(fmtFa(pos)); tvDur.setText(fmtFa(dur));
            tvRem.setText(dur > 0 ? ("−" + fmtFa(Math.max(0, dur - pos))) : "");
            if (dur > 0) timeline.set((float) pos / dur, bufPct / 100f);
        } catch (Throwable e) {}
    }

    private void setPlayIcon(boolean playing) { try { btnPlay.icon(playing ? Glyph.PAUSE : Glyph.PLAY); btnPlay.invalidate(); } catch (Throwable ig) {} }
    /**
     * Uses the player's own playing state, so the icon follows the actual state even if it was
     * changed elsewhere.
     */
    private void togglePlay(boolean fromUser) {
        try { if (vv.isPlaying()) { vv.pause(); setPlayIcon(false); } else { vv.start(); setPlayIcon(true); } autoHide(); } catch (Throwable ig) {}
    }

    /**
     * The target is clamped to the range 0 to duration, with the upper clamp only when the
     * duration is known. For example, 5000 - 10000 becomes 0, and 115000 + 10000 with d 120000
     * becomes 120000.
     */
    private void seekBy(int ms) {
        if (!prepared) return;
        try { int p = vv.getCurrentPosition(); int d = vv.getDuration(); int t = p + ms; if (t < 0) t = 0; if (d > 0 && t > d) t = d;
            vv.seekTo(t); updateTimeUi(); osd(ms > 0 ? Glyph.FWD10 : Glyph.BACK10, (ms > 0 ? "۱۰ ثانیه جلو" : "۱۰ ثانیه عقب") + "  " + fmtFa(t), 900); buzz(8);
        } catch (Throwable ig) {}
    }

    /**
     * An empty address is ignored. The current position becomes the resume point before the player
     * is stopped, so the new stream continues from the same place through onPrepared's seek.
     */
    private void switchQuality(String newUrl, String label) {
        if (newUrl == null || newUrl.length() == 0) return;
        startPos = prepared ? vv.getCurrentPosition() : startPos; url = newUrl; curQ = label;
        try { vv.stopPlayback(); } catch (Throwable ig) {} startVideo(newUrl);
        osd(Glyph.HD, "کیفیت: " + label, 1400);
    }

    /**
     * Advances cyclically, so from index 4 (0.75x) it wraps back to index 0 (1x). The open sheet
     * is rebuilt so its speed row matches.
     */
    private void cycleSpeed() {
        spIdx = (spIdx + 1) % speeds.length; setTempSpeed(-1);
        osd(Glyph.SPEED, "سرعت پخش: " + speedLabel(speeds[spIdx]), 1200); refreshTools(); rebuildSheet();
    }
    /**
     * Exact float comparison against the speeds entries. Any other value falls through to the
     * 0.75x label.
     */
    private String speedLabel(float s) { return s == 1f ? "۱x" : s == 1.25f ? "۱.۲۵x" : s == 1.5f ? "۱.۵x" : s == 2f ? "۲x" : "۰.۷۵x"; }
    private void setTempSpeed(float over) {
        // A negative value for over means use the speed chosen in speeds[spIdx]. A value of 0 or
        // more is a temporary override, such as 2x during a long press. A chosen speed of 1x is sent
        // too, so ending a long press or cycling back to 1x returns to normal speed.
        try { if (Build.VERSION.SDK_INT < 23) return; float s = over < 0 ? speeds[spIdx] : over;
            android.media.PlaybackParams pp = new android.media.PlaybackParams(); pp.setSpeed(s); MediaPlayer mp = getMp();
            if (mp != null) mp.setPlaybackParams(pp); } catch (Throwable ig) {}
    }

    /**
     * Reads VideoView's private mMediaPlayer field by reflection. Any failure returns null, and
     * every caller checks for null before using the result.
     */
    private MediaPlayer getMp() { try { java.lang.reflect.Field f = VideoView.class.getDeclaredField("mMediaPlayer"); f.setAccessible(true); return (MediaPlayer) f.get(vv); } catch (Throwable e) { return null; } }

    /**
     * Changes only the message text, so drag feedback can update every move without restarting the
     * message animation or its timer.
     */
    private void osdTextSet(String msg) { osdText.setText(msg); }

    // ═══════════════════════════ قفل، تناسب، تایمر خواب ═══════════════════════════
    private void setLocked(boolean on) { locked = on; btnLockTop.icon(on ? Glyph.UNLOCK : Glyph.LOCK); btnLockTop.invalidate();
        // Locking hides the controls and shows the floating unlock button. Unlocking re-shows the
        // controls after 60 ms.
        btnLockFab.setVisibility(on ? android.view.View.VISIBLE : android.view.View.GONE);
        if (on) { setChrome(false); osd(Glyph.LOCK, "لمس قفل شد — برای بازکردن دکمه‌ی قفل", 1800); buzz(14); }
        else { h.postDelayed(new Runnable() { @Override public void run() { setChrome(true); } }, 60); osd(Glyph.UNLOCK, "قفل باز شد", 1100); }}

    /**
     * Toggles between 0 and 1, sets the player's scaling mode, and redoes the view layout with the
     * known video size, or 16:9 when the size is unknown.
     */
    private void cycleFit() {
        fitMode = (fitMode + 1) % 2; applyScaleMode();
        if (prepared) try { fitVideo(vidW > 0 ? vidW : 16, vidH > 0 ? vidH : 9); } catch (Throwable ig) {}
        osd(Glyph.FIT, "تصویر: " + (fitMode == 0 ? "تناسب" : "پرکننده"), 1200); refreshTools(); rebuildSheet();
    }

    /**
     * Finds the current value in the list and steps to the next one. For example, 30 becomes 45,
     * 60 wraps to 0 (off), and a value not in the list counts as index 0 and becomes 15. The
     * deadline is set from the current time.
     */
    private void cycleSleep() {
        final int[] opts = {0, 15, 30, 45, 60}; int cur = 0;
        for (int i = 0; i < opts.length; i++) if (opts[i] == sleepMin) cur = i;
        sleepMin = opts[(cur + 1) % opts.length];
        if (sleepMin == 0) { sleepAt = 0; osd(Glyph.MOON, "تایمر خواب خاموش شد", 1200); }
        else { sleepAt = System.currentTimeMillis() + sleepMin * 60000L; osd(Glyph.MOON, "پخش بعد از " + Pl.faNum(sleepMin) + " دقیقه متوقف می‌شود", 1800); }
        refreshTools(); rebuildSheet(); autoHide();
    }
    /**
     * Called from the tick. When the deadline passes it clears the timer and pauses only if the
     * video is actually playing.
     */
    private void checkSleep() {
        if (sleepAt <= 0) return;
        long now = System.currentTimeMillis();
        if (now >= sleepAt) {
            sleepAt = 0; sleepMin = 0;
            try { if (prepared && vv.isPlaying()) { vv.pause(); setPlayIcon(false); } } catch (Throwable ig) {}
            refreshTools(); osd(Glyph.MOON, "تایمر خواب: پخش متوقف شد", 2500);
        } else if (toolLabels[4] != null) {
            // برچسب ابزار تایمر خواب (ایندکس ۴) با دقیقه‌های باقی‌مانده
            int left = (int) Math.ceil((sleepAt - System.currentTimeMillis()) / 60000.0);
            toolLabels[4].setText(Pl.faNum(left) + " دقیقه");
        }
    }

    // ═══════════════════════════ حالت تصویر در تصویر ═══════════════════════════
    private boolean pipSupported() {
        // Any failure from the package manager is treated as no picture-in-picture support.
        try { return getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE); }
        catch (Throwable e) { return false; }
    }

    /**
     * Below API 26 only a message is shown. Otherwise the window ratio comes from the video view's
     * current pixel size, and when the view has not been laid out no ratio is set.
     */
    private void enterPip() {
        if (Build.VERSION.SDK_INT < 26) { osd(Glyph.INFO, "تصویر در تصویر روی اندروید ۸ به بالا کار می‌کند", 1800); return; }
        try {
            int w = vv.getWidth(), hgt = vv.getHeight();
            android.app.PictureInPictureParams.Builder b = new android.app.PictureInPictureParams.Builder();
            if (w > 0 && hgt > 0) b.setAspectRatio(new Rational(w, hgt));
            enterPictureInPictureMode(b.build());
            // Progress is saved at this point because onPause skips saving while in
            // picture-in-picture.
            saveStateSilent(); // حین PIP پیشرفت ذخیره بماند
        } catch (Throwable e) {
            osd(Glyph.INFO, "این گوشی تصویر در تصویر را پشتیبانی نمی‌کند", 1800);
        }
    }

    /**
     * Entering picture-in-picture hides the controls, the message box and the level display at
     * once, with no animation. Leaving it shows the controls again.
     */
    @Override public void onPictureInPictureModeChanged(boolean isInPip, android.content.res.Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        try {
            if (isInPip) {
                chrome.setVisibility(android.view.View.GONE); uiHidden = true;
                hideOsdNow(); hideLevelNow();
            } else {
                setChrome(true);
            }
        } catch (Throwable ig) {}
    }
    /**
     * Immediate versions of the message and level hides. They cancel animations and timers instead
     * of fading out.
     */
    private void hideOsdNow() { h.removeCallbacks(osdRun); osdBox.animate().cancel(); osdBox.setVisibility(android.view.View.GONE); osdBox.setAlpha(1f); }
    private void hideLevelNow() { levelWrap.animate().cancel(); levelWrap.setVisibility(android.view.View.INVISIBLE); levelWrap.setAlpha(1f); }

    /**
     * Cycles auto, landscape, portrait and back to auto, and persists the choice. The layout is
     * redone 400 ms later, after the rotation has had time to apply.
     */
    private void rotate() {
        orientMode = (orientMode + 1) % 3;
        try { sp.edit().putInt("orient", orientMode).apply(); } catch (Throwable ig) {}
        // closeSheet resets sheetKind, so the delayed relayout will not reopen a sheet after a
        // rotation.
        applyOrientation(); closeSheet(true);
        osd(Glyph.ROTATE, "چرخش صفحه: " + orientLabel(), 1500); buzz(10); refreshTools();
        h.postDelayed(new Runnable() { @Override public void run() { relayout(); } }, 400);
    }
    private String orientLabel() { return orientMode == 1 ? "افقی" : orientMode == 2 ? "عمودی" : "خودکار"; }
    private void applyOrientation() {
        try { if (orientMode == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else if (orientMode == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); } catch (Throwable ig) {}
    }
    /**
     * Re-applies insets and immersive flags, refits the video to the new screen size and refreshes
     * the tool labels. A sheet that is still open is rebuilt.
     */
    private void relayout() { applyInsets(); hideSysUi(); try { fitVideo(vidW > 0 ? vidW : 16, vidH > 0 ? vidH : 9); } catch (Throwable ig) {} refreshTools(); if (sheetKind != 0) rebuildSheet(); }
    @Override public void onConfigurationChanged(android.content.res.Configuration c) {
        super.onConfigurationChanged(c);
        // The 140 ms delay lets the display metrics settle before fitVideo reads them.
        h.postDelayed(new Runnable() { @Override public void run() { relayout(); } }, 140);
    }

    // ═══════════════════════════ ابزارها ═══════════════════════════
    private String curQLabel() {
        // Order of lookup: an explicit label, then the quality entry whose address equals url (its
        // label is cached in curQ), then a resolution pattern in the url, then the first entry's
        // label, then "".
        if (curQ != null && curQ.length() > 0) return curQ;
        for (int i = 0; i < quals.size(); i++) { String[] q = quals.get(i); if (q.length > 2 && q[2].equals(url)) { curQ = q[1]; return curQ; } }
        String fromUrl = qualFromUrl(url); if (fromUrl.length() > 0) return fromUrl;
        return quals.size() > 0 ? quals.get(0)[1] : "";
    }

    /**
     * Looks first for a number followed by p, then for q followed by a number. For example,
     * "movie.720p.mkv" gives "720p" and "file_q1080" gives "1080p". No match returns "".
     */
    private static String qualFromUrl(String u) {
        if (u == null) return "";
        try {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(2160|1440|1080|720|540|480|360)[pP]").matcher(u);
            if (m.find()) return m.group(1) + "p";
            java.util.regex.Matcher m2 = java.util.regex.Pattern.compile("q(2160|1080|720|480)").matcher(u);
            if (m2.find()) return m2.group(1) + "p";
        } catch (Throwable e) {}
        return "";
    }

    /**
     * Ignores indexes that have no built view. A blank value is replaced with the "automatic"
     * text, and on switches both the value colour and the icon's active state.
     */
    private void setTool(int idx, String topLabel, String lbl, boolean on) {
        if (toolLabels == null || idx >= toolLabels.length || toolLabels[idx] == null) return;
        String t = lbl == null ? "" : lbl.trim();
        if (toolTitles != null && toolTitles[idx] != null && topLabel != null && topLabel.length() > 0) {
            toolTitles[idx].setText(topLabel);
            toolTitles[idx].setTextColor(Pl.TXT);
        }
        if (t.length() == 0) t = "خودکار";
        toolLabels[idx].setText(t);
        toolLabels[idx].setTextColor(on ? 0xFF8FB0FF : Pl.MUTED);      // رنگ فعال
        if (toolBtns[idx] != null) toolBtns[idx].on(on);                 // زمینهٔ فعال
    }

    /**
     * Redraws all six tool tiles from the current state. The next-episode value shows "ei" + 1, so
     * ei 3 reads as episode 4, and a missing "ei" (-1) shows 0. Unparseable next JSON shows a
     * "ready" label instead.
     */
    private void refreshTools() {
        try {
            String q = curQLabel();
            setTool(0, "کیفیت", q.length() == 0 ? "خودکار" : q, quals.size() > 1);
            setTool(1, "سرعت", speedLabel(speeds[spIdx]), spIdx != 0);
            setTool(2, "چرخش", orientLabel(), orientMode != 0);
            boolean hasNext = nextJson != null && nextJson.length() > 2;
            String nextLbl = "ندارد";
            if (hasNext) { try { org.json.JSONObject o = new org.json.JSONObject(nextJson); nextLbl = "قسمت " + Pl.faNum(o.optInt("ei", -1) + 1); } catch (Throwable ig) { nextLbl = "آماده"; } }
            setTool(3, "قسمت بعدی", nextLbl, hasNext);
            setTool(4, "تایمر خواب", sleepMin == 0 ? "خاموش" : (Pl.faNum(sleepMin) + " دقیقه"), sleepMin != 0);
            setTool(5, "تنظیمات", fitMode == 1 ? "پرکننده" : "تناسب", fitMode == 1);
        } catch (Throwable ig) {}
    }

    /**
     * Offers the current url to any app that handles video through a chooser, and grants read
     * access so content URIs can be opened. If launching fails, a message is shown.
     */
    private void openExternal() {
        try { Intent i = new Intent(Intent.ACTION_VIEW); i.setDataAndType(Uri.parse(url), "video/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "پخش با...")); }
        catch (Throwable e) { osd(Glyph.INFO, "پخش‌کننده‌ای پیدا نشد — MX Player نصب کنید", 2000); }
    }

    /**
     * Marks the entry whose address equals url as active, and tapping it only shows a message. Any
     * other row closes the sheet and switches quality. With fewer than two entries an explanatory
     * note is appended.
     */
    private void openQualitySheet() {
        sheetKind = 1; String cur = curQLabel();
        LinearLayout p = sheetPanel(cur.length() == 0 ? "انتخاب کیفیت" : "انتخاب کیفیت • اکنون " + cur);
        for (int i = 0; i < quals.size(); i++) {
            String[] q = quals.get(i); final boolean on = q.length > 2 && q[2].equals(url); final String label = q[1];
            final String qUrl = q[2];
            p.addView(sheetRow(Glyph.HD, label, on ? "فعال" : "", on, new Runnable() { public void run() {
                if (on) { osd(Glyph.CHECK, "همین کیفیت فعال است", 1100); } else { closeSheet(false); switchQuality(qUrl, label); }
            }}));
        }
        if (quals.size() < 2) {
            p.addView(sheetNote(quals.size() == 0
                ? "برای این قسمت کیفیتی از سایت ثبت نشده؛ همان فایلی که باز شده پخش می‌شود."
                : "برای این قسمت فقط همین کیفیت روی سایت هست. کیفیت تازه که بگذارید، خودش همین‌جا می‌آید."));
        }
        showSheet(p);
    }

    /**
     * Each row calls the same methods as the tool grid. Those methods call rebuildSheet, so the
     * sheet redraws with the new values. Rows that leave the player's control (lock,
     * picture-in-picture, external player) close the sheet first.
     */
    private void openSettingsSheet() {
        sheetKind = 2; LinearLayout p = sheetPanel("تنظیمات پخش");
        p.addView(sheetRow(Glyph.FIT, "تناسب تصویر", fitMode == 0 ? "تناسب" : "پرکننده", fitMode == 1, new Runnable() { public void run() { cycleFit(); } }));
        p.addView(sheetRow(Glyph.ROTATE, "چرخش صفحه", orientLabel(), orientMode != 0, new Runnable() { public void run() { rotate(); } }));
        // The picture-in-picture row appears only on API 26 and later when the device reports the
        // feature.
        if (Build.VERSION.SDK_INT >= 26 && pipSupported()) {
            p.addView(sheetRow(Glyph.PIP, "تصویر در تصویر", "آماده", false, new Runnable() { public void run() { closeSheet(true); enterPip(); } }));
        }
        p.addView(sheetRow(Glyph.SPEED, "سرعت پخش", speedLabel(speeds[spIdx]), spIdx != 0, new Runnable() { public void run() { cycleSpeed(); } }));
        p.addView(sheetRow(Glyph.MOON, "تایمر خواب", sleepMin == 0 ? "خاموش" : (Pl.faNum(sleepMin) + " دقیقه"), sleepMin != 0, new Runnable() { public void run() { cycleSleep(); } }));
        p.addView(sheetRow(Glyph.LOCK, "قفل لمس", locked ? "روشن" : "خاموش", locked, new Runnable() { public void run() { closeSheet(true); setLocked(true); } }));
        p.addView(sheetRow(Glyph.INFO, "پخش با پخش‌کننده‌ی دیگر", "", false, new Runnable() { public void run() { closeSheet(true); openExternal(); } }));
        showSheet(p);
    }

    /**
     * Reopens whichever sheet is recorded in sheetKind. With no sheet open it does nothing.
     */
    private void rebuildSheet() {
        if (sheetKind == 1) openQualitySheet(); else if (sheetKind == 2) openSettingsSheet();
    }

    /**
     * Clears the layer and adds a dim scrim that closes the sheet on tap. The panel goes inside a
     * bottom-aligned ScrollView with a 46 dp top margin, so a tall sheet scrolls instead of
     * covering the top row. The returned panel is where callers add rows.
     */
    private LinearLayout sheetPanel(String title) {
        sheetLayer.removeAllViews();
        android.view.View scrim = new android.view.View(this); scrim.setBackgroundColor(0xA6070A11);
        scrim.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { closeSheet(false); } });
        sheetLayer.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(panelBg());
        panel.setPadding((int)Pl.dp(this,16), (int)Pl.dp(this,10), (int)Pl.dp(this,16), (int)Pl.dp(this,18));
        android.view.View grip = new android.view.View(this); grip.setBackground(roundBox(0x59FFFFFF, 3, 0));
        LinearLayout.LayoutParams lpg = new LinearLayout.LayoutParams((int)Pl.dp(this,42), (int)Pl.dp(this,4));
        lpg.gravity = Gravity.CENTER_HORIZONTAL; lpg.bottomMargin = (int) Pl.dp(this, 12);
        panel.addView(grip, lpg);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = new TextView(this); tv.setText(title); tv.setTextColor(Pl.TXT); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        try { tv.setTypeface(Pl.face(this, true)); } catch (Throwable ig) {}
        Pl.Btn close = new Pl.Btn(this).icon(Glyph.CHEV_L).weight(3).size(34);
        close.setContentDescription("بستن");
        close.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { closeSheet(false); } });
        head.addView(tv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); head.addView(close); panel.addView(head);
        android.view.View rule = new android.view.View(this); rule.setBackgroundColor(0x1AFFFFFF);
        LinearLayout.LayoutParams lph = new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, (int) Pl.dp(this, 0.6f)));
        lph.topMargin = (int) Pl.dp(this, 10); panel.addView(rule, lph);
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(true);
        sv.addView(panel, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams lsv = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM);
        lsv.topMargin = (int) Pl.dp(this, 46);
        sheetLayer.addView(sv, lsv);
        return panel;
    }

    /**
     * Overload for rows without an active state.
     */
    private android.view.View sheetRow(int glyph, String name, String val, Runnable act) {
        return sheetRow(glyph, name, val, false, act);
    }

    /**
     * An active row gets a tinted background and border, a brighter icon and an extra check mark
     * before its value.
     */
    private android.view.View sheetRow(int glyph, String name, String val, boolean on, final Runnable act) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(roundBox(on ? 0x2E6E93F0 : 0x14FFFFFF, 16, on ? 0x776E93F0 : 0x1AFFFFFF));
        row.setPadding((int)Pl.dp(this,12), (int)Pl.dp(this,11), (int)Pl.dp(this,12), (int)Pl.dp(this,11));
        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lpr.topMargin = (int) Pl.dp(this, 8);
        row.setLayoutParams(lpr);
        Glyph.View ic = new Glyph.View(this); ic.icon(glyph).color(on ? 0xFFBBD0FF : 0xFF8FA6D8).box(20);
        TextView tn = new TextView(this); tn.setText(name); tn.setTextColor(Pl.TXT); tn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        try { tn.setTypeface(Pl.face(this, true)); } catch (Throwable ig) {}
        TextView tv = new TextView(this); tv.setText(val); tv.setTextColor(on ? 0xFF9DBBFF : Pl.MUTED); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        try { tv.setTypeface(Pl.face(this, false)); } catch (Throwable ig) {}
        // چون RTL: متن سمت راست، آیکن سمت چپ، عدد/وضعیت سمت راست
        LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lpi.rightMargin = (int) Pl.dp(this, 11);
        row.addView(ic, lpi); row.addView(tn, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (on) { Glyph.View chk = new Glyph.View(this); chk.icon(Glyph.CHECK).color(0xFF9DBBFF).box(15);
            LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lpc.leftMargin = (int) Pl.dp(this, 9);
            row.addView(chk, lpc); }
        row.addView(tv); press(row);
        row.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { act.run(); } });
        return row;
    }

    private android.view.View sheetNote(String msg) {
        TextView note = new TextView(this); note.setText(msg); note.setTextColor(0xFF7F8CA6);
        note.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        note.setLineSpacing(Pl.dp(this, 3), 1f);
        note.setBackground(roundBox(0x0FFFFFFF, 14, 0));
        note.setPadding((int)Pl.dp(this,12), (int)Pl.dp(this,10), (int)Pl.dp(this,12), (int)Pl.dp(this,10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = (int) Pl.dp(this, 8);
        note.setLayoutParams(lp);
        return note;
    }

    /**
     * Adds a press-scale animation only. Returning false lets the view's click listener still
     * receive the touch.
     */
    private void press(final android.view.View v) { v.setOnTouchListener(new android.view.View.OnTouchListener() {
        @Override public boolean onTouch(android.view.View vv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) { vv.animate().cancel(); vv.animate().scaleX(0.975f).scaleY(0.96f).setDuration(80).start(); }
            else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) { vv.animate().cancel(); vv.animate().scaleX(1f).scaleY(1f).setDuration(150).setInterpolator(new android.view.animation.OvershootInterpolator(2f)).start(); }
            return false;
        }
    }); }

    private void showSheet(LinearLayout panel) {
        // اگر شیت از قبل باز است، پنل تازه بدون انیمیشن جایگزین می‌شود
        Pl.skinAll(panel);
        // A sheet counts as already open only if the flag is set and the layer is visible. In that
        // case the new panel appears at once instead of animating in.
        boolean warm = sheetOpen && sheetLayer.getVisibility() == android.view.View.VISIBLE;
        // The auto-hide is cancelled while a sheet is open, so the controls cannot disappear under
        // the user.
        sheetOpen = true; h.removeCallbacks(hideRun);
        sheetLayer.setVisibility(android.view.View.VISIBLE); sheetLayer.animate().cancel();
        if (warm) { sheetLayer.setAlpha(1f); panel.setTranslationY(0); }
        else {
            sheetLayer.setAlpha(0f); sheetLayer.animate().alpha(1f).setDuration(160).start();
            panel.setTranslationY(Pl.dp(this, 40));
            panel.animate().translationY(0).setDuration(230).setInterpolator(new DecelerateInterpolator()).start();
        }
    }
    /**
     * sheetKind is cleared even when no sheet is open. The delayed fade-out hides the layer only
     * if no sheet has been reopened during the 140 ms.
     */
    private void closeSheet(boolean instant) {
        sheetKind = 0;
        if (!sheetOpen) { sheetLayer.setVisibility(android.view.View.GONE); return; }
        sheetOpen = false; sheetLayer.animate().cancel();
        final android.view.View sl = sheetLayer;
        if (instant) { sl.setVisibility(android.view.View.GONE); sl.setAlpha(1f); }
        else { sl.animate().alpha(0f).setDuration(140)
                .withEndAction(new Runnable() { @Override public void run() { if (!sheetOpen) { sl.setVisibility(android.view.View.GONE); sl.setAlpha(1f); } } }).start(); }
        // Closing a sheet restarts the auto-hide, which was held off while the sheet was open.
        autoHide();
    }

    /**
     * Rebuilds the capsule text from startPos. The "from start" button clears startPos, so a later
     * prepare will not seek back, and it rewinds at once if already prepared. The capsule fades by
     * itself after 12 s.
     */
    private void showResume() {
        resumeCap.removeAllViews();
        Glyph.View ic = new Glyph.View(this); ic.icon(Glyph.TIMER).color(0xFFBBD0FF).box(18);
        TextView tx = new TextView(this); tx.setText("ادامه از " + fmtFa(startPos)); tx.setTextColor(Pl.TXT); tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lpt.leftMargin = (int) Pl.dp(this, 8); lpt.rightMargin = (int) Pl.dp(this, 12);
        TextView firstBtn = new TextView(this); firstBtn.setText("از ابتدا"); firstBtn.setTextColor(0xFFFFFFFF); firstBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        firstBtn.setGravity(Gravity.CENTER);
        firstBtn.setBackground(grad(Pl.PRI_A, Pl.PRI_B));
        firstBtn.setPadding((int)Pl.dp(this,14), (int)Pl.dp(this,7), (int)Pl.dp(this,14), (int)Pl.dp(this,7));
        press(firstBtn);
        firstBtn.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) {
            startPos = 0; try { if (prepared) vv.seekTo(0); } catch (Throwable ig) {} hideResume(); osd(Glyph.PLAY, "از ابتدا پخش می‌شود", 1100); autoHide();
        }});
        resumeCap.addView(ic); resumeCap.addView(tx, lpt); resumeCap.addView(firstBtn);
        resumeCap.setVisibility(android.view.View.VISIBLE); resumeCap.setAlpha(0f); resumeCap.animate().alpha(1f).setDuration(180).start();
        h.postDelayed(new Runnable() { @Override public void run() { hideResume(); } }, 12000);
    }
    /**
     * Safe to call when the capsule is already hidden, because the fade just runs again.
     */
    private void hideResume() { if (resumeCap == null) return; resumeCap.animate().cancel(); resumeCap.animate().alpha(0f).setDuration(180).withEndAction(new Runnable() { @Override public void run() { resumeCap.setVisibility(android.view.View.GONE); resumeCap.setAlpha(1f); } }).start(); }

    /**
     * Jumps to the next episode when one is set. Otherwise it shows an information message.
     */
    private void nextOrToast() { if (nextJson != null && nextJson.length() > 2) goNext(); else osd(Glyph.INFO, "قسمت بعدی برای این قسمت ثبت نشده", 1500); }

    /**
     * Parses the next-episode JSON and returns with no panel if parsing fails. The panel holds the
     * controls open and starts a one-second countdown.
     */
    private void showNextPanel() {
        org.json.JSONObject o; try { o = new org.json.JSONObject(nextJson); } catch (Throwable e) { return; }
        String name = o.optString("title", "قسمت بعدی");
        nextActive = true; setChrome(true); h.removeCallbacks(hideRun);
        nextPanel.removeAllViews(); nextPanel.setVisibility(android.view.View.VISIBLE);
        TextView t = new TextView(this); t.setText("قسمت بعدی: " + name); t.setTextColor(Pl.TXT);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); t.setMaxLines(2);
        tvNextCd = new TextView(this); tvNextCd.setTextColor(Pl.MUTED);
        tvNextCd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        tvNextCd.setText("پخش خودکار تا " + Pl.faNum(countdown) + " ثانیه دیگر…");
        tvNextCd.setPadding(0, (int)Pl.dp(this,4), 0, (int)Pl.dp(this,12));
        LinearLayout btns = new LinearLayout(this); btns.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout playNow = pill("پخش قسمت بعدی", true); press(playNow);
        playNow.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { goNext(); } });
        LinearLayout cancel = pill("لغو", false); press(cancel);
        // Cancel removes the pending countdown, hides the panel and lets the auto-hide resume.
        cancel.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { if (cdRun != null) h.removeCallbacks(cdRun); nextPanel.setVisibility(android.view.View.GONE); nextActive = false; autoHide(); } });
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(0, (int)Pl.dp(this,44), 1);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(0, (int)Pl.dp(this,44), 0.55f); lp2.leftMargin = (int) Pl.dp(this, 9);
        btns.addView(playNow, lp1); btns.addView(cancel, lp2);
        nextPanel.addView(t); nextPanel.addView(tvNextCd); nextPanel.addView(btns);
        // countdown is reset before the first tick, so every showing gets the full 10 s. After the
        // tenth decrement it reaches 0 and goNext runs.
        countdown = 10;
        cdRun = new Runnable() { @Override public void run() {
            countdown--; if (tvNextCd != null) tvNextCd.setText("پخش خودکار تا " + Pl.faNum(Math.max(0, countdown)) + " ثانیه دیگر…");
            if (countdown <= 0) { goNext(); return; } h.postDelayed(this, 1000); }};
        h.postDelayed(cdRun, 1000);
    }

    private LinearLayout pill(String txt, boolean primary) {
        LinearLayout b = new LinearLayout(this); b.setGravity(Gravity.CENTER);
        b.setBackground(primary ? grad(Pl.PRI_A, Pl.PRI_B) : roundBox(0x2EFFFFFF, 14, Pl.LINE));
        TextView tv = new TextView(this); tv.setText(txt); tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f); b.addView(tv);
        return b;
    }

    /**
     * Writes the record with the "next" action, then finishes. onDestroy's silent save later
     * merges into that record and keeps the action and nextEpIndex keys.
     */
    private void goNext() { saveState("next"); finish(); }

    /**
     * Shown at most once per activity. Further errors are ignored. The overlay is added on top of
     * everything and the controls are hidden, leaving only the external-player and back buttons.
     */
    private void showError(String msg) {
        if (errShown) return; errShown = true; ring.setVisibility(android.view.View.GONE);
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(0xFA070A11); box.setPadding((int)Pl.dp(this,24), (int)Pl.dp(this,24), (int)Pl.dp(this,24), (int)Pl.dp(this,24));
        Glyph.View warn = new Glyph.View(this); warn.icon(Glyph.WARN).color(0xFFFFC24B).box(44);
        TextView tv = new TextView(this); tv.setText(msg + "\n\nفایل‌های نمونه‌فیلم با فرمت MKV هستند. اگر پخش‌کننده‌ی داخلی گوشی از پس آن برنیامد، با MX Player یا VLC پخش کنید یا ابتدا دانلود کنید.");
        tv.setTextColor(Pl.TXT); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, (int)Pl.dp(this,14), 0, (int)Pl.dp(this,18));
        LinearLayout player = pill("پخش با پخش‌کننده‌ی دیگر", true);
        player.setLayoutParams(new LinearLayout.LayoutParams((int)Pl.dp(this,250), (int)Pl.dp(this,48)));
        press(player);
        player.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { openExternal(); } });
        LinearLayout back = pill("بازگشت", false);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams((int)Pl.dp(this,150), (int)Pl.dp(this,44)); lpb.topMargin = (int) Pl.dp(this, 10);
        back.setLayoutParams(lpb); press(back);
        back.setOnClickListener(new android.view.View.OnClickListener() { @Override public void onClick(android.view.View v) { finish(); } });
        box.addView(warn); box.addView(tv); box.addView(player); box.addView(back);
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); chrome.setVisibility(android.view.View.GONE);
    }

    // ═══════════════════════════ صدا، روشنایی، اندازهٔ تصویر ═══════════════════════════

    private AudioManager audio() { try { return (AudioManager) getSystemService(AUDIO_SERVICE); } catch (Throwable e) { return null; } }

    /**
     * A window brightness of 0 or below means no override is set. The method then uses the last
     * value this activity set, or else the system setting scaled from 0–255. For example, 128
     * gives about 0.502. Results below 0.02 are raised to 0.02.
     */
    private float curBright() { try {
            float a = getWindow().getAttributes().screenBrightness;
            if (a <= 0) { if (brightCur > 0) return brightCur; try { a = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255f; } catch (Throwable ig) { a = 0.5f; } }
            return a < 0.02f ? 0.02f : a;
        } catch (Throwable e) { return 0.5f; } }

    /**
     * Overrides brightness for this window only, and remembers the value for curBright.
     */
    private void setBright(float v) { try { brightCur = v; WindowManager.LayoutParams lp = getWindow().getAttributes(); lp.screenBrightness = v; getWindow().setAttributes(lp); } catch (Throwable ig) {} }

    /**
     * Flag 0 changes the music stream volume without showing the system volume panel.
     */
    private void setVol(int v) { try { AudioManager am = audio(); if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0); volCur = v; } catch (Throwable ig) {} }

    /**
     * Applies the fit or fill mode through the player's scaling mode. This is called after each
     * prepare because the player can change.
     */
    private void applyScaleMode() { try { MediaPlayer mp = getMp(); if (mp != null) mp.setVideoScalingMode(fitMode == 1 ? MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING : MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT); } catch (Throwable ig) {} }

    /**
     * Sets the view size in pixels. In fit mode one side of the screen is shrunk to keep the
     * video's ratio. For example, a 2400x1080 screen with 16:9 video gives 1920x1080. In fill mode
     * the view takes the full screen. A non-positive size falls back to 16:9.
     */
    private void fitVideo(int vw, int vh) {
        if (vw <= 0 || vh <= 0) { vw = 16; vh = 9; }
        try { vidW = vw; vidH = vh;
            float r = (float) vw / (float) vh;
            int sw = getResources().getDisplayMetrics().widthPixels, sh = getResources().getDisplayMetrics().heightPixels;
            if (fitMode != 1) {
                if ((float) sw / (float) sh > r) sw = Math.round(sh * r); else sh = Math.round(sw / r);
            }
            vv.setLayoutParams(new FrameLayout.LayoutParams(sw, sh, Gravity.CENTER));
        } catch (Throwable ig) {}
    }

    /**
     * Vibrates only on devices that have a vibrator. Any failure is ignored.
     */
    private void buzz(int ms) { try { Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE); if (v != null && v.hasVibrator()) v.vibrate(ms); } catch (Throwable ig) {} }

    // ═══════════════════════════ چرخهٔ عمر ═══════════════════════════
    @Override protected void onResume() { super.onResume(); applyInsets(); hideSysUi(); }

    /**
     * Regaining focus re-applies immersive mode and insets, which the system can reset when
     * dialogs or the shade appear.
     */
    @Override public void onWindowFocusChanged(boolean hf) { super.onWindowFocusChanged(hf); if (hf) { applyInsets(); hideSysUi(); } }

    /**
     * Outside picture-in-picture, a prepared video is paused and its position saved. In
     * picture-in-picture it keeps playing. Transient overlays are cleared either way.
     */
    @Override protected void onPause() { super.onPause();
        boolean inPip = false;
        try { inPip = Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode(); } catch (Throwable ig) {}
        if (!inPip) { try { if (prepared) { vv.pause(); setPlayIcon(false); saveStateSilent(); } } catch (Throwable ig) {} }
        hideOsdNow(); hideLevelNow(); }

    /**
     * Saves before clearing the handler, so the record holds the last position. Then all pending
     * tasks are removed and the static reference is released.
     */
    @Override protected void onDestroy() { super.onDestroy(); saveStateSilent(); h.removeCallbacksAndMessages(null); MainActivity.playerRef = null; }

    /**
     * Back first closes an open sheet, then releases the lock, and only then saves and leaves.
     */
    @Override public void onBackPressed() {
        if (sheetOpen) { closeSheet(false); return; }
        if (locked) { setLocked(false); return; }
        saveStateSilent(); finish();
    }

    /**
     * Writes a fresh record that replaces the previous one. Before the video is prepared it uses
     * startPos and a duration of 0. Setting finished afterwards blocks any second call and stops
     * the progress tick. With the "next" action it adds nextEpIndex from "ei", and -1 when that
     * field is absent.
     */
    private void saveState(String action) {
        if (finished) return;
        try {
            JSONObject p = new JSONObject();
            p.put("url", url == null ? "" : url);
            p.put("pos", prepared ? vv.getCurrentPosition() : startPos);
            p.put("dur", prepared ? vv.getDuration() : 0);
            p.put("key", key == null ? "" : key); p.put("title", title == null ? "" : title);
            p.put("sub", sub == null ? "" : sub); p.put("q", curQ == null ? "" : curQ);
            p.put("movieId", movieId); p.put("seasonId", seasonId); p.put("epIndex", epIndex);
            if ("next".equals(action) && nextJson != null && nextJson.length() > 2) {
                JSONObject no = new JSONObject(nextJson); p.put("action", "next"); p.put("nextEpIndex", no.optInt("ei", -1));
            }
            sp.edit().putString("last_play", p.toString()).apply();
            finished = true;
        } catch (Throwable e) {}
    }

    /**
     * Unlike saveState, this merges into the stored record, so keys it does not write (such as
     * action) survive. Position and duration are updated only when prepared. Otherwise the stored
     * ones are kept.
     */
    private void saveStateSilent() {
        try {
            JSONObject p = new JSONObject(sp.getString("last_play", "{}"));
            if (prepared && vv != null) { p.put("pos", vv.getCurrentPosition()); p.put("dur", vv.getDuration()); }
            p.put("url", url == null ? "" : url); p.put("key", key == null ? "" : key);
            p.put("title", title == null ? "" : title); p.put("sub", sub == null ? "" : sub);
            p.put("q", curQ == null ? "" : curQ); p.put("movieId", movieId);
            p.put("seasonId", seasonId); p.put("epIndex", epIndex);
            sp.edit().putString("last_play", p.toString()).apply();
        } catch (Throwable e) {}
    }

    // ═══════════════════════════ لمس ═══════════════════════════
    // لایه‌ی نامرئی کل صفحه: تک‌ضربه نوار را باز و بسته می‌کند، دوضربه عقب/جلو/پخش،
    // کشیدن افقی جابه‌جایی، کشیدن عمودی روشنایی (چپ) یا صدا (راست)، نگه‌داشتن پخش ۲x.
    private class GesturePad extends android.view.View {
        /**
         * mode is 0 until a gesture is classified, then 1 for seek, 2 for brightness and 3 for
         * volume. longFired marks that a long press switched to temporary 2x speed.
         */
        private int mode = 0; private boolean longFired = false;
        private float x0, y0; private long lastTap = 0; private float lastTapX = 0;
        private int basePos = 0, seekTarget = 0, baseVol = 0; private float baseBright = 0.5f;
        /**
         * Fires 600 ms after touch-down only if the finger has not yet started a drag and the
         * screen is not locked.
         */
        private final Runnable longR = new Runnable() { @Override public void run() {
            if (mode == 0 && !locked) { longFired = true; setTempSpeed(2.0f);
                osd(Glyph.SPEED, "پخش سریع ۲x — رها کنی برمی‌گردد", 1500); buzz(12); }
        }};
        /**
         * Runs 240 ms after a single tap unless a second tap cancels it first. While locked it
         * only shows a hint instead of toggling the controls.
         */
        private final Runnable tapR = new Runnable() { @Override public void run() {
            if (locked) { osd(Glyph.LOCK, "لمس قفل است — دکمه‌ی قفل را بزن", 1500); btnLockFab.animate().cancel(); btnLockFab.setAlpha(1f); } else toggleChrome();
        }};
        GesturePad(Context c) { super(c); }
        /**
         * Width and height are at least 1 so that the ratios below never divide by zero.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            final int W = Math.max(1, getWidth()), H = Math.max(1, getHeight());
            switch (e.getActionMasked()) {
            // Captures the position, volume and brightness at touch-down. Drags change values
            // relative to these, not cumulatively per move.
            case MotionEvent.ACTION_DOWN: x0 = e.getX(); y0 = e.getY(); mode = 0; longFired = false;
                basePos = prepared ? vv.getCurrentPosition() : 0; seekTarget = basePos;
                { AudioManager am = audio(); baseVol = am != null ? am.getStreamVolume(AudioManager.STREAM_MUSIC) : 0; }
                baseBright = curBright();
                h.removeCallbacks(longR); if (!locked) h.postDelayed(longR, 600);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = e.getX() - x0, dy = e.getY() - y0;
                if (mode == 0 && !locked && (Math.abs(dx) > Pl.dp(PlayerActivity.this, 16) || Math.abs(dy) > Pl.dp(PlayerActivity.this, 16))) {
                    h.removeCallbacks(longR);
                    // Mode is decided once per gesture, after 16 dp of travel, and never while
                    // locked, so a locked drag neither seeks nor changes a level. Mode 1 is a
                    // horizontal seek, and ties go to the seek. Mode 2 is brightness when the
                    // touch began in the left half, and mode 3 is volume when it began in the
                    // right half.
                    mode = Math.abs(dx) >= Math.abs(dy) ? 1 : (x0 < W / 2f ? 2 : 3);
                    if (mode == 1) { dragging = true; h.removeCallbacks(hideRun); }
                }
                if (mode == 1 && durMs > 0) {
                    // A drag across the full pad width moves the target by 90 s, clamped to the
                    // range 0 to duration. For example, W 2000 and dx 500 gives +22500 ms. The
                    // bar's buffer mark is kept at least at the target.
                    seekTarget = Math.max(0, Math.min(durMs, basePos + (int)(dx / W * 90000)));
                    float p = (float) seekTarget / durMs;
                    timeline.set(p, Math.max(p, bufPct / 100f));
                    tvCur.setText(fmtFa(seekTarget));
                    int diff = Math.abs(seekTarget - basePos) / 1000;
                    tvRem.setText((seekTarget > basePos ? "+" : "−") + Pl.faNum(diff) + "ث");
                } else if (mode == 2) {
                    // Dragging 85% of the height covers the full range, and dragging up brightens.
                    // For example, base 0.5 and dy -0.425·H gives 1.0, which is clamped to the
                    // range 0.02 to 1.
                    float v = baseBright - dy / (H * 0.85f);
                    if (v < 0.02f) v = 0.02f; if (v > 1f) v = 1f;
                    setBright(v); showLevel(Glyph.SUN, v);
                    osdTextSet("روشنایی " + Pl.faNum(Math.round(v * 100)) + "٪");
                } else if (mode == 3) {
                    AudioManager am = audio();
                    int max = am != null ? am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 15;
                    // Uses the same 85%-height scale over the stream's step count, with 15 assumed
                    // when the audio service is unavailable. For example, H 1000, dy -170 and max
                    // 15 raises the volume by 3 steps.
                    int v = baseVol - Math.round(dy / (H * 0.85f) * max);
                    if (v < 0) v = 0; if (v > max) v = max;
                    setVol(v); showLevel(Glyph.VOL, max == 0 ? 0 : (float) v / max);
                    osdTextSet("صدا " + Pl.faNum(Math.round(max == 0 ? 0 : (float) v * 100 / max)) + "٪");
                }
                return true;
            }
            // Release is handled in priority order: end a long press, commit a seek, end a level
            // drag, and otherwise treat it as a tap.
            case MotionEvent.ACTION_UP:
                h.removeCallbacks(longR);
                if (longFired) { setTempSpeed(-1); autoHide(); return true; }
                if (mode == 1) { dragging = false; if (prepared) vv.seekTo(seekTarget); osd(Glyph.TIMER, fmtFa(seekTarget), 900); updateTimeUi(); autoHide(); return true; }
                if (mode == 2 || mode == 3) { hideLevelSoon(); hideOsd(); return true; }
                { long now = System.currentTimeMillis();
                  // Two taps within 300 ms and 96 dp of each other form a double tap. The left 35%
                  // of the screen seeks back 10 s, the right 35% seeks forward 10 s and the middle
                  // toggles play. A single tap only records its time and defers tapR.
                  if (now - lastTap < 300 && Math.abs(e.getX() - lastTapX) < Pl.dp(PlayerActivity.this, 96)) {
                      lastTap = 0; h.removeCallbacks(tapR);
                      if (locked) { osd(Glyph.LOCK, "لمس قفل است", 900); return true; }
                      if (e.getX() < W * 0.35f) { seekBy(-10000); ripple(false); }
                      else if (e.getX() > W * 0.65f) { seekBy(10000); ripple(true); }
                      else { togglePlay(true); buzz(10); } }
                  else { lastTap = now; lastTapX = e.getX(); h.removeCallbacks(tapR); h.postDelayed(tapR, 240); } }
                return true;
            // A cancelled gesture restores the chosen speed and clears the drag flag without
            // committing a pending seek.
            case MotionEvent.ACTION_CANCEL:
                h.removeCallbacks(longR);
                if (longFired) setTempSpeed(-1);
                dragging = false; hideLevelSoon(); return true;
            }
            return super.onTouchEvent(e);
        }
    }

    // ═══════════════════════════ زمان ═══════════════════════════
    public static String fmt(long ms) {
        // Shows hours only when the time is at least one hour. For example, 3725000 ms gives
        // "1:02:05" and 65000 ms gives "1:05". Minutes are zero-padded only when hours are shown.
        long s = ms / 1000, h0 = s / 3600, m = (s % 3600) / 60, sec = s % 60;
        StringBuilder sb = new StringBuilder();
        if (h0 > 0) { sb.append(h0).append(':').append(pad(m)); } else sb.append(m);
        sb.append(':').append(pad(sec));
        return sb.toString();
    }
    /**
     * The same time format, passed through Pl.faTime for display.
     */
    public static String fmtFa(long ms) { return Pl.faTime(fmt(ms)); }
    /**
     * Left-pads single digits with a zero, so 5 becomes "05".
     */
    private static String pad(long n) { return (n < 10 ? "0" : "") + n; }
}
