/*
 * Shows a selected day, week, month or year and computes the time span it covers. The constructor
 * inflates the layout, binds the child views and starts in day mode on today. setRangeType stores
 * a mode, labels the switch button, resets the anchor date to today and refreshes the text. Every
 * span is built from currentDateZero as a half-open range whose end is the local midnight after
 * the last included day. getNextDatelineRange and getPrevDatelineRange only compute the
 * neighbouring span; to move, call setCurrentDate and then setTextByDatelineRangeType, because
 * setCurrentDate leaves the label alone.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ViewHistoryCalendarSwitch extends RelativeLayout {

    /**
     * This class attaches no listeners to these public views, so the buttons and arrows respond
     * only to handlers set from outside.
     */
    public View layout_button;
    public View lay_out_text;
    public Button btn_time_range_switch;
    public TextView view_text_select;
    public View btn_arrow_left;
    public View btn_arrow_right;
    /**
     * Holds one of the DATELINE_RANGE_TYPE_* codes, compared only by equality; for any other value
     * the range methods fall back to a one-day span and setTextByDatelineRangeType leaves the text
     * unchanged.
     */
    private int datelineRangeType;
    /**
     * Local midnight of the anchor date with zero milliseconds, written only by setCurrentDate;
     * every range calculation starts from it.
     */
    private Date currentDateZero;
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365;

    public ViewHistoryCalendarSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局参数
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_calendar_switch, this, true);

        layout_button = findViewById(R.id.layout_button);
        lay_out_text = findViewById(R.id.lay_out_text);
        btn_time_range_switch = (Button) findViewById(R.id.btn_time_range_switch);
        view_text_select = (TextView) findViewById(R.id.text_select);
        btn_arrow_left = findViewById(R.id.btn_arrow_left);
        btn_arrow_right = findViewById(R.id.btn_arrow_right);

        this.setCurrentDate(new Date());
        // btn_time_range_switch and view_text_select must be bound above before this call, because
        // setRangeType writes text into both.
        this.setRangeType(ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY);
    }

    /**
     * Truncates the given instant to local midnight in the default time zone, so 14:35:12.250 on 5
     * March becomes 00:00:00.000 on 5 March. Only the field changes: the label keeps the old span
     * until setTextByDatelineRangeType runs, and a later setRangeType replaces the date with
     * today. A null date throws NullPointerException at getTime.
     */
    public void setCurrentDate(Date date){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),0,0,0);
        // The six-field Calendar.set leaves milliseconds untouched, so they are cleared here; the
        // month and year branches rely on this zero when they set fields again.
        calendar.set(Calendar.MILLISECOND, 0);
        this.currentDateZero = calendar.getTime();
    }

    /**
     * The same local time, days calendar days later (earlier when negative), so a range over a
     * daylight-saving change still begins and ends at local midnight.
     */
    private static long addDays(long millis, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    /**
     * Switching mode returns to the period containing today, whatever date was selected before.
     */
    public void setRangeType(int datelineRangeType){
        this.datelineRangeType = datelineRangeType;

        // The checks are independent; an unknown code matches none and the button keeps its
        // previous text.
        if(this.datelineRangeType == ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_YEAR){
            btn_time_range_switch.setText(getContext().getString(R.string.btn_year));
        }
        if(this.datelineRangeType == ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_MONTH){
            btn_time_range_switch.setText(getContext().getString(R.string.btn_month));
        }
        if(this.datelineRangeType == ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_WEEK){
            btn_time_range_switch.setText(getContext().getString(R.string.btn_week));
        }
        if(this.datelineRangeType == ViewHistoryCalendarSwitch.DATELINE_RANGE_TYPE_DAY){
            btn_time_range_switch.setText(getContext().getString(R.string.btn_day));
        }

        this.setCurrentDate(new Date());
        // The returned range is discarded; setTextByDatelineRangeType computes it again.
        this.getCurrentDatelineRange();

        setTextByDatelineRangeType();
    }

    public int getRangeType(){
        return this.datelineRangeType;
    }

    /**
     * Formats with the default locale and time zone, the same zone Calendar.getInstance uses for
     * the ranges, so the text names the days actually covered.
     */
    public void setTextByDatelineRangeType(){
        DateRange range = getCurrentDatelineRange();
        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            String dateString = new SimpleDateFormat("yyyy-MM-dd").format(range.dateBegin);
            view_text_select.setText(dateString);
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            String dateString0 = new SimpleDateFormat("MM-dd").format(range.dateBegin);
            // dateEnd is exclusive, so one day is taken off to show the last included day; a week
            // from Sunday 3 March to Sunday 10 March is shown as "03-03 - 03-09".
            Date dateLastDay = new Date(addDays(range.dateEnd.getTime(), -1));
            String dateString1 = new SimpleDateFormat("MM-dd").format(dateLastDay);
            view_text_select.setText(dateString0 + " - " + dateString1);
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            String dateString = new SimpleDateFormat("yyyy-MM").format(range.dateBegin);
            view_text_select.setText(dateString);
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            String dateString = new SimpleDateFormat("yyyy").format(range.dateBegin);
            view_text_select.setText(dateString);
        }
    }

    /**
     * Returns [dateBegin, dateEnd) for the period containing currentDateZero, in local time.
     */
    public DateRange getCurrentDatelineRange(){
        DateRange dateRange;
        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            long dateFrom = currentDateZero.getTime(); // 毫秒
            long dateTo = addDays(dateFrom, 1);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // Calendar.SUNDAY is 1 whatever the locale's first day of week, so the begin computed
            // below is a Sunday.
            int weekOfDay = calendar.get(Calendar.DAY_OF_WEEK);//日:1 一:2 ...
            // For example, a Wednesday has DAY_OF_WEEK 4, so begin moves back 3 days to Sunday; a
            // Sunday moves back 0.
            long dateFrom = addDays(currentDateZero.getTime(), 1 - weekOfDay);// 毫秒
            long dateTo = addDays(dateFrom, 7);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // Keeps year and month but moves to day 1 at 00:00:00; milliseconds are already zero
            // because the calendar was loaded from currentDateZero.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1,0,0,0);
            // Days in that month, leap years included: February 2024 gives 29, so the span runs
            // from 1 February to 1 March.
            int amountDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//月:29/30/31/28...

            long dateFrom = calendar.getTime().getTime(); // 毫秒，当月第一天的0点零分
            long dateTo = addDays(dateFrom, amountDayOfMonth);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            calendar.set(calendar.get(Calendar.YEAR), 0, 1,0,0,0);
            // 366 in a leap year and 365 otherwise, so the span ends at 1 January of the following
            // year.
            int amoutDayOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

            long dateFrom = calendar.getTime().getTime(); // 毫秒，当年第一天的0点零分
            long dateTo = addDays(dateFrom, amoutDayOfYear);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        // Fallback for a code that matches no mode: the same one-day span as
        // DATELINE_RANGE_TYPE_DAY.
        long dateFrom = currentDateZero.getTime(); // 毫秒
        long dateTo = addDays(dateFrom, 1);
        Date dateBegin = new Date(dateFrom);
        Date dateEnd = new Date(dateTo);
        dateRange = new DateRange(dateBegin, dateEnd);
        return dateRange;
    }

    /**
     * Computes the span right after the current one without changing currentDateZero, so repeated
     * calls return the same range.
     */
    public DateRange getNextDatelineRange(){
        DateRange dateRange;
        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            long dateFrom = addDays(currentDateZero.getTime(), 1); // 毫秒
            long dateTo = addDays(dateFrom, 1);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            int weekOfDay = calendar.get(Calendar.DAY_OF_WEEK);//日:1 一:2 ...
            // Sunday of this week plus 7 days.
            long dateFrom = addDays(currentDateZero.getTime(), 1 - weekOfDay + 7);// 毫秒
            long dateTo = addDays(dateFrom, 7);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Calendar months are zero-based, so 11 is December and the next month is January (0)
            // of the following year.
            if (month == 11) {//当月为12月，要转到下一年第一个月
                year++;
                month = 0;
            } else {//月份加一
                month++;
            }
            calendar.set(year, month, 1,0,0,0);
            // Measured for the target month after set, not the anchor month: moving on from
            // January 2023 gives February with 28 days.
            int amountDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//月:29/30/31/28...

            long dateFrom = calendar.getTime().getTime(); // 毫秒，当月第一天的0点零分
            long dateTo = addDays(dateFrom, amountDayOfMonth);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // 1 January of the next year, whose own length is measured, so a leap year after a
            // common year gets 366 days.
            calendar.set(calendar.get(Calendar.YEAR) + 1, 0, 1,0,0,0);
            int amoutDayOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

            long dateFrom = calendar.getTime().getTime(); // 毫秒，当年第一天的0点零分
            long dateTo = addDays(dateFrom, amoutDayOfYear);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        long dateFrom = addDays(currentDateZero.getTime(), 1); // 毫秒
        long dateTo = addDays(dateFrom, 1);
        Date dateBegin = new Date(dateFrom);
        Date dateEnd = new Date(dateTo);
        dateRange = new DateRange(dateBegin, dateEnd);
        return dateRange;
    }

    /**
     * Mirror of getNextDatelineRange, one span earlier; currentDateZero is left unchanged.
     */
    public DateRange getPrevDatelineRange(){
        DateRange dateRange;
        if(datelineRangeType == DATELINE_RANGE_TYPE_DAY){
            long dateFrom = addDays(currentDateZero.getTime(), -1); // 毫秒
            long dateTo = addDays(dateFrom, 1);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_WEEK){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            int weekOfDay = calendar.get(Calendar.DAY_OF_WEEK);//日:1 一:2 ...
            // Seven days before this week's Sunday; a Wednesday (4) moves back 3 + 7 = 10 days.
            long dateFrom = addDays(currentDateZero.getTime(), 1 - weekOfDay - 7);// 毫秒
            long dateTo = addDays(dateFrom, 7);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_MONTH){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // January (0) steps back to December (11) of the previous year.
            if (month == 0) {//当月为1月，要转到上一年第12个月
                year--;
                month = 11;
            } else {//月份减一
                month--;
            }
            calendar.set(year, month, 1,0,0,0);
            int amountDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);//月:29/30/31/28...

            long dateFrom = calendar.getTime().getTime(); // 毫秒，当月第一天的0点零分
            long dateTo = addDays(dateFrom, amountDayOfMonth);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        if(datelineRangeType == DATELINE_RANGE_TYPE_YEAR){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(currentDateZero.getTime());
            // 1 January of the previous year, measured with that year's own day count.
            calendar.set(calendar.get(Calendar.YEAR) - 1, 0, 1,0,0,0);
            int amoutDayOfYear = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);

            long dateFrom = calendar.getTime().getTime(); // 毫秒，当年第一天的0点零分
            long dateTo = addDays(dateFrom, amoutDayOfYear);
            Date dateBegin = new Date(dateFrom);
            Date dateEnd = new Date(dateTo);
            dateRange = new DateRange(dateBegin, dateEnd);
            return dateRange;
        }
        long dateFrom = addDays(currentDateZero.getTime(), -1); // 毫秒
        long dateTo = addDays(dateFrom, 1);
        Date dateBegin = new Date(dateFrom);
        Date dateEnd = new Date(dateTo);
        dateRange = new DateRange(dateBegin, dateEnd);
        return dateRange;
    }


}
