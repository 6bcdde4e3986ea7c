/*
 * Draws the vector icons for playback controls on a Canvas. All geometry is laid out in a 24-unit
 * square and scaled by size/24. The nested View keeps an icon kind, a color and a box size, and
 * passes them to draw in onDraw. Each draw call builds one stroke Paint and hands it to the
 * matching case or to the corner, txt, circleArrow and padlock helpers, which copy it when they
 * need fill or text. A kind with no matching case draws nothing.
 */
package ir.velnoto.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/** آیکن‌های وکتوری دکمه‌های کنترل پخش. */
public class Glyph {

    /**
     * These kind codes are only compared for equality in draw's switch, so their order and values
     * have no other meaning. MOON and TIMER share one case and draw the same crescent.
     */
    public static final int PLAY = 1, PAUSE = 2, BACK10 = 3, FWD10 = 4,
            CHEV_L = 6, CHEV_R = 5, LOCK = 7, UNLOCK = 8, SPEED = 9, HD = 10,
            FIT = 11, ROTATE = 12, PIP = 13, MOON = 14, NEXT = 15, SUN = 16,
            VOL = 17, WARN = 18, CHECK = 19, GEAR = 20, INFO = 21, TIMER = 22;

    public static class View extends android.view.View {
        /**
         * Defaults are the INFO icon in opaque white (ARGB 0xFFFFFFFF) at a 22 dp square.
         */
        private int kind = INFO, color = 0xFFFFFFFF, boxDp = 22;
        public View(Context c) { super(c); }
        /**
         * Each setter returns this so calls can be chained. icon and color only invalidate,
         * because the measured size stays the same; box calls requestLayout because it changes the
         * size onMeasure reports.
         */
        public View icon(int k) { kind = k; invalidate(); return this; }
        public View color(int c) { color = c; invalidate(); return this; }
        public View box(int dp) { boxDp = dp; requestLayout(); return this; }
        @Override protected void onMeasure(int mw, int mh) {
            // The parent's measure specs are ignored and the view is always square. For example,
            // 22 dp at density 2.0 gives 44 px, and the int cast truncates fractional pixels.
            int px = (int) (boxDp * getResources().getDisplayMetrics().density);
            setMeasuredDimension(px, px);
        }
        @Override protected void onDraw(Canvas cv) {
            // The smaller side is used so the 24-unit square fits. Drawing starts at the view's
            // top-left, so extra space in a non-square layout ends up on the right or bottom.
            float s = Math.min(getWidth(), getHeight());
            Glyph.draw(cv, kind, s, color);
        }
    }

    /** همه معیارها روی طول ضلع ۲۴ است. */
    public static void draw(Canvas cv, int kind, float size, int ink) {
        // For example, size 48 gives k = 2, so unit point (12,12) lands at pixel (24,24) and the
        // 2-unit stroke becomes 4 px.
        float k = size / 24f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(ink); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f * k);
        p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setDither(true);
        switch (kind) {
            case PLAY: {
                Path t = new Path();
                t.moveTo(8.4f*k, 5.4f*k); t.lineTo(18.6f*k, 12f*k); t.lineTo(8.4f*k, 18.6f*k); t.close();
                // The filled triangle uses a copy so p stays a stroke paint.
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL); f.setStrokeWidth(3f*k); f.setStrokeJoin(Paint.Join.ROUND);
                cv.drawPath(t, f);
                break;
            }
            case PAUSE: {
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawRoundRect(new RectF(7.6f*k, 5.2f*k, 10.6f*k, 18.8f*k), 1.4f*k, 1.4f*k, f);
                cv.drawRoundRect(new RectF(13.4f*k, 5.2f*k, 16.4f*k, 18.8f*k), 1.4f*k, 1.4f*k, f);
                break;
            }
            case BACK10: circleArrow(cv, p, k, true); break;
            case FWD10: circleArrow(cv, p, k, false); break;
            case CHEV_R: {
                Path t = new Path(); t.moveTo(9.6f*k, 5.4f*k); t.lineTo(16.2f*k, 12f*k); t.lineTo(9.6f*k, 18.6f*k);
                cv.drawPath(t, p); break;
            }
            case CHEV_L: {
                Path t = new Path(); t.moveTo(14.4f*k, 5.4f*k); t.lineTo(7.8f*k, 12f*k); t.lineTo(14.4f*k, 18.6f*k);
                cv.drawPath(t, p); break;
            }
            case LOCK: padlock(cv, p, k, true); break;
            case UNLOCK: padlock(cv, p, k, false); break;
            case SPEED: {
                RectF oval = new RectF(4.6f*k, 7.4f*k, 19.4f*k, 20.4f*k);
                // drawArc angles are degrees measured clockwise from 3 o'clock. Starting at 190
                // and sweeping 160 ends at 350, which traces the upper part of the oval as a dial.
                cv.drawArc(oval, 190f, 160f, false, p);
                Path nd = new Path();
                nd.moveTo(12f*k, 15.6f*k); nd.lineTo(16.4f*k, 10.6f*k);
                cv.drawPath(nd, p);
                Paint dot = new Paint(p); dot.setStyle(Paint.Style.FILL);
                cv.drawCircle(12f*k, 15.6f*k, 1.5f*k, dot);
                break;
            }
            case HD: {
                RectF box = new RectF(3.4f*k, 6.4f*k, 20.6f*k, 17.6f*k);
                cv.drawRoundRect(box, 4.2f*k, 4.2f*k, p);
                // txt centers the text horizontally, so x = 12 is the middle of the label and y =
                // 15 is its baseline.
                cv.drawText("HD", 12f*k, 15f*k, txt(p, k, 7.4f));
                break;
            }
            case FIT: {
                float x0 = 4.6f*k, y0 = 4.6f*k, x1 = 19.4f*k, y1 = 19.4f*k, l = 7.4f*k;
                // The dx and dy signs point both legs of each bracket toward the inside of the
                // 4.6–19.4 square, each leg 7.4 units long.
                corner(cv, p, x0, y0, l, 1, 1); corner(cv, p, x1, y0, l, -1, 1);
                corner(cv, p, x0, y1, l, 1, -1); corner(cv, p, x1, y1, l, -1, -1);
                break;
            }
            case ROTATE: {
                RectF body = new RectF(7.2f*k, 6.6f*k, 16.8f*k, 19.4f*k);
                cv.drawRoundRect(body, 2.6f*k, 2.6f*k, p);
                // The arc runs from 128 to 318 degrees around the phone body.
                cv.drawArc(new RectF(4.4f*k, 8.2f*k, 19.6f*k, 17.6f*k), 128f, 190f, false, p);
                Path head = new Path();
                head.moveTo(6.2f*k, 6.4f*k); head.lineTo(7.6f*k, 10.1f*k); head.lineTo(3.7f*k, 9.4f*k); head.close();
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawPath(head, f);
                break;
            }
            case PIP: {
                cv.drawRoundRect(new RectF(3.6f*k, 6f*k, 20.4f*k, 18f*k), 2.8f*k, 2.8f*k, p);
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawRoundRect(new RectF(12.6f*k, 11.4f*k, 18.6f*k, 16.6f*k), 1.6f*k, 1.6f*k, f);
                break;
            }
            case MOON: case TIMER: {
                Path m = new Path();
                // With EVEN_ODD, points inside both circles are crossed twice and stay unfilled,
                // which cuts a bite out of the first circle and leaves a crescent. Under this fill
                // type the circle directions do not change the result.
                m.addCircle(12.6f*k, 12f*k, 7.1f*k, Path.Direction.CW);
                m.addCircle(16.6f*k, 8.6f*k, 6.4f*k, Path.Direction.CCW);
                m.setFillType(Path.FillType.EVEN_ODD);
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawPath(m, f);
                break;
            }
            case NEXT: {
                Path t = new Path();
                t.moveTo(6.6f*k, 5.6f*k); t.lineTo(15.4f*k, 12f*k); t.lineTo(6.6f*k, 18.4f*k);
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL); f.setStrokeWidth(3f*k); f.setStrokeJoin(Paint.Join.ROUND);
                cv.drawPath(t, f);
                // The bar is a single stroked segment; close only adds the return segment along
                // the same line.
                Path bar = new Path(); bar.moveTo(18.2f*k, 5.6f*k); bar.lineTo(18.2f*k, 18.4f*k); bar.close();
                cv.drawPath(bar, p);
                break;
            }
            case SUN: {
                cv.drawCircle(12f*k, 12f*k, 4.6f*k, p);
                for (int i = 0; i < 8; i++) {
                    // Eight rays sit 45° apart, from radius 7.1 to 9.4 around (12,12), and are
                    // computed in units before scaling. For example, i = 2 gives π/2, so the ray
                    // runs from (12,19.1) to (12,21.4), below the center because y grows downward.
                    double ang = i * Math.PI / 4.0;
                    float cx1 = (float) (Math.cos(ang) * 7.1 + 12.0), cy1 = (float) (Math.sin(ang) * 7.1 + 12.0);
                    float cx2 = (float) (Math.cos(ang) * 9.4 + 12.0), cy2 = (float) (Math.sin(ang) * 9.4 + 12.0);
                    cv.drawLine(cx1 * k, cy1 * k, cx2 * k, cy2 * k, p);
                }
                break;
            }
            case VOL: {
                Path sp = new Path();
                sp.moveTo(5f*k, 9.4f*k); sp.lineTo(8.4f*k, 9.4f*k); sp.lineTo(12f*k, 6.2f*k);
                sp.lineTo(12f*k, 17.8f*k); sp.lineTo(8.4f*k, 14.6f*k); sp.lineTo(5f*k, 14.6f*k); sp.close();
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawPath(sp, f);
                // Both sound waves are symmetric about 3 o'clock: the inner one spans -60 to 60
                // degrees and the outer one -52 to 52.
                cv.drawArc(new RectF(10.4f*k, 8.6f*k, 16.4f*k, 15.4f*k), -60f, 120f, false, p);
                cv.drawArc(new RectF(10.4f*k, 5.6f*k, 20.4f*k, 18.4f*k), -52f, 104f, false, p);
                break;
            }
            case WARN: {
                Path tri = new Path();
                tri.moveTo(12f*k, 4.2f*k); tri.lineTo(21f*k, 19.4f*k); tri.lineTo(3f*k, 19.4f*k); tri.close();
                cv.drawPath(tri, p);
                cv.drawLine(12f*k, 9.8f*k, 12f*k, 14.2f*k, p);
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawCircle(12f*k, 16.6f*k, 1.05f*k, f);
                break;
            }
            case CHECK: {
                Path c = new Path();
                c.moveTo(5.4f*k, 12.6f*k); c.lineTo(10f*k, 17.2f*k); c.lineTo(18.8f*k, 7.2f*k);
                cv.drawPath(c, p);
                break;
            }
            case GEAR: {
                cv.drawCircle(12f*k, 12f*k, 2.6f*k, p);
                cv.drawCircle(12f*k, 12f*k, 6.6f*k, p);
                // The teeth are short radial strokes from 7.6 to 9.6, just outside the ring of
                // radius 6.6.
                for (int i = 0; i < 8; i++) {
                    double ang = i * Math.PI / 4.0;
                    float x1 = (float) (Math.cos(ang) * 7.6 + 12.0), y1 = (float) (Math.sin(ang) * 7.6 + 12.0);
                    float x2 = (float) (Math.cos(ang) * 9.6 + 12.0), y2 = (float) (Math.sin(ang) * 9.6 + 12.0);
                    cv.drawLine(x1 * k, y1 * k, x2 * k, y2 * k, p);
                }
                break;
            }
            case INFO: {
                cv.drawCircle(12f*k, 12f*k, 9f*k, p);
                cv.drawLine(12f*k, 11.2f*k, 12f*k, 16.8f*k, p);
                Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
                cv.drawCircle(12f*k, 7.9f*k, 1.05f*k, f);
                break;
            }
        }
    }

    /**
     * Two strokes start at (x,y): one horizontal of length l in the dx direction and one vertical
     * in the dy direction, where dx and dy are ±1.
     */
    private static void corner(Canvas cv, Paint p, float x, float y, float l, int dx, int dy) {
        cv.drawLine(x, y, x + dx * l, y, p);
        cv.drawLine(x, y, x, y + dy * l, p);
    }

    /**
     * Text size is given in units and multiplied by k, so the label scales with the icon; fill
     * style is needed for solid glyphs.
     */
    private static Paint txt(Paint base, float k, float size) {
        Paint t = new Paint(base); t.setStyle(Paint.Style.FILL);
        t.setTextAlign(Paint.Align.CENTER); t.setFakeBoldText(true);
        t.setTextSize(size * k);
        return t;
    }

    private static void circleArrow(Canvas cv, Paint p, float k, boolean back) {
        RectF ring = new RectF(3.6f*k, 3.6f*k, 20.4f*k, 20.4f*k);
        // Both arcs sweep 265 degrees. The back arc runs from 125 to 390 (30) degrees and the
        // forward arc from -30 to 235.
        if (back) cv.drawArc(ring, 125f, 265f, false, p);
        else cv.drawArc(ring, -30f, 265f, false, p);
        Path head = new Path();
        // The two arrowheads mirror each other about x = 12, for example 4.1 ↔ 19.9 and 8.3 ↔
        // 15.7.
        if (back) {
            // پیکان در ۹ ساعت
            head.moveTo(4.1f*k, 9.4f*k); head.lineTo(8.3f*k, 8.2f*k); head.lineTo(5.9f*k, 12.1f*k);
        } else {
            // پیکان در ۳ ساعت
            head.moveTo(19.9f*k, 9.4f*k); head.lineTo(15.7f*k, 8.2f*k); head.lineTo(18.1f*k, 12.1f*k);
        }
        head.close();
        Paint f = new Paint(p); f.setStyle(Paint.Style.FILL);
        cv.drawPath(head, f);
        Paint t = new Paint(p); t.setStyle(Paint.Style.FILL);
        t.setTextAlign(Paint.Align.CENTER); t.setFakeBoldText(true); t.setTextSize(8.4f*k);
        // The label is centered at x = 12 with its baseline at 14.9, inside the ring.
        cv.drawText("۱۰", 12f*k, 14.9f*k, t);
    }

    private static void padlock(Canvas cv, Paint p, float k, boolean locked) {
        // The body occupies the lower part of the square, and the shackle oval overlaps its top
        // edge at y 10.6–12.2.
        RectF body = new RectF(5.4f*k, 10.6f*k, 18.6f*k, 20f*k);
        cv.drawRoundRect(body, 3.2f*k, 3.2f*k, p);
        RectF bow = new RectF(8.4f*k, 4.2f*k, 15.6f*k, 12.2f*k);
        // Locked draws the full top half of the shackle (180 to 360) so both ends meet the body.
        // Unlocked stops at 300, leaving the right side open.
        if (locked) cv.drawArc(bow, 180f, 180f, false, p);
        else cv.drawArc(bow, 180f, 120f, false, p);
    }
}
