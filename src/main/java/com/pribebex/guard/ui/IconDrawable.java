/*
 * Draws named stroked line icons directly on a Canvas, with no image resources. Every shape is
 * written in a 24×24 design grid that draw() scales to the smaller side of the bounds and centers.
 * A switch on the stored name picks the strokes, and an unrecognised name draws a plain circle.
 * One shared stroke paint is set up in the constructor and used for all outlines. The small filled
 * dots use a separate fill paint built by solid() on each call, carrying only the icon color.
 */
package com.pribebex.guard.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Programmatic stroked-vector icons (no drawable resources). */
public final class IconDrawable extends Drawable {
    /**
     * The shared outline paint is stroke-only with round caps and joins, so line ends and corners
     * look rounded at any scale.
     */
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String name;
    private final int color;

    public IconDrawable(Context c, String name, int color) {
        // A null name is replaced with "shield", which also keeps the later switch on the name
        // from receiving null.
        this.name = name == null ? "shield" : name;
        this.color = color;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
    }

    @Override public void draw(Canvas canvas) {
        Rect b = getBounds();
        // s is pixels per grid unit taken from the smaller side. For example, 48×60 bounds give s
        // = 2, so the grid is 48×48 and the vertical offset below is (60 - 48) / 2 = 6.
        float s = Math.min(b.width(), b.height()) / 24f;
        // The save and restore pair keep the translate and scale from leaking into the caller's
        // canvas after drawing.
        canvas.save();
        // The translate runs before the scale, so the centering offset is in pixels while all
        // later coordinates are in grid units.
        canvas.translate(b.left + (b.width() - 24 * s) / 2f, b.top + (b.height() - 24 * s) / 2f);
        canvas.scale(s, s);
        // Stroke width is in grid units and is scaled with the canvas; at s = 2 it is 3.8 px.
        p.setStrokeWidth(1.9f);
        // One Path is shared by the cases. The shield resets it between its outline and its tick
        // so the tick is not drawn again on top of the outline.
        Path path = new Path();
        switch (name) {
            case "shield":
                path.moveTo(12, 2.6f); path.lineTo(20, 5.6f); path.lineTo(20, 11.4f);
                path.cubicTo(20, 16.4f, 16.6f, 20.1f, 12, 21.5f);
                path.cubicTo(7.4f, 20.1f, 4, 16.4f, 4, 11.4f); path.lineTo(4, 5.6f); path.close();
                canvas.drawPath(path, p);
                path.reset(); path.moveTo(8.6f, 11.8f); path.lineTo(11.1f, 14.3f); path.lineTo(15.6f, 9.3f);
                canvas.drawPath(path, p);
                break;
            case "scan":
                canvas.drawRoundRect(new RectF(3, 3, 21, 21), 3, 3, p);
                canvas.drawLine(7, 9, 17, 9, p);
                canvas.drawLine(7, 12.5f, 17, 12.5f, p);
                canvas.drawLine(7, 16, 13, 16, p);
                break;
            case "virus":
                canvas.drawCircle(12, 12, 5.4f, p);
                // Eight spokes at 45° steps run from radius 6.8 to 9.2, starting just outside the
                // 5.4 body circle. At i = 2, a = π/2, giving the vertical segment from (12, 18.8)
                // to (12, 21.2).
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    canvas.drawLine((float) (12 + Math.cos(a) * 6.8), (float) (12 + Math.sin(a) * 6.8),
                            (float) (12 + Math.cos(a) * 9.2), (float) (12 + Math.sin(a) * 9.2), p);
                }
                // The dots use the filled paint because a 0.5 radius stroked circle would be
                // hidden under the 1.9 stroke.
                canvas.drawCircle(10.2f, 10.4f, 0.5f, solid());
                canvas.drawCircle(13.8f, 13.6f, 0.5f, solid());
                break;
            case "rescue":
                canvas.drawCircle(12, 12, 8.4f, p);
                canvas.drawPath(cross(), p);
                break;
            case "settings":
                canvas.drawCircle(12, 12, 3.1f, p);
                canvas.drawCircle(12, 12, 8.1f, p);
                break;
            case "apps":
                canvas.drawRoundRect(new RectF(3.6f, 3.6f, 10.4f, 10.4f), 2.2f, 2.2f, p);
                canvas.drawRoundRect(new RectF(13.6f, 3.6f, 20.4f, 10.4f), 2.2f, 2.2f, p);
                canvas.drawRoundRect(new RectF(3.6f, 13.6f, 10.4f, 20.4f), 2.2f, 2.2f, p);
                canvas.drawRoundRect(new RectF(13.6f, 13.6f, 20.4f, 20.4f), 2.2f, 2.2f, p);
                break;
            case "back":
                path.moveTo(14.6f, 5.4f); path.lineTo(8, 12); path.lineTo(14.6f, 18.6f);
                canvas.drawPath(path, p);
                break;
            case "close":
                canvas.drawLine(6, 6, 18, 18, p);
                canvas.drawLine(18, 6, 6, 18, p);
                break;
            case "alert":
                canvas.drawCircle(12, 12, 8.6f, p);
                canvas.drawLine(12, 7.4f, 12, 13.2f, p);
                canvas.drawCircle(12, 16.6f, 0.6f, solid());
                break;
            case "check":
                canvas.drawCircle(12, 12, 8.6f, p);
                canvas.drawPath(check(), p);
                break;
            case "trash":
                canvas.drawRect(new RectF(5.4f, 6.6f, 18.6f, 19), p);
                canvas.drawLine(4, 6.6f, 20, 6.6f, p);
                canvas.drawLine(9.4f, 3.9f, 14.6f, 3.9f, p);
                canvas.drawLine(10, 10, 10, 15.6f, p);
                canvas.drawLine(14, 10, 14, 15.6f, p);
                break;
            case "add":
                canvas.drawCircle(12, 12, 8.6f, p);
                canvas.drawLine(12, 7.6f, 12, 16.4f, p);
                canvas.drawLine(7.6f, 12, 16.4f, 12, p);
                break;
            case "lock":
                canvas.drawRoundRect(new RectF(5.4f, 10.6f, 18.6f, 20.4f), 2.4f, 2.4f, p);
                path.moveTo(8.4f, 10.6f); path.lineTo(8.4f, 8.2f);
                path.cubicTo(8.4f, 5.2f, 15.6f, 5.2f, 15.6f, 8.2f); path.lineTo(15.6f, 10.6f);
                canvas.drawPath(path, p);
                break;
            case "camera":
                canvas.drawRoundRect(new RectF(3.4f, 6.6f, 20.6f, 19), 3, 3, p);
                canvas.drawCircle(12, 12.8f, 3.5f, p);
                canvas.drawLine(8.4f, 5.4f, 15.6f, 5.4f, p);
                break;
            case "mic":
                canvas.drawRoundRect(new RectF(9, 3.2f, 15, 13.4f), 3, 3, p);
                path.moveTo(6.2f, 11.4f); path.cubicTo(6.2f, 17.6f, 17.8f, 17.6f, 17.8f, 11.4f);
                canvas.drawPath(path, p);
                canvas.drawLine(12, 17.4f, 12, 20.6f, p);
                break;
            case "bolt":
                path.moveTo(13.4f, 3); path.lineTo(6.4f, 13.4f); path.lineTo(11.4f, 13.4f);
                path.lineTo(10.6f, 21); path.lineTo(17.6f, 10.6f); path.lineTo(12.6f, 10.6f); path.close();
                canvas.drawPath(path, p);
                break;
            case "clock":
                canvas.drawCircle(12, 12, 8.6f, p);
                canvas.drawLine(12, 7.4f, 12, 12.2f, p);
                canvas.drawLine(12, 12.2f, 15.6f, 14.2f, p);
                break;
            case "list":
                canvas.drawLine(5, 7, 19, 7, p);
                canvas.drawLine(5, 12, 19, 12, p);
                canvas.drawLine(5, 17, 17, 17, p);
                break;
            case "finger":
                canvas.drawCircle(12, 12, 8.6f, p);
                canvas.drawCircle(12, 12, 3.4f, p);
                canvas.drawLine(12, 12, 17, 7, p);
                break;
            case "phone":
                canvas.drawRoundRect(new RectF(7.2f, 2.6f, 16.8f, 21.4f), 2.6f, 2.6f, p);
                canvas.drawLine(10.6f, 5.4f, 13.4f, 5.4f, p);
                canvas.drawCircle(12, 18.4f, 0.7f, solid());
                break;
            case "power":
                canvas.drawCircle(12, 12.6f, 7.6f, p);
                canvas.drawLine(12, 4, 12, 10.4f, p);
                break;
            case "info":
                canvas.drawCircle(12, 12, 8.6f, p);
                canvas.drawLine(12, 11, 12, 16.4f, p);
                canvas.drawCircle(12, 8.2f, 0.6f, solid());
                break;
            // Any name not listed, including an empty string, draws a plain circle of radius 8.
            default:
                canvas.drawCircle(12, 12, 8, p);
                break;
        }
        canvas.restore();
    }

    /**
     * Returns a new anti-aliased fill paint with only the icon color set; the alpha and color
     * filter held by p are not copied to it.
     */
    private Paint solid() {
        Paint q = new Paint(Paint.ANTI_ALIAS_FLAG);
        q.setColor(color);
        q.setStyle(Paint.Style.FILL);
        return q;
    }

    /**
     * The second moveTo starts a new subpath, so one Path holds both bars of the plus without a
     * connecting line.
     */
    private Path cross() {
        Path q = new Path();
        q.moveTo(12, 7.6f); q.lineTo(12, 16.4f);
        q.moveTo(7.6f, 12); q.lineTo(16.4f, 12);
        return q;
    }

    private Path check() {
        Path q = new Path();
        q.moveTo(8, 12.2f); q.lineTo(10.8f, 15); q.lineTo(16.2f, 9.2f);
        return q;
    }

    /**
     * Alpha and filter changes go to the shared stroke paint, followed by a redraw request.
     */
    @Override public void setAlpha(int alpha) { p.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
    /**
     * Reported as translucent because the strokes cover only part of the bounds.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
