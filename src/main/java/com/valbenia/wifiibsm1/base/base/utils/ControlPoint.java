/*
 * Computes cubic Bézier control points for a smooth curve through a list of points. The result
 * holds one ControlPoint per input point, in input order, with an incoming control point
 * (conPoint1), an outgoing one (conPoint2) and a copy of the data point. Each control point sits
 * SMOOTHNESS (a quarter) of the horizontal gap toward the neighbouring point. It is tilted by the
 * mean of the two adjacent slopes, or left level at the ends and where a slope truncates to 0.
 */
package com.valbenia.wifiibsm1.base.base.utils;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class ControlPoint {
    private PointF conPoint1;
    private PointF conPoint2;
    private PointF dataPoint;
    /**
     * Fraction of the horizontal distance to a neighbour used for each control point's x offset.
     */
    private static final double SMOOTHNESS = 0.25;

    public ControlPoint(PointF conPoint1, PointF conPoint2, PointF dataPoint) {
        this.conPoint1 = conPoint1;
        this.conPoint2 = conPoint2;
        this.dataPoint = dataPoint;
    }

    public PointF getConPoint1() {
        return conPoint1;
    }

    public void setConPoint1(PointF conPoint1) {
        this.conPoint1 = conPoint1;
    }

    public PointF getConPoint2() {
        return conPoint2;
    }

    public void setConPoint2(PointF conPoint2) {
        this.conPoint2 = conPoint2;
    }

    public PointF getDataPoint() {
        return dataPoint;
    }

    public void setDataPoint(PointF dataPoint) {
        this.dataPoint = dataPoint;
    }

    /**
     * Reads adjacent points, so interior points need distinct x values from their neighbours for
     * the slopes to be finite. An empty list returns an empty list.
     */
    public static List<ControlPoint> getControlPointList(List<PointF> pointList) {
        float x1, y1, x2, y2;//控制点坐标
        float t;//系数
        List<ControlPoint> controlPointList;
        //创建控制点列表
        controlPointList = new ArrayList<>();
        // For a single-point list the second control point keeps these zeros, giving conPoint2
        // (0,0).
        x1 = 0;
        y1 = 0;
        x2 = 0;
        y2 = 0;
        for (int i = 0; i < pointList.size(); i++) {
            if (i == 0) {
                x1 = pointList.get(i).x;
                y1 = pointList.get(i).y;
                if (pointList.size() > 1) {
                    //用第1个点2个点计算控制点2
                    double angle = Math.atan2(pointList.get(i + 1).y - pointList.get(i).y, pointList.get(i + 1).x - pointList.get(i).x);//计算两点角度
                    // Dividing by cos(angle) and multiplying by it again cancels out, so this
                    // equals x + 0.25*dx. The Float.valueOf of a string converts the double to
                    // float. Example: (0,0) to (40,20) gives x2 = 10.
                    x2 = pointList.get(i).x + Float.valueOf("" + ((pointList.get(i + 1).x - pointList.get(i).x) / Math.cos(angle) * SMOOTHNESS * Math.cos(angle)));
                    // The first point's outgoing control point keeps its own y, so the curve
                    // leaves it level.
                    y2 = pointList.get(i).y;
                }
            } else if (i == pointList.size() - 1) {
                //用最后一个点计算控制点2,前一个点计算控制点1
                x2 = pointList.get(i).x;
                y2 = pointList.get(i).y;
                double angle = Math.atan2(pointList.get(i).y - pointList.get(i - 1).y, pointList.get(i).x - pointList.get(i - 1).x);//计算两点角度
                // Mirrors the first point: x1 sits 0.25*dx before the last point at the same y, so
                // the curve arrives level.
                x1 = pointList.get(i).x - Float.valueOf("" + ((pointList.get(i).x - pointList.get(i - 1).x) / Math.cos(angle) * SMOOTHNESS * Math.cos(angle)));
                y1 = pointList.get(i).y;
            } else {
                //计算系数
                float prevSlope = (pointList.get(i).y - pointList.get(i - 1).y) / (pointList.get(i).x - pointList.get(i - 1).x);
                float nextSlope = (pointList.get(i + 1).y - pointList.get(i).y) / (pointList.get(i + 1).x - pointList.get(i).x);
                // The tangent slope is the mean of the two adjacent slopes. Example: (0,0),
                // (10,20), (20,60) gives slopes 2 and 4, so t = 3.
                t = (prevSlope + nextSlope) / 2;
                //任一侧斜率取整为0时不倾斜
                if ((int) prevSlope == 0 || (int) nextSlope == 0) {
                    // Example: slopes 0.8 and 3 give (int)0.8 = 0, so t becomes 0 and both control
                    // points share the point's y.
                    t = 0;
                }

                //计算控制点1
                double angle = Math.atan2(pointList.get(i).y - pointList.get(i - 1).y, pointList.get(i).x - pointList.get(i - 1).x);//计算两点角度
                x1 = pointList.get(i).x - Float.valueOf("" + ((pointList.get(i).x - pointList.get(i - 1).x) / Math.cos(angle) * SMOOTHNESS * Math.cos(angle)));
                // Both control points lie on a line of slope t through the point. Continuing the
                // example, x1 = 7.5, y1 = 20 - 2.5*3 = 12.5, and the outgoing side gives (12.5,
                // 27.5).
                y1 = pointList.get(i).y - (pointList.get(i).x - x1) * t;

                //计算控制点2
                angle = Math.atan2(pointList.get(i + 1).y - pointList.get(i).y, pointList.get(i + 1).x - pointList.get(i).x);//计算两点角度
                x2 = pointList.get(i).x + Float.valueOf("" + ((pointList.get(i + 1).x - pointList.get(i).x) / Math.cos(angle) * SMOOTHNESS * Math.cos(angle)));
                y2 = pointList.get(i).y + t * (x2 - pointList.get(i).x);
            }
            PointF conP1 = new PointF(x1, y1);
            PointF conP2 = new PointF(x2, y2);
            // A new PointF is made rather than storing the caller's object.
            PointF dataPoint = new PointF(pointList.get(i).x, pointList.get(i).y);
            //添加控制点
            controlPointList.add(new ControlPoint(conP1, conP2, dataPoint));
        }
        return controlPointList;
    }

}
