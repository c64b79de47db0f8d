/*
 * Holds a reference to one ViewCalendarDay so a receiver can act on that same day view object.
 */
package com.valbenia.engbird.event;

import com.valbenia.engbird.module.history.view.ViewCalendarDay;

/**
 * 日历中某一天的数据检查事件
 */
public class CalendarDayCheckDataEvent {
    public ViewCalendarDay viewCalendarDay;
    public CalendarDayCheckDataEvent(ViewCalendarDay viewCalendarDay) {
        this.viewCalendarDay = viewCalendarDay;
    }
}
