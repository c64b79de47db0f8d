/*
 * Draws one time series as a smoothed line. drawDataLine takes a map whose "list" entry holds
 * items keyed "value" and "dateline", thins the list for the longer range types, stores it and
 * triggers a redraw. onDraw derives pixels per value unit from the Y config and pixels per second
 * from the range type, maps every item to a point, and joins neighbours with cubic segments whose
 * control points follow nearby slopes. setCurrentDateZeroAndRangeType and setConfig must run
 * first, since every item's x is measured from currentDateZero and the value step divides by the
 * grid count.
 */
package com.valbenia.inkbirdchart2019;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.valbenia.inkbirdchart2019.event.ValbeniaChart2019ScrollViewEvent;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class ViewHistoryChartLine extends View {

    /**
     * Range tags that the code only compares with ==. They choose both the thinning interval in
     * drawDataLine and the span of seconds that fills the width in onDraw.
     */
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365;

    private int datelineRangeType = DATELINE_RANGE_TYPE_DAY;


    //配置
    private int defaultGridNumber_Y;
    private int defaultGridNumber_X;

    private int defaultMaxValue_Y;
    private int defaultMinValue_Y;

    //数据
    private Map<String, Object> chartData;

    private Date currentDateZero;
    /**
     * Recomputed at the start of each onDraw. getPointWithItemData uses whatever was last
     * computed, so calling it from outside onDraw uses the previous frame's scale.
     */
    public float pixsForOneValue;
    public float pixsForOneSecond;

    //样式
    private int color;
    public int lineWidth = 3;
    private Boolean scrollToEnd = true;


    public class ItemPoint {

        public float x;
        public float y;

        public ItemPoint() {
        }

        public ItemPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    public ViewHistoryChartLine(Context context) {
        super(context);
    }

    public ViewHistoryChartLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentDateZeroAndRangeType(Date currentDateZero, int dateLineRangeType) {
        this.datelineRangeType = dateLineRangeType;
        this.currentDateZero = currentDateZero;
    }

    /**
     * Stores the grid and range without redrawing. resetConfigAndRender does the same and then
     * invalidates.
     */
    public void setConfig(int gridNumber_Y, int gridNumber_X, int maxValue_Y, int minValue_Y) {
        this.defaultGridNumber_X = gridNumber_X;
        this.defaultGridNumber_Y = gridNumber_Y;

        this.defaultMaxValue_Y = maxValue_Y;
        this.defaultMinValue_Y = minValue_Y;
    }

    public void resetConfigAndRender(int gridNumber_Y, int gridNumber_X, int maxValue_Y, int minValue_Y) {
        this.defaultGridNumber_X = gridNumber_X;
        this.defaultGridNumber_Y = gridNumber_Y;

        this.defaultMaxValue_Y = maxValue_Y;
        this.defaultMinValue_Y = minValue_Y;
        invalidate();
    }

    /**
     * WEEK, MONTH and YEAR lists go through HistoryTool with intervals of 900, 3600 and 7200. DAY
     * lists are drawn unfiltered. autoScrollToEnd replaces the previous setting on every call.
     */
    public void drawDataLine(Map<String, Object> chartData, int color, Boolean autoScrollToEnd) {
        this.scrollToEnd = autoScrollToEnd;

        ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) chartData.get("list");

        if (this.datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            dataList = HistoryTool.filterHistoryDataWithInterval(dataList, 60 * 15);
        }

        if (this.datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            dataList = HistoryTool.filterHistoryDataWithInterval(dataList, 60 * 60);
        }

        if (this.datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            dataList = HistoryTool.filterHistoryDataWithInterval(dataList, 60 * 120);
        }
        // Writes the filtered list back into the caller's map, so the map passed in is changed in
        // place and then kept as chartData.
        chartData.put("list", dataList);

        this.chartData = chartData;
        this.color = color;
        invalidate();    //重绘
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (this.chartData == null) {
            return;
        }

        float viewHeight = this.getHeight();
        float viewWidth = this.getWidth();

        // Float division: max 100, min 0, six grid lines gives 16.67, and a range smaller than
        // the grid count still gives a step above 0.
        float valuePiece = (float) (this.defaultMaxValue_Y - this.defaultMinValue_Y) / defaultGridNumber_Y;

        // Leaves half a grid step of headroom. With a 650 px height and six grid lines, one step
        // is 650 / 6.5 = 100 px, and dividing by the 16.67 value step for 0..100 gives 6 px per
        // value unit.
        pixsForOneValue = (viewHeight / (defaultGridNumber_Y + 0.5f)) / valuePiece;

        // The width always spans one whole period. A day is 86400 s, so a 1080 px view gives
        // 0.0125 px per second. A type matching none of these branches keeps the previous
        // pixsForOneSecond.
        if (this.datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            pixsForOneSecond = viewWidth / (60 * 60 * 24);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            pixsForOneSecond = viewWidth / (60 * 60 * 24 * 7);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
            Calendar calendar = Calendar.getInstance(); // 得到当前日期
            calendar.setTime(currentDateZero); // 设置为指定日期
            // The actual length of the month containing currentDateZero, 28 to 31 days. days *
            // 86400 stays well inside int range, and the float width makes the division
            // fractional.
            int days = calendar.getActualMaximum(Calendar.DATE);
            pixsForOneSecond = viewWidth / (days * 60 * 60 * 24);
        } else if (this.datelineRangeType == DATELINE_RANGE_TYPE_YEAR) {
            Calendar calendar = Calendar.getInstance(); // 得到当前日期
            calendar.setTime(currentDateZero); // 设置为指定日期
            // 365 or 366 depending on the year of currentDateZero, at most 31,622,400 seconds.
            int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
            pixsForOneSecond = viewWidth / (days * 60 * 60 * 24);
        }


        // Rebuilt on every draw, so points always match the current size and scale.
        this.arrayPoint = new ArrayList<ItemPoint>();

        ArrayList<Map<String, Object>> dataList;
        dataList = (ArrayList<Map<String, Object>>) this.chartData.get("list");

        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> item = dataList.get(i);
            ItemPoint point = this.getPointWithItemData(item);
            // getPointWithItemData measures y upward from the bottom, and subtracting it from the
            // height converts to canvas coordinates, where y grows downward. A value equal to the
            // Y minimum lands on the bottom edge.
            point.y = viewHeight - point.y;
            arrayPoint.add(point);
        }

        Paint mPaint = new Paint();
        mPaint.setStrokeWidth(this.lineWidth);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);


        // Each pass draws the segment that ends at point i, starting at point i-1. For i = 0,
        // previous is p0 itself, so the path has zero length. At the ends, p1 and
        // previousOfPrevious fall back to existing points, so the control-point helpers always
        // receive three points.
        for (int i = 0; i < this.arrayPoint.size(); i++) {
            ItemPoint p0 = arrayPoint.get(i);
            ItemPoint p1;
            if (i < this.arrayPoint.size() - 1) {
                p1 = arrayPoint.get(i + 1);
            } else {
                p1 = p0;
            }

            ItemPoint previous;
            ItemPoint previousOfPrevious;
            if (i > 0) {
                previous = arrayPoint.get(i - 1);
                if (i > 1) {
                    previousOfPrevious = arrayPoint.get(i - 2);
                } else {
                    previousOfPrevious = previous;
                }
            } else {
                previous = p0;
                previousOfPrevious = p0;
            }
            if (i == this.arrayPoint.size() - 1) {
                Log.d("s", "onDraw: ");
            }
            // The far control point sits a quarter of the gap right of previous, and the near one
            // sits a quarter of the gap left of p0. Together they bend the curve along the local
            // slopes at both ends.
            ItemPoint farControlPoint = this.getControlPointFarFromPointSelf(p0, previous, previousOfPrevious);
            ItemPoint nearControlPoint = this.getControlPointNearByPointSelf(p0, p1, previous);

            Path mPath = new Path();
            mPath.moveTo(previous.x, previous.y);
            mPath.cubicTo(farControlPoint.x, farControlPoint.y, nearControlPoint.x, nearControlPoint.y, p0.x, p0.y);

            if (i == this.arrayPoint.size() - 1) {
                Log.d("s", "onDraw: ");
            }

            canvas.drawPath(mPath, mPaint);
        }

        // Posts the last point's x, 0 and the view width on the default EventBus after every
        // redraw while scrollToEnd is true. Subscribers therefore hear of each invalidate, not
        // only of new data.
        if (this.arrayPoint.size() > 0 && this.scrollToEnd == true) {
            ItemPoint lastPoint = this.arrayPoint.get(this.arrayPoint.size() - 1);
            EventBus.getDefault().post(new ValbeniaChart2019ScrollViewEvent(lastPoint.x, 0, viewWidth));
        }

    }

    private ArrayList<ItemPoint> arrayPoint;

    //远离自己的控制点
    private ItemPoint getControlPointFarFromPointSelf(ItemPoint pointSelf, ItemPoint pointNear, ItemPoint pointFar) {
        if(pointNear.x == 0 && pointNear.y==0){
            return pointSelf;
        }
        if (pointFar.x == 0 && pointFar.y == 0) {

            return pointNear;
        }

        float pointSelfFarSlope = 0;
        float pointNearPointSelfSlope = 0;

        float cpX = 0;
        float cpY = 0;


             /* 2. 随后得到这三个点中那两两之间的斜率 */
        if (pointNear.x - pointFar.x != 0) {
            pointNearPointSelfSlope = (pointNear.y - pointFar.y) / (pointNear.x - pointFar.x);
        }

        if (pointSelf.x - pointNear.x != 0) {
            pointSelfFarSlope = (pointSelf.y - pointNear.y) / (pointSelf.x - pointNear.x);
        }

        float slope = this.getMarkLineSlopeWithTwoSlope(pointNearPointSelfSlope, pointSelfFarSlope);

         /* 3. 根据斜率得控制点坐标 */

        ItemPoint pointAvg = this.centerPoint(pointNear, this.centerPoint(pointNear, pointSelf));

        cpX = pointNear.x + Math.abs((pointSelf.x - pointNear.x) / 4);
        cpY = slope * (cpX - pointNear.x) + pointNear.y;  //斜率公式 变换一下

        return new ItemPoint(cpX, cpY);
    }

    //靠近自己的控制点
    private ItemPoint getControlPointNearByPointSelf(ItemPoint pointSelf, ItemPoint pointFar, ItemPoint pointNear) {
        if(pointNear.x == 0 && pointNear.y==0){
            return pointSelf;
        }
        if (pointFar.x == 0 && pointFar.y == 0) {
            return pointSelf;
        }

        float pointSelfFarSlope = 0;
        float pointNearPointSelfSlope = 0;

        float cpX = 0;
        float cpY = 0;

             /* 2. 随后得到这三个点中那两两之间的斜率 */
        if (pointNear.x - pointSelf.x != 0) {
            pointNearPointSelfSlope = (pointNear.y - pointSelf.y) / (pointNear.x - pointSelf.x);
        }

        if (pointSelf.x - pointFar.x != 0) {
            pointSelfFarSlope = (pointSelf.y - pointFar.y) / (pointSelf.x - pointFar.x);
        }

        float slope = this.getMarkLineSlopeWithTwoSlope(pointNearPointSelfSlope, pointSelfFarSlope);


         /* 3. 根据斜率得控制点坐标 */

        cpX = pointSelf.x - Math.abs((pointNear.x - pointSelf.x) / 4);
        cpY = slope * (cpX - pointSelf.x) + pointSelf.y;  //斜率公式 变换一下

        return new ItemPoint(cpX, cpY);
    }


    private double getDistanceWithTwoPoint(ItemPoint p1, ItemPoint p2) {
        double deltaX = p1.x - p2.x;
        double deltaY = p1.y - p2.y;

        double result = Math.abs(Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2)));

        return result;
    }

    private ItemPoint centerPoint(ItemPoint p1, ItemPoint p2) {
        ItemPoint p3 = new ItemPoint();
        p3.x = (p1.x + p2.x) / 2;
        p3.y = (p1.y + p2.y) / 2;
        return p3;
    }

    /**
     * Flattens the tangent (returns 0) when either slope is 0, or when one slope is above 1 and
     * the other below 1, as with 2 and 0.5. Otherwise it returns the mean, so 0.2 and 0.4 give
     * 0.3. The single & evaluates both sides, which gives the same result here.
     */
    private float getMarkLineSlopeWithTwoSlope(float k1, float k2) {
        if(k1==0||k2==0){
            return 0;
        }

        if((k1>1&k2<1)||(k2>1&k1<1)){
            return 0;
        }

        float k = (k1 + k2) / 2;
        return k;
    }

    /**
     * Expects "value" boxed as Float and "dateline" as Long seconds; any other boxed type throws
     * on the cast. Example: a dateline 3600 s after zero at 0.0125 px/s gives x = 45, and value 40
     * with min 0 at 6 px per unit gives y = 240. Items before currentDateZero get a negative x.
     */
    public ItemPoint getPointWithItemData(Map<String, Object> data) {

        float value = (float) data.get("value");

        long time = (long) data.get("dateline");

        long currentTimeZero = currentDateZero.getTime() / 1000;
        long timeFromZero = time - currentTimeZero;

        ItemPoint point = new ItemPoint();

        point.x = timeFromZero * pixsForOneSecond;
        point.y = (value - this.defaultMinValue_Y) * pixsForOneValue;

        return point;
    }


}
