/*
 * A plain holder of three floats; ViewHistoryChart reads only x and centers its scroll on it,
 * ignoring y and viewWidth.
 */
package com.valbenia.inkbirdchart2019.event;

/**
 * Posted by a chart line after drawing: the x of its last point and the line's width, so the
 * scrolling chart can bring that point into view.
 */
public class ValbeniaChart2019ScrollViewEvent {
    public float x;
    public float y;
    public float viewWidth;

    public ValbeniaChart2019ScrollViewEvent(float x, float y, float viewWidth) {
        this.x = x;
        this.y = y;
        this.viewWidth = viewWidth;
    }
}
