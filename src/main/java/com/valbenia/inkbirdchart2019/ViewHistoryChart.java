/*
 * Draws a history chart as a fixed column of value labels beside a HorizontalScrollView whose
 * content holds a grid with time labels under one ViewHistoryChartLine per name.
 * setOrResetWithInitData, drawLine and setCurrentDate all end in applyConfig, which derives the
 * value bounds from every series drawn and pushes date, range and bounds to each line before
 * redrawing grid and labels. With autoScrollToEnd set, the first ValbeniaChart2019ScrollViewEvent
 * after a reset centers the view on its x.
 */
package com.valbenia.inkbirdchart2019;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.valbenia.inkbirdchart2019.event.ValbeniaChart2019ScrollViewEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * History chart: value labels on the left, and a horizontally scrolling area twice the visible
 * width with the grid, the time labels and one ViewHistoryChartLine per named line.
 */
public class ViewHistoryChart extends LinearLayout {

    public int lineWidth = 3;
    // Value axis bounds; null takes them from the drawn data
    public Long maxAutoResizeY;
    public Long minAutoResizeY;

    /**
     * The defaults show one day from construction time with five rows until setOrResetWithInitData
     * is called.
     */
    private int rangeType = ViewHistoryChartLine.DATELINE_RANGE_TYPE_DAY;
    private Date currentDateZero = new Date();
    private int gridY = 5;
    /**
     * Bounds used while no series has been drawn and no fixed bound is set.
     */
    private int maxY = 100;
    private int minY = 0;
    /**
     * The drawn bounds; after applyConfig their span is a multiple of gridY.
     */
    private int axisMax = 100;
    private int axisMin = 0;
    private String unit = "";
    /**
     * Extremes over every drawLine since the last reset that dropped lines; null before the first,
     * and never narrowed when a line is redrawn.
     */
    private Float dataMax;
    private Float dataMin;
    private boolean autoScrollToEnd;
    /**
     * One-shot flag that onScrollViewEvent consumes.
     */
    private boolean scrollPending;

    private final Map<String, ViewHistoryChartLine> lines = new HashMap<>();
    private final HorizontalScrollView scrollView;
    private final FrameLayout content;
    private final View gridView;
    private final View axisView;
    private final int axisWidth;
    private final int labelHeight;
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewHistoryChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        // At density 3 the axis column is 132 px wide and the time-label strip 72 px tall.
        axisWidth = (int) (44 * density);
        labelHeight = (int) (24 * density);
        gridPaint.setColor(Color.parseColor("#DDDDDD"));
        gridPaint.setStrokeWidth(density);
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);

        // Kept outside the scroll view so the labels stay in place while the grid scrolls;
        // subtracting labelHeight lines their rows up with the grid's.
        axisView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawValueLabels(canvas, getWidth(), getHeight() - labelHeight);
            }
        };
        addView(axisView, new LayoutParams(axisWidth, LayoutParams.MATCH_PARENT));

        scrollView = new HorizontalScrollView(context);
        addView(scrollView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        content = new FrameLayout(context);
        scrollView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        gridView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawGrid(canvas, getWidth(), getHeight() - labelHeight);
            }
        };
        content.addView(gridView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // HorizontalScrollView measures its child unbounded, so the grid's minimum width sets it
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - axisWidth) * 2;
        // Set only on change, since setMinimumWidth requests a new layout each time.
        if (gridView.getMinimumWidth() != width) {
            gridView.setMinimumWidth(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Events reach the chart only while it is attached.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Sets the range, its first day, the grid rows and the value bounds used while no data is
     * drawn; keepLines false removes the lines drawn so far.
     */
    public void setOrResetWithInitData(int rangeType, Date date, int gridY, int maxY, int minY, boolean keepLines, String unit, boolean autoScrollToEnd) {
        this.rangeType = rangeType;
        this.currentDateZero = date;
        this.gridY = gridY;
        this.maxY = maxY;
        this.minY = minY;
        this.unit = unit;
        this.autoScrollToEnd = autoScrollToEnd;
        this.scrollPending = autoScrollToEnd;
        if (!keepLines) {
            for (ViewHistoryChartLine line : lines.values()) {
                content.removeView(line);
            }
            lines.clear();
            // Cleared with the lines so old extremes stop widening the axis; with keepLines true
            // they stay as bounds for the next data.
            dataMax = null;
            dataMin = null;
        }
        applyConfig();
    }

    public void drawLine(Map<String, Object> chartData, String name, int color) {
        drawLine(chartData, name, color, lineWidth);
    }

    /**
     * Draws or replaces the named line; chartData as HistoryTool.formatChartData gives it.
     */
    public void drawLine(Map<String, Object> chartData, String name, int color, int width) {
        ViewHistoryChartLine line = lines.get(name);
        if (line == null) {
            line = new ViewHistoryChartLine(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // Keeps the line's plot above the time-label strip, matching the height the grid and
            // value labels use.
            params.bottomMargin = labelHeight;
            content.addView(line, params);
            lines.put(name, line);
        }
        // Both must be Floats, as formatChartData gives them; an empty series gives 0 for both and
        // so pulls the axis to include 0.
        float max = (float) chartData.get("max");
        float min = (float) chartData.get("min");
        dataMax = dataMax == null ? max : Math.max(dataMax, max);
        dataMin = dataMin == null ? min : Math.min(dataMin, min);
        line.lineWidth = width;
        // Every line, the new one too, gets the new bounds before this one draws.
        applyConfig();
        line.drawDataLine(chartData, color, autoScrollToEnd);
    }

    public void hiddenLine(String name, boolean hidden) {
        ViewHistoryChartLine line = lines.get(name);
        if (line != null) {
            line.setVisibility(hidden ? GONE : VISIBLE);
        }
    }

    public void setCurrentDate(Date date) {
        this.currentDateZero = date;
        applyConfig();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScrollViewEvent(ValbeniaChart2019ScrollViewEvent event) {
        // Only once per reset, so the user can scroll away afterwards
        if (!scrollPending) {
            return;
        }
        scrollPending = false;
        // With x at 1500 and a 948 px scroll view this scrolls to 1026, putting the point
        // mid-view; HorizontalScrollView clamps out-of-range values.
        scrollView.scrollTo((int) (event.x - scrollView.getWidth() / 2), 0);
    }

    /**
     * Bounds widened to whole numbers around the data, with a whole number of units per grid row,
     * so the axis labels and ViewHistoryChartLine's step per row are whole numbers.
     */
    private void applyConfig() {
        // A fixed bound wins, then the data widened by 1 past its floor or ceiling, then minY and
        // maxY. With gridY 5, data from 18.3 to 26.2 gives 17 and 28; piece is ceil(11 / 5) = 3,
        // so axisMax becomes 32.
        axisMin = minAutoResizeY != null ? minAutoResizeY.intValue() : dataMin != null ? (int) Math.floor(dataMin) - 1 : minY;
        axisMax = maxAutoResizeY != null ? maxAutoResizeY.intValue() : dataMax != null ? (int) Math.ceil(dataMax) + 1 : maxY;
        // At least 1, so equal bounds still give rows one unit apart.
        int piece = Math.max(1, (int) Math.ceil((axisMax - axisMin) / (float) gridY));
        axisMax = axisMin + piece * gridY;
        for (ViewHistoryChartLine line : lines.values()) {
            line.setCurrentDateZeroAndRangeType(currentDateZero, rangeType);
            line.resetConfigAndRender(gridY, 0, axisMax, axisMin);
        }
        gridView.invalidate();
        axisView.invalidate();
    }

    // Row k sits where ViewHistoryChartLine draws the value axisMin + k * piece
    private float rowY(int k, float plotHeight) {
        // The top row sits half a row below the top, as the height is split into gridY + 0.5
        // steps.
        return plotHeight - k * plotHeight / (gridY + 0.5f);
    }

    private void drawValueLabels(Canvas canvas, float width, float plotHeight) {
        // Exact, since applyConfig makes the span a multiple of gridY, which must be at least 1
        // here.
        int piece = (axisMax - axisMin) / gridY;
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int k = 0; k <= gridY; k++) {
            canvas.drawText(String.valueOf(axisMin + k * piece), width - 6, rowY(k, plotHeight) + textPaint.getTextSize() / 3, textPaint);
        }
        canvas.drawText(unit, width - 6, plotHeight + labelHeight * 0.7f, textPaint);
    }

    private void drawGrid(Canvas canvas, float width, float plotHeight) {
        for (int k = 0; k <= gridY; k++) {
            canvas.drawLine(0, rowY(k, plotHeight), width, rowY(k, plotHeight), gridPaint);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDateZero);
        // Day ranges tick every 2 hours as HH:mm; weeks tick daily, months every third day over
        // the month's actual length, and years monthly.
        int days = 1;
        int field = Calendar.HOUR_OF_DAY;
        int step = 2;
        String pattern = "HH:mm";
        if (rangeType == ViewHistoryChartLine.DATELINE_RANGE_TYPE_WEEK) {
            days = 7;
            field = Calendar.DAY_OF_MONTH;
            step = 1;
            pattern = "MM-dd";
        } else if (rangeType == ViewHistoryChartLine.DATELINE_RANGE_TYPE_MONTH) {
            days = calendar.getActualMaximum(Calendar.DATE);
            field = Calendar.DAY_OF_MONTH;
            step = 3;
            pattern = "MM-dd";
        } else if (rangeType == ViewHistoryChartLine.DATELINE_RANGE_TYPE_YEAR) {
            days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            field = Calendar.MONTH;
            step = 1;
            pattern = "MMM";
        }
        // The same scale as ViewHistoryChartLine: the range in whole days of 86400 s
        long begin = currentDateZero.getTime() / 1000;
        // For a day on 1896 px, 2-hour ticks fall about 158 px apart.
        float pixsForOneSecond = width / (days * 86400f);
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // Ticks start at currentDateZero itself, not at a rounded hour or day, and stop before the
        // range's end.
        while (calendar.getTimeInMillis() / 1000 - begin < days * 86400L) {
            float x = (calendar.getTimeInMillis() / 1000 - begin) * pixsForOneSecond;
            canvas.drawLine(x, 0, x, plotHeight, gridPaint);
            canvas.drawText(format.format(calendar.getTime()), x + 6, plotHeight + labelHeight * 0.7f, textPaint);
            calendar.add(field, step);
        }
    }
}
