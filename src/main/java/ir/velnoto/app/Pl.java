/*
 * Supplies the shared visual toolkit for a dark, translucent UI: ARGB color constants, dp-to-pixel
 * conversion, a cached Vazirmatn typeface with a system sans fallback, and Persian-digit
 * formatting. skin and skinAll walk a view tree and swap each TextView's font through face, which
 * caches one regular and one bold Typeface in static fields shared by every caller. The nested
 * View subclasses draw themselves entirely on a Canvas with no drawables, sizing themselves in dp
 * through dp. Level and Btn delegate their icons to Glyph.draw after translating the canvas so the
 * icon's top-left sits at the origin.
 */
package ir.velnoto.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

/**
 * Shared UI helpers: theme colors, fonts, Persian digits and custom Canvas-drawn components.
 * Text is rendered with Vazirmatn when the font assets are available.
 */
public class Pl {

    // ---------- colors ----------
    public static final int GLASS = 0x38FFFFFF;
    /**
     * Colors are ARGB ints with alpha in the top byte, so LINE (0x33) is white at about 20%
     * opacity and PANEL (0xF2) is nearly opaque.
     */
    public static final int LINE = 0x33FFFFFF;
    public static final int MUTED = 0xFF9AA6BD;
    public static final int PANEL = 0xF2101522;
    public static final int PRI_A = 0xFF4E79FF;
    public static final int PRI_B = 0xFF24409A;
    public static final int TXT = 0xFFF4F7FF;

    // ---------- typography ----------
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    /**
     * Scales by the display density, for example 44 dp at density 2.625 gives 115.5 px, which
     * callers truncate to 115 when casting to int.
     */
    public static float dp(Context c, float dp) {
        return dp * c.getResources().getDisplayMetrics().density;
    }

    /**
     * Each weight is loaded once and then served from its static field; the first call for a
     * weight reads the asset and later calls skip the Context entirely.
     */
    public static Typeface face(Context c, boolean bold) {
        if (bold && boldTypeface != null) return boldTypeface;
        if (!bold && regularTypeface != null) return regularTypeface;
        Typeface tf = null;
        try {
            // createFromAsset throws when the font file is missing, so the catch turns any failure
            // into a null that triggers the fallback below.
            tf = Typeface.createFromAsset(c.getAssets(), bold ? "fonts/Vazirmatn-Bold.ttf" : "fonts/Vazirmatn-Regular.ttf");
        } catch (Throwable ignored) {}
        // Falls back to the platform sans-serif families so callers always get a non-null
        // Typeface.
        if (tf == null) tf = bold ? Typeface.create("sans-serif-medium", Typeface.BOLD)
                : Typeface.create("sans-serif", Typeface.NORMAL);
        // The fallback is cached too, so a missing asset is tried only once per weight for the
        // life of the process.
        if (bold) boldTypeface = tf; else regularTypeface = tf;
        return tf;
    }

    /**
     * Keeps the view's current boldness and only swaps the family; a view with no typeface set
     * counts as regular.
     */
    public static void skin(TextView tv) {
        if (tv == null) return;
        try {
            Typeface old = tv.getTypeface();
            boolean b = old != null && old.isBold();
            tv.setTypeface(face(tv.getContext(), b));
        } catch (Throwable ignored) {}
    }
    /**
     * Recurses depth-first through every descendant, so the whole tree is re-fonted in one call on
     * its root.
     */
    public static void skinAll(View root) {
        if (root == null) return;
        try {
            // TextView subclasses such as Button and EditText match here too, and since a TextView
            // is not a ViewGroup the recursion stops at it.
            if (root instanceof TextView) { skin((TextView) root); return; }
            if (root instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) root;
                for (int i = 0; i < g.getChildCount(); i++) skinAll(g.getChildAt(i));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Indexed by the ASCII digit's offset from '0', so index 0 holds the Extended Arabic-Indic
     * zero through index 9.
     */
    private static final char[] FADIGITS = {'\u06F0','\u06F1','\u06F2','\u06F3','\u06F4','\u06F5','\u06F6','\u06F7','\u06F8','\u06F9'};
    /**
     * Maps each ASCII digit to its Persian form and copies other characters unchanged, for example
     * -205 becomes "-۲۰۵" with the minus sign kept.
     */
    public static String faNum(int n) {
        String s = String.valueOf(n);
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < s.length(); i++) { char ch = s.charAt(i);
            o.append(ch >= '0' && ch <= '9' ? FADIGITS[ch - '0'] : ch); }
        return o.toString();
    }
    /**
     * Same mapping applied to an arbitrary string, so "12:05" becomes "۱۲:۰۵" with the colon
     * untouched; a null argument throws NullPointerException at t.length().
     */
    public static String faTime(String t) {
        StringBuilder o = new StringBuilder();
        for (int i = 0; i < t.length(); i++) { char ch = t.charAt(i);
            o.append(ch >= '0' && ch <= '9' ? FADIGITS[ch - '0'] : ch); }
        return o.toString();
    }

    // ---------- Native themed components ----------
    /** Small spinning ring. */
    public static class Ring extends View {
        /**
         * Ticks are posted to the Handler of the thread that constructed the view, normally the
         * main thread.
         */
        private final Handler h = new Handler();
        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Start angle of the moving arc in degrees, kept in the range 0 to 360 by the modulo in
         * tick.
         */
        private float angle;
        private final Runnable tick = new Runnable() { @Override public void run() {
            // Advances 7 degrees about every 16 ms, roughly 51 frames per turn. The tick reposts
            // itself only while the view is shown: visible, with visible parents, in a window.
            angle = (angle + 7f) % 360f; invalidate(); if (isShown()) h.postDelayed(this, 16);
        }};
        public Ring(Context c) {
            super(c);
            setClickable(false); setFocusable(false);
            stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeCap(Paint.Cap.ROUND); stroke.setColor(PRI_A);
            back.setStyle(Paint.Style.STROKE); back.setColor(0x2EFFFFFF);
        }
        /**
         * Always 52 dp square regardless of the parent's measure specs.
         */
        @Override protected void onMeasure(int wSpec,int hSpec){ int s = (int) dp(getContext(), 52); setMeasuredDimension(s,s); }
        @Override protected void onVisibilityChanged(View changed, int visibility) {
            // Removes pending ticks, then starts the one tick loop again on becoming visible.
            super.onVisibilityChanged(changed, visibility); h.removeCallbacks(tick); if (visibility==VISIBLE) h.post(tick);
        }
        @Override protected void onDraw(Canvas c){
            float a=Math.min(getWidth(),getHeight()), w=dp(getContext(),4);
            stroke.setStrokeWidth(w); back.setStrokeWidth(w);
            // Insets the arc bounds by the stroke width so the 4 dp stroke, centered on the oval's
            // edge, is not clipped at the view's edges.
            RectF r=new RectF(w,w,a-w,a-w);
            c.drawArc(r,0,360,false,back);
            // A faint full circle sits under a 96 degree bright arc that rotates as angle
            // advances.
            c.drawArc(r,angle,96,false,stroke);
        }
    }

    /** Vertical level indicator with a glyph at the top. */
    public static class Level extends View {
        /**
         * v is the fill level as a ratio from 0 (empty) to 1 (full); kind selects the glyph drawn
         * at the top.
         */
        private float v = 0.5f; private int kind = Glyph.SUN;
        public Level(Context c){ super(c); setClickable(false); setFocusable(false); }
        /**
         * Clamps the ratio to 0..1, so set(k, 1.4f) draws a full bar and a negative value draws an
         * empty one.
         */
        public void set(int k,float f){ kind=k; v=Math.max(0,Math.min(1,f)); invalidate(); }
        @Override protected void onMeasure(int wSpec,int hSpec){
            setMeasuredDimension((int) dp(getContext(),54), (int) dp(getContext(),150));
        }
        @Override protected void onDraw(Canvas c){
            float w=getWidth(),h=getHeight();
            Paint base=new Paint(Paint.ANTI_ALIAS_FLAG); base.setColor(0x99080D18);
            RectF rr=new RectF(0,0,w,h); c.drawRoundRect(rr,w/2,w/2,base);
            Paint border=new Paint(Paint.ANTI_ALIAS_FLAG); border.setStyle(Paint.Style.STROKE); border.setStrokeWidth(dp(getContext(),1)); border.setColor(LINE);
            c.drawRoundRect(rr,w/2,w/2,border);
            float icon=dp(getContext(),20); c.save(); c.translate((w-icon)/2,dp(getContext(),12));
            Glyph.draw(c,kind,icon,0xFFFFFFFF); c.restore();
            // The track runs from 44 dp, below the 12 dp icon offset plus the 20 dp icon, down to
            // 16 dp above the bottom edge.
            float top=dp(getContext(),44), bot=h-dp(getContext(),16);
            Paint track=new Paint(Paint.ANTI_ALIAS_FLAG); track.setColor(LINE); track.setStrokeCap(Paint.Cap.ROUND); track.setStrokeWidth(dp(getContext(),6));
            c.drawLine(w/2,top,w/2,bot,track);
            Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG); fill.setColor(PRI_A); fill.setStrokeCap(Paint.Cap.ROUND); fill.setStrokeWidth(dp(getContext(),6));
            // Fills upward from the bottom; at the default 150 dp height, v = 0.25 puts y at 134 -
            // 90 * 0.25 = 111.5 dp.
            float y=bot-(bot-top)*v;
            c.drawLine(w/2,bot,w/2,y,fill);
            c.drawCircle(w/2,y,dp(getContext(),7),fill);
        }
    }

    /** Ten-second forward/back indicator. */
    public static class Ripple extends View {
        /**
         * The background Paint is static and shared by every Ripple, so onDraw resets its style
         * and color each time before using it.
         */
        private static final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG); private boolean forward;
        public Ripple(Context c){ super(c); setClickable(false); setFocusable(false); }
        public void dir(boolean f){ forward=f; invalidate(); }
        @Override protected void onMeasure(int wSpec,int hSpec){
            int sz=(int) dp(getContext(),132); setMeasuredDimension(sz,sz);
        }
        @Override protected void onDraw(Canvas c){
            float a=Math.min(getWidth(),getHeight());
            ring.setStyle(Paint.Style.FILL); ring.setColor(0x66090F1E);
            c.drawCircle(a/2,a/2,a/2,ring);
            Paint mark=new Paint(Paint.ANTI_ALIAS_FLAG); mark.setStyle(Paint.Style.STROKE);
            mark.setStrokeCap(Paint.Cap.ROUND); mark.setStrokeJoin(Paint.Join.ROUND);
            mark.setStrokeWidth(dp(getContext(),3.4f)); mark.setColor(0xFFFFFFFF);
            // Draws three chevrons 7 dp apart, with the first centered and the others stepping
            // back from the pointing direction.
            for(int i=0;i<3;i++){ float off=dp(getContext(),7)*i; Path arrow=new Path();
                // When forward, tip lies 14 dp right of left so the chevron points right and the
                // copies shift leftward; when not forward, every sign flips.
                float direction=forward?-off:off;
                float left=a/2+direction-(forward?1:-1)*dp(getContext(),13);
                float tip=a/2+direction+(forward?1:-1)*dp(getContext(),1);
                arrow.moveTo(left,a/2-dp(getContext(),12)); arrow.lineTo(tip,a/2);
                arrow.lineTo(left,a/2+dp(getContext(),12)); c.drawPath(arrow,mark); }
            Paint text=new Paint(Paint.ANTI_ALIAS_FLAG); text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER); text.setFakeBoldText(true); text.setTextSize(dp(getContext(),12));
            // The label is centered horizontally and its baseline sits 14 dp above the bottom.
            c.drawText(forward?"۱۰ ثانیه جلو":"۱۰ ثانیه عقب",a/2,a-dp(getContext(),14),text);
        }
    }

    /**
     * Draggable timeline with a separate buffered range.
     * Both values are ratios between 0 and 1.
     */
    public static class Timeline extends View {
        /**
         * onStart fires on touch down, onChange on every move with the new ratio, and onEnd on
         * lift or cancel with the last ratio.
         */
        public interface OnSeek { void onStart(); void onChange(float ratio); void onEnd(float ratio); }

        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint bufferPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint thumb = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float progress;
        private float buffered;
        private boolean dragging;
        private OnSeek listener;

        public Timeline(Context c) {
            super(c);
            setClickable(true);
            // The gradient spans a fixed 320 dp from x = 0 and CLAMP holds the end color beyond
            // it, so on wider tracks the right part of the fill is a solid color.
            fillPaint.setShader(new LinearGradient(0, 0, dp(c, 320), 0,
                    PRI_A, 0xFF7CA0FF, Shader.TileMode.CLAMP));
            glow.setColor(0x4D6E93F0);
        }

        public void setOnSeek(OnSeek value) { listener = value; }

        /**
         * Both inputs are clamped to 0..1 and the buffered ratio is raised to at least progress,
         * so set(0.6f, 0.4f) stores buffered as 0.6.
         */
        public void set(float progressRatio, float bufferedRatio) {
            progress = Math.max(0, Math.min(1, progressRatio));
            buffered = Math.max(progress, Math.min(1, bufferedRatio));
            invalidate();
        }

        /**
         * Takes the full width the parent offers but a fixed 34 dp height.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), (int) dp(getContext(), 34));
        }

        /**
         * Maps a ratio to an x inside a 9 dp inset on each side; with width 300 px and density 1,
         * ratio 0.5 gives 9 + 282 * 0.5 = 150.
         */
        private float positionToX(float ratio) {
            float inset = dp(getContext(), 9);
            return inset + (getWidth() - inset * 2) * ratio;
        }

        /**
         * Layers are drawn in order: track, buffered range, progress fill, then the thumb on top.
         */
        @Override protected void onDraw(Canvas canvas) {
            float centerY = getHeight() / 2f;
            // The track thickens from 5 dp to 7 dp while a drag is in progress.
            float height = dragging ? dp(getContext(), 7) : dp(getContext(), 5);
            float left = dp(getContext(), 9), right = getWidth() - dp(getContext(), 9);
            RectF trackRect = new RectF(left, centerY - height / 2f, right, centerY + height / 2f);
            track.setColor(LINE);
            canvas.drawRoundRect(trackRect, height, height, track);

            // Ratios at or below 0.001 skip drawing so a near-zero width does not produce a stray
            // rounded sliver at the left edge.
            if (buffered > 0.001f) {
                RectF bufferRect = new RectF(left, trackRect.top, positionToX(buffered), trackRect.bottom);
                bufferPaint.setColor(0x33B9CBFF);
                canvas.drawRoundRect(bufferRect, height, height, bufferPaint);
            }
            if (progress > 0.001f) {
                RectF fillRect = new RectF(left, trackRect.top, positionToX(progress), trackRect.bottom);
                canvas.drawRoundRect(fillRect, height, height, fillPaint);
            }

            // While dragging, the thumb grows and gains a translucent halo 7 dp wider than its
            // radius; the inner accent dot is 42 percent of the radius.
            float x = positionToX(progress);
            float radius = dragging ? dp(getContext(), 8.5f) : dp(getContext(), 6.5f);
            if (dragging) {
                glow.setAlpha(120);
                canvas.drawCircle(x, centerY, radius + dp(getContext(), 7), glow);
            }
            thumb.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, centerY, radius, thumb);
            thumb.setColor(PRI_A);
            canvas.drawCircle(x, centerY, radius * 0.42f, thumb);
        }

        /**
         * Inverse of positionToX, clamped to 0..1 so touches outside the inset still yield 0 or 1;
         * with width 300 px, x = 150 gives (150 - 9) / 282 = 0.5.
         */
        private float ratio(MotionEvent event) {
            float left = dp(getContext(), 9);
            // The width is floored at 1 px so a view not yet laid out or narrower than 18 dp
            // cannot divide by zero.
            float width = Math.max(1, getWidth() - dp(getContext(), 9) - left);
            return Math.max(0, Math.min(1, (event.getX() - left) / width));
        }

        /**
         * Returning true on down claims the whole gesture so moves and the lift are delivered
         * here.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                // The thumb jumps to the touched position immediately, before onStart is reported.
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    progress = ratio(event);
                    invalidate();
                    if (listener != null) listener.onStart();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    progress = ratio(event);
                    invalidate();
                    if (listener != null) listener.onChange(progress);
                    return true;
                // Cancel is handled like a lift, so the listener always receives onEnd after
                // onStart even when a parent steals the gesture.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    invalidate();
                    if (listener != null) listener.onEnd(progress);
                    // Reports a click for accessibility after each drag ends.
                    performClick();
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Custom-drawn icon button. The icon is drawn by Glyph in the given tint.
     * Default size is 44 dp.
     */
    public static class Btn extends View {
        /**
         * kind selects the Glyph and color is its tint; primary overrides the tint with white when
         * drawing.
         */
        private int kind; private int color = TXT;
        /**
         * weight chooses the look: 3 is a bare icon, 2 a dark fill, and any other value a light
         * glass fill.
         */
        private boolean pressed, round, primary; private int weight = 1;
        private float sizeDp = 44f;
        private boolean on;
        private Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        public Btn(Context c){ super(c); init(); }
        private void init(){ setClickable(true); setFocusable(true); bg.setStyle(Paint.Style.FILL); }
        public Btn icon(int k){ kind=k; invalidate(); return this; }
        public Btn tint(int c){ color=c; invalidate(); return this; }
        public Btn round(boolean r){ round=r; invalidate(); return this; }
        public Btn primary(boolean p){ primary=p; invalidate(); return this; }
        /**
         * Changes the measured size, so it requests a new layout rather than just a redraw.
         */
        public Btn size(float dp){ sizeDp=dp; requestLayout(); return this; }
        public Btn weight(int w){ weight=w; invalidate(); return this; }
        public Btn on(boolean v){ on=v; invalidate(); return this; }
        /**
         * Always square at sizeDp; the 44 dp default at density 2 measures 88 px.
         */
        @Override protected void onMeasure(int wSpec,int hSpec){
            int s = (int) dp(getContext(), sizeDp); setMeasuredDimension(s, s);
        }
        @Override protected void onDraw(Canvas c){
            float w=getWidth(), h=getHeight(), a=Math.min(w,h), p=dp(getContext(),1);
            RectF r=new RectF(p,p,w-p,h-p);
            // Round buttons use half the shorter side as corner radius, giving a circle or pill;
            // others use a fixed 15 dp radius.
            float rad = round ? a/2f : dp(getContext(),15);
            if (weight == 3) {
                // Weight 3 draws only a larger icon, with no background.
            } else if (primary) {
                // The gradient sits on the shader, so the opaque white color only supplies full
                // alpha; the shader is cleared afterwards because bg is reused on the next draw.
                bg.setShader(new LinearGradient(0,0,0,h,PRI_A,PRI_B,Shader.TileMode.CLAMP));
                bg.setColor(0xFFFFFFFF); c.drawRoundRect(r,rad,rad,bg); bg.setShader(null);
                Paint top=new Paint(Paint.ANTI_ALIAS_FLAG);
                // A white-to-transparent gradient over the top 55 percent of the height adds a
                // gloss highlight.
                top.setShader(new LinearGradient(0,r.top,0,r.top+h*0.55f,0x5CFFFFFF,0x00FFFFFF,Shader.TileMode.CLAMP));
                c.drawRoundRect(new RectF(r.left,r.top,r.right,r.top+h*0.55f),rad,rad,top); top.setShader(null);
                Paint st=new Paint(Paint.ANTI_ALIAS_FLAG); st.setStyle(Paint.Style.STROKE); st.setStrokeWidth(dp(getContext(),1)); st.setColor(0x59BBD0FF);
                c.drawRoundRect(r,rad,rad,st);
            } else {
                // Weight 2 uses a darker fill; the "on" state adds an accent border and overlay.
                bg.setShader(new LinearGradient(0,0,0,h,
                        weight == 2 ? 0xC2141D33 : 0x4DFFFFFF,
                        weight == 2 ? 0x99070C16 : 0x14FFFFFF,Shader.TileMode.CLAMP));
                bg.setColor(0xFFFFFFFF); c.drawRoundRect(r,rad,rad,bg); bg.setShader(null);
                Paint st=new Paint(Paint.ANTI_ALIAS_FLAG); st.setStyle(Paint.Style.STROKE); st.setStrokeWidth(dp(getContext(),1)); st.setColor(on?0x8C6E93F0:LINE);
                c.drawRoundRect(r,rad,rad,st);
                if (on) {
                    Paint active=new Paint(Paint.ANTI_ALIAS_FLAG); active.setColor(0x336E93F0);
                    c.drawRoundRect(r,rad,rad,active);
                }
            }
            // The pressed overlay is skipped for weight 3 because there is no background shape to
            // lighten.
            if (pressed && weight != 3) {
                Paint ov=new Paint(Paint.ANTI_ALIAS_FLAG); ov.setColor(0x26FFFFFF);
                c.drawRoundRect(r,rad,rad,ov);
            }
            // Weight 3 draws the icon at 62 percent of the shorter side instead of 50, so an 88 px
            // button gets a 54.56 px icon rather than 44 px.
            float iconSize = a * (weight == 3 ? 0.62f : 0.5f);
            float x=(w-iconSize)/2, y=(h-iconSize)/2;
            c.save(); c.translate(x,y); Glyph.draw(c,kind,iconSize, primary?0xFFFFFFFF:color); c.restore();
        }
        /**
         * The button scales to 0.9 on press and springs back with an overshoot on lift, while a
         * cancel returns it to full size without a click.
         */
        @Override public boolean onTouchEvent(MotionEvent e){
            // A non-clickable button returns false so its touches fall through to the parent.
            if (!isClickable()) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: pressed=true; invalidate(); animate().cancel(); animate().scaleX(0.9f).scaleY(0.9f).setDuration(80).start(); return true;
                // The pressed flag is cleared before performClick, and cancel also clears it, so a
                // click fires only for a lift that follows a down on this view.
                case MotionEvent.ACTION_UP: animate().cancel(); animate().scaleX(1f).scaleY(1f).setDuration(190).setInterpolator(new OvershootInterpolator(2.4f)).start(); if (pressed) { pressed=false; invalidate(); performClick(); } return true;
                case MotionEvent.ACTION_CANCEL: pressed=false; invalidate(); animate().cancel(); animate().scaleX(1f).scaleY(1f).setDuration(140).start(); return true;
                default: return super.onTouchEvent(e);
            }
        }
    }
}
