/*
 * Draws a horizontal scale of evenly spaced vertical ticks over a black centre line, colouring
 * each tick by which of three bands it falls in, and a thicker marker at a checked position.
 * drawDATA turns absolute range bounds into fractions of the whole span, stores them in the four
 * fields and invalidates the view. onDraw multiplies those fractions by the current width each
 * time it runs, so the drawing follows the view's size. Until drawDATA gives some band a positive
 * width, the fields stay zero and nothing is drawn.
 */
package com.valbenia.engbird.module.home.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ViewRangeLine extends View {

    private float percentLeft;
    private float percentMiddle;
    private float percentRight;
    private float valueChecked;

    public ViewRangeLine(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int colorBlue = Color.parseColor("#0a13c0");
        int colorGreen = Color.parseColor("#27c424");
        int colorOrange = Color.parseColor("#ff9700");

        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(2);

        float width = getWidth();
        float height = getHeight();

        float width_left = width * percentLeft;
        float width_right = width * percentRight;
        float width_middle = width * percentMiddle;

        // The fields default to zero, so before drawDATA is called this check fails and the canvas
        // stays blank.
        if (width_left > 0 || width_middle > 0 || width_right > 0) {

            // Tick spacing is a sixth of the height and the stroke a quarter of that, e.g. height
            // 60 gives ticks every 10 px, each 2.5 px wide.
            float lineWidth = height / 6;
            float lineStroke = lineWidth / 4;

            mPaint.setColor(Color.BLACK);
            mPaint.setStrokeWidth(lineStroke);
            canvas.drawLine(0, height / 2, width, height / 2, mPaint);


            // Ticks start at x = 0 and continue while i is below width / lineWidth; with width 100
            // and spacing 10, i runs 0 to 9, so the last tick sits at x = 90.
            for (int i = 0; i < width / lineWidth; i++) {

                float lineScaleHeight = height;

                // every fourth scale line is full height, the others are shorter
                if (i % 4 == 0) {
                } else {
                    // Short ticks lose two spacings of height, e.g. 60 becomes 40, and the start Y
                    // below centres them (starting at 10, ending at 50).
                    lineScaleHeight = height - lineWidth * 2;
                }

                float lineScaleX = i * lineWidth;
                float lineScaleStartY = (height - lineScaleHeight) / 2;
                float lineScaleStopY = lineScaleStartY + lineScaleHeight;

                // A tick left of the left band is blue, one up to and including the end of the
                // middle band is green, and any tick beyond that is orange.
                if (lineScaleX < width_left) {
                    mPaint.setColor(colorBlue);

                } else if ((lineScaleX >= width_left) && (lineScaleX <= (width_left + width_middle))) {
                    mPaint.setColor(colorGreen);

                } else {
                    mPaint.setColor(colorOrange);

                }

                mPaint.setStrokeWidth(lineStroke);
                canvas.drawLine(lineScaleX, lineScaleStartY, lineScaleX, lineScaleStopY, mPaint);
            }


            mPaint.setColor(Color.parseColor("#ff7300"));
            mPaint.setStrokeWidth(lineStroke * 2);
            // The marker is drawn at twice the tick stroke across the full height; a checked value
            // outside the range gives a fraction outside 0..1 and places it off the view.
            canvas.drawLine(width * valueChecked, 0, width * valueChecked, height, mPaint);

        }

    }


    /**
     * Example: min 0, max 100, left 20, right 70, checked 50 gives left 0.2, middle 0.5, right 0.3
     * and marker 0.5; if max equals min, float division makes the fractions infinite or NaN.
     */
    public void drawDATA(float range_min, float range_max, float range_left, float range_right, float checked) {
        float rangeWidth = range_max - range_min;
        percentLeft = (range_left - range_min) / rangeWidth;
        percentRight = (range_max - range_right) / rangeWidth;
        percentMiddle = (range_right - range_left) / rangeWidth;
        valueChecked = (checked - range_min) / rangeWidth;
        invalidate();
    }

}
