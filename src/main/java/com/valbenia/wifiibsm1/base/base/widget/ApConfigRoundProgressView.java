/*
 * setProgress stores a clamped percentage and invalidates; onDraw lays a progress arc over a light
 * grey full ring and writes the whole-number percentage inside.
 */
package com.valbenia.wifiibsm1.base.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with its percentage in the middle.
 */
public class ApConfigRoundProgressView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress;

    public ApConfigRoundProgressView(Context context) {
        this(context, null);
    }

    public ApConfigRoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * @param progress 0 to 100; larger values show as full
     */
    public void setProgress(float progress) {
        // Negative values show as empty.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        // The stroke is centered on the oval, so insetting by a whole stroke leaves half a stroke
        // of margin inside the largest centered square.
        oval.set(stroke, stroke, size - stroke, size - stroke);
        oval.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        // Starts at -90, the top, and sweeps clockwise; a progress of 25 sweeps 90 degrees to the
        // right-hand side.
        canvas.drawArc(oval, -90, 360 * progress / 100, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size / 5);
        paint.setColor(Color.DKGRAY);
        // The cast truncates, so 99.9 shows as 99%; ascent is negative, so subtracting half of
        // descent plus ascent centers the text vertically.
        canvas.drawText((int) progress + "%", oval.centerX(), oval.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
