/*
 * Shows one month as a seven-column grid of day cells, under a header with the previous, current
 * and next year and the month name, plus touch areas that step by a year or a month. Each step
 * rebuilds the grid through setOrResetCalendarView with no day selected, and tapping a cell sets
 * selectDay and rebinds the grid. datelineRangeType decides which cells are checked: the tapped
 * day, its Sunday-to-Saturday week, or every day in month range. Each bound day cell gets its
 * midnight Date and is posted as a CalendarDayCheckDataEvent, and getSelectedDateBegin turns the
 * selection back into a Date.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.event.CalendarDayCheckDataEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ViewCalendar extends RelativeLayout {
    private TextView textViewYearPrev, textViewYearCurrent, textViewYearNext, textViewMonthCurrent;
    private View viewYearPrev, viewYearNext, viewMonthPrev, viewMonthNext;
    private Context context;
    private RecyclerView recyclerView;
    private AdapterCalendar adapterCalendar;
    /**
     * The shown year, the zero-based month (0 to 11, as java.util.Calendar uses) and the
     * remembered day; the field cDay is never clamped, so a 31st survives a pass through a shorter
     * month.
     */
    private int cYear, cMonth, cDay;
    /**
     * Selected day of the shown month, or -1 after navigation. The adapter shares it: a tap sets
     * it, and in month range every bind sets it.
     */
    private int selectDay;
    public static final int DATELINE_RANGE_TYPE_DAY = 1001;
    public static final int DATELINE_RANGE_TYPE_WEEK = 1007;
    public static final int DATELINE_RANGE_TYPE_MONTH = 1031;
    public static final int DATELINE_RANGE_TYPE_YEAR = 10365;
    /**
     * Zero until setDatelineRangeType is called; with zero or the year type, no cell is ever
     * checked.
     */
    private int datelineRangeType;
    /**
     * Holds the shown day at the time of day of the last rebuild, not midnight; isSelectedDay
     * reads only its year and month.
     */
    private Date currentDateZero;

    /**
     * Takes effect on the next bind of the cells; the grid is not refreshed here.
     */
    public void setDatelineRangeType(int datelineRangeType) {
        this.datelineRangeType = datelineRangeType;
    }

    /**
     * Returns null after any navigation until a day is tapped; in month range, once the grid is
     * bound, it is the first of the month shown. The six-argument set does not clear MILLISECOND,
     * so it is cleared separately.
     */
    public Date getSelectedDateBegin() {
        if (selectDay > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(cYear, cMonth, selectDay, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        } else {
            return null;
        }
    }

    /**
     * Only the XML-inflation constructor exists, so the view is created from a layout; it opens on
     * the current month with today selected.
     */
    public ViewCalendar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_calendar, this, true);
        textViewYearPrev = findViewById(R.id.text_year_prev);
        textViewYearCurrent = findViewById(R.id.text_year_current);
        textViewYearNext = findViewById(R.id.text_year_next);
        textViewMonthCurrent = findViewById(R.id.text_month_current);
        viewYearPrev = findViewById(R.id.view_touch_year_prev);
        viewYearNext = findViewById(R.id.view_touch_year_next);
        viewMonthPrev = findViewById(R.id.view_touch_month_prev);
        viewMonthNext = findViewById(R.id.view_touch_month_next);
        viewYearPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year steps keep the month. selectDay is reset before the rebuild, so no cell is
                // checked and getSelectedDateBegin returns null until a tap.
                selectDay = -1;
                cYear--;
                setOrResetCalendarView(cYear, cMonth, cDay, selectDay);
            }
        });
        viewYearNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                cYear++;
                setOrResetCalendarView(cYear, cMonth, cDay, selectDay);
            }
        });
        viewMonthPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                // Month steps wrap across years: back from January (0) goes to December (11) of
                // the previous year, and forward from December goes to January of the next.
                if (cMonth == 0) {
                    cYear--;
                    cMonth = 11;
                } else {
                    cMonth--;
                }
                setOrResetCalendarView(cYear, cMonth, cDay, selectDay);
            }
        });
        viewMonthNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDay = -1;
                if (cMonth == 11) {
                    cYear++;
                    cMonth = 0;
                } else {
                    cMonth++;
                }
                setOrResetCalendarView(cYear, cMonth, cDay, selectDay);
            }
        });
        setOrResetCalendarView(System.currentTimeMillis());
    }

    /**
     * Selects the timestamp's day, as read in the default time zone, and shows its month.
     */
    public void setOrResetCalendarView(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        cYear = calendar.get(Calendar.YEAR);
        cMonth = calendar.get(Calendar.MONTH);
        cDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectDay = cDay;
        setOrResetCalendarView(cYear, cMonth, cDay, selectDay);
    }

    private void setOrResetCalendarView(int cYear, int cMonth, int cDay, int select_day_of_month) {
        // Keep the day inside the target month so the calendar does not roll over into the next one
        Calendar monthStart = Calendar.getInstance();
        monthStart.set(cYear, cMonth, 1);
        // Example: with cDay 31 and a 28-day February, the maximum is 28, so the grid and header
        // use the 28th; the field cDay, shadowed by this parameter, stays 31, so moving on to
        // March shows the 31st again.
        cDay = Math.min(cDay, monthStart.getActualMaximum(Calendar.DAY_OF_MONTH));

        textViewYearPrev.setText(String.valueOf(cYear - 1));
        textViewYearCurrent.setText(String.valueOf(cYear));
        textViewYearNext.setText(String.valueOf(cYear + 1));
        // A new adapter and layout manager are created on every call, so every cell is rebound and
        // each day posts its event again.
        recyclerView = findViewById(R.id.recyclerView);
        adapterCalendar = new AdapterCalendar(cYear, cMonth, cDay, select_day_of_month);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 7));
        recyclerView.setAdapter(adapterCalendar);

        // This calendar keeps the current time of day and takes its day from the clamped cDay; the
        // formatter uses the default locale, so the header shows the full month name in that
        // language.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, cYear);
        calendar.set(Calendar.MONTH, cMonth);
        calendar.set(Calendar.DAY_OF_MONTH, cDay);
        Date date = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM");
        String thisMonth = simpleDateFormat.format(date);
        textViewMonthCurrent.setText(thisMonth);
        currentDateZero = date;
    }


    private boolean isSelectedDay(int dayOfMonth, int selectedDay) {
        // The guard reads the field selectDay, not the selectedDay parameter. Day range compares
        // day numbers, week range is handled below, and every other type returns false.
        if (selectDay < 0) {
            return false;
        }
        if (datelineRangeType == DATELINE_RANGE_TYPE_DAY) {
            return (dayOfMonth == selectedDay);
        }
        if (datelineRangeType == DATELINE_RANGE_TYPE_WEEK) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currentDateZero);
            Calendar calendarA = Calendar.getInstance();
            // The cell's day and the selected day are both built in the shown month, so only days
            // of that month can match, though the window itself may reach into the neighbouring
            // months.
            calendarA.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dayOfMonth, 0, 0, 0);
            calendarA.set(Calendar.MILLISECOND, 0);
            long timeMillisA = calendarA.getTime().getTime();
            Calendar calendarB = Calendar.getInstance();
            calendarB.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), selectedDay, 0, 0, 0);
            calendarB.set(Calendar.MILLISECOND, 0);
            int week = calendarB.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK counts Sunday as 1, so the window always starts on Sunday. For example,
            // a Wednesday 15th (4) gives the window 12th to 18th. Both calendars sit at midnight
            // and move by calendar days, so a daylight-saving change inside the week does not
            // shift the window.
            calendarB.add(Calendar.DAY_OF_MONTH, 1 - week);
            long timeMillisB = calendarB.getTime().getTime();
            calendarB.add(Calendar.DAY_OF_MONTH, 7);
            // The window is half-open: from Sunday midnight inclusive to the following Sunday
            // midnight exclusive.
            if (timeMillisA < timeMillisB || timeMillisA >= calendarB.getTime().getTime()) {
                return false;
            } else {
                return true;
            }
        }
        return false;

    }

    /**
     * Builds the cells for one month, fixed when the adapter is constructed; navigation replaces
     * the whole adapter.
     */
    class AdapterCalendar extends RecyclerView.Adapter<AdapterCalendar.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            ViewCalendarDay viewCalendarDay;

            public ViewHolder(View itemView) {
                super(itemView);
                // The cast requires the root of recycler_item_calendar_day to be a
                // ViewCalendarDay.
                viewCalendarDay = (ViewCalendarDay) itemView;

            }
        }

        private int cMonth, cYear;
        private int days;
        private int block_count;
        private int indexDayBegin;
        private int select_day_of_month;

        public AdapterCalendar(int cYear, int cMonth, int cDay, int select_day_of_month) {
            this.cYear = cYear;
            this.cMonth = cMonth;
            Calendar calendar = Calendar.getInstance();
            calendar.set(cYear, cMonth, cDay);
            days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // indexDayBegin becomes the column of the 1st, with Sunday as 0, recovered from any
            // day of the month. If the 15th is a Saturday (7), (15 - 7) % 7 = 1 and |1 - 7| % 7 =
            // 6. If the 1st is that Saturday, Java gives (1 - 7) % 7 = -6 and |-6 - 7| % 7 = 6,
            // the same column.
            indexDayBegin = (cDay - calendar.get(Calendar.DAY_OF_WEEK)) % 7;
            indexDayBegin = Math.abs(indexDayBegin - 7) % 7;
            // Blank leading cells come before the days: a 30-day month starting in column 6 needs
            // 36 cells.
            if (indexDayBegin > 0) {
                block_count = days + indexDayBegin;
            } else {
                block_count = days;
            }
            this.select_day_of_month = select_day_of_month;
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_calendar_day, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int index) {
            // Cells before indexDayBegin are blank; the others show index - indexDayBegin + 1, so
            // index 6 with an offset of 6 is the 1st.
            if (indexDayBegin > index) {
                viewHolder.viewCalendarDay.hiddenAll();
            } else {
                int day = index - indexDayBegin + 1;
                viewHolder.viewCalendarDay.setText(day);
                if (isSelectedDay(day, select_day_of_month)) {
                    viewHolder.viewCalendarDay.setChecked(true);
                } else {
                    viewHolder.viewCalendarDay.setChecked(false);
                }
                // In month range every day is ticked, and selectDay is the first of the month, so
                // the selected begin date is the month start.
                if (datelineRangeType == DATELINE_RANGE_TYPE_MONTH) {
                    selectDay = 1;
                    viewHolder.viewCalendarDay.setChecked(true);
                }
                // A tap updates the selection in both the adapter and the view and rebinds the
                // whole grid, which recomputes every check mark.
                viewHolder.viewCalendarDay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        select_day_of_month = day;
                        selectDay = day;
                        adapterCalendar.notifyDataSetChanged();
                    }
                });
                // Each bound day gets its own midnight Date and is announced on the default
                // EventBus; every rebind of a cell posts again for it.
                Calendar calendar = Calendar.getInstance();
                calendar.set(cYear, cMonth, day, 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Date time = calendar.getTime();
                viewHolder.viewCalendarDay.date = time;
                EventBus.getDefault().post(new CalendarDayCheckDataEvent(viewHolder.viewCalendarDay));

            }
        }

        @Override
        public int getItemCount() {
            return block_count;
        }
    }
}
