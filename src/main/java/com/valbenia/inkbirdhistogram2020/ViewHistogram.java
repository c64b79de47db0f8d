/*
 * setOrResetDataAndRender bins the values into counts, keeps their min and max, then invalidates;
 * onDraw scales every bar to the largest count and labels it. counts is public, and an empty input
 * leaves it empty, so nothing is drawn.
 */
package com.valbenia.inkbirdhistogram2020;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Bars of how many values fall in each of ten equal bands between the values' min and max, with
 * each bar's count above it and its band's lower bound below it.
 */
public class ViewHistogram extends View {

    private static final int BANDS = 10;
    public int[] counts = new int[0];
    private float min;
    private float max;
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewHistogram(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.parseColor("#3366FF"));
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOrResetDataAndRender(ArrayList<Float> values) {
        counts = new int[values.isEmpty() ? 0 : BANDS];
        if (!values.isEmpty()) {
            min = Collections.min(values);
            max = Collections.max(values);
            for (float value : values) {
                // The max itself falls in the last band; equal values all in the first
                int band = max > min ? (int) ((value - min) / (max - min) * BANDS) : 0;
                counts[Math.min(band, BANDS - 1)]++;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int maxCount = 0;
        for (int count : counts) {
            maxCount = Math.max(maxCount, count);
        }
        // With no values there are no bars and no labels.
        if (maxCount == 0) {
            return;
        }
        float labelHeight = textPaint.getTextSize() * 1.6f;
        // A label strip of 1.6 text sizes sits above the plot for the counts and another below for
        // the band bounds.
        float plotHeight = getHeight() - 2 * labelHeight;
        float bandWidth = getWidth() / (float) BANDS;
        for (int i = 0; i < BANDS; i++) {
            // The tallest bar reaches the top of the plot; a zero count gives a bar with no
            // height.
            float top = labelHeight + plotHeight * (1 - counts[i] / (float) maxCount);
            float center = bandWidth * i + bandWidth / 2;
            // Bars are inset 3 px on each side to leave gaps between them.
            canvas.drawRect(bandWidth * i + 3, top, bandWidth * (i + 1) - 3, labelHeight + plotHeight, barPaint);
            canvas.drawText(String.valueOf(counts[i]), center, top - 6, textPaint);
            // Each band's lower bound, with one decimal in the default locale.
            canvas.drawText(String.format("%.1f", min + i * (max - min) / BANDS), center, getHeight() - labelHeight / 3, textPaint);
        }
    }
}
