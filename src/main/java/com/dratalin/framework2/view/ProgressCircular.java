/*
 * Draws a progress ring inside the padded area. onDraw takes the smaller of the padded width and
 * height as a square, places it with Gravity, then strokes a background circle, an arc for
 * current/total and the count text. Each setter stores its value and calls invalidate, so the next
 * draw uses it.
 */
package com.dratalin.framework2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;

/**
 * A ring showing current/total: a grey full circle, a coloured arc from the top for the done
 * part, and the "current/total" text in the middle. Gravity places the ring in the view.
 */
public class ProgressCircular extends View {
    private int gravity = Gravity.CENTER;
    private int current = 0;
    private int total = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Ring line width is 4 dp in pixels, e.g. 8 px at density 2.
     */
    private final float stroke;

    public ProgressCircular(Context context) {
        super(context);
        stroke = 4 * context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        invalidate();
    }

    public void setCurrent(int current) {
        this.current = current;
        invalidate();
    }

    public void setTotal(int total) {
        this.total = total;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A square no wider than two strokes leaves no room inside the ring, so nothing is drawn.
        if (size <= stroke * 2) return;
        Rect box = new Rect();
        Gravity.apply(gravity, size, size, new Rect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), box);
        RectF ring = new RectF(box);
        // Insetting by half the stroke keeps the stroke's outer edge inside box.
        ring.inset(stroke / 2, stroke / 2);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawOval(ring, paint);
        paint.setColor(0xFF2E7D32);
        // The fraction is clamped to 0..1: 3 of 4 gives 0.75 and a 270 degree arc, current above
        // total gives a full ring, and total 0 or less draws no arc.
        float done = total > 0 ? Math.max(0, Math.min(1, (float) current / total)) : 0;
        // Starting at -90 degrees puts the arc's start at the top; it then sweeps clockwise.
        canvas.drawArc(ring, -90, 360 * done, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF333333);
        // Text scales with the ring, e.g. a 100 px square gives 20 px text.
        paint.setTextSize(size / 5f);
        // Lowering the baseline by half of ascent plus descent centres the text's height on the
        // ring centre.
        canvas.drawText(current + "/" + total, ring.centerX(),
                ring.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }
}
