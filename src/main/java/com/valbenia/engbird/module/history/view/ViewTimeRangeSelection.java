/*
 * A four-segment time-range selector for day, week, month and year, inflated from a layout, with
 * an indicator view that slides under the chosen segment. Tapping a segment, or calling its public
 * action method, gives that label the primary color and the others the dark color, notifies the
 * optional listener, and then moves the indicator. Indicator moves are posted to a main-looper
 * handler and wait, polling every 300 ms, until the view has a nonzero width. Day maps to slot 3,
 * week to 2, month to 1 and year to 0, counted from the left.
 */
package com.valbenia.engbird.module.history.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewTimeRangeSelection extends RelativeLayout {
    public View btn_day;
    public View btn_week;
    public View btn_month;
    public View btn_year;

    public TextView text_day;
    public TextView text_week;
    public TextView text_month;
    public TextView text_year;
    public RelativeLayout viewSlider;

    /**
     * Optional; each action method checks it for null, so the selector works without a listener.
     */
    public ViewTimeRangeSelectionListener listener;


    /**
     * Bound to the main looper, so slider measurement and animation always run on the UI thread,
     * even when the retry loop reposts itself.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ViewTimeRangeSelection(Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_time_range_selection,
                this, true);

        this.viewSlider = (RelativeLayout) this.findViewById(R.id.slider);
        // Kept hidden until actionSlider has a real width to compute a position from, so it never
        // flashes at its default layout spot.
        viewSlider.setVisibility(GONE);
        this.btn_day = this.findViewById(R.id.btn_day);
        this.btn_week = this.findViewById(R.id.btn_week);
        this.btn_month = this.findViewById(R.id.btn_month);
        this.btn_year = this.findViewById(R.id.btn_year);

        this.text_day = (TextView)this.findViewById(R.id.text_day);
        this.text_week = (TextView)this.findViewById(R.id.text_week);
        this.text_month = (TextView)this.findViewById(R.id.text_month);
        this.text_year = (TextView)this.findViewById(R.id.text_year);

        this.initDATA();
        // Places the slider under the day segment (slot 3) at start; the label colors keep
        // whatever the layout sets.
        this.actionSlider(3);
    }

    private void initDATA() {
        this.btn_day.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               ViewTimeRangeSelection.this.actionBtnDay();
            }
        });

        this.text_week.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTimeRangeSelection.this.actionBtnWeek();
            }
        });

        this.text_month.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTimeRangeSelection.this.actionBtnMonth();
            }
        });

        this.text_year.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewTimeRangeSelection.this.actionBtnYear();
            }
        });
    }

    public void actionBtnDay() {
        this.text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        this.text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_year.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        // The listener is notified before the slider moves; the move is only posted, so the
        // animation starts after this method returns.
        if(this.listener != null) {
            this.listener.onBtnDayClick();
        }

        this.actionSlider(3);
    }


    public void actionBtnWeek() {
        this.text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        this.text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_year.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        if(this.listener != null) {
            this.listener.onBtnWeekClick();
        }
        this.actionSlider(2);
    }


    public void actionBtnMonth() {
        this.text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimary));
        this.text_year.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));

        if(this.listener != null) {
            this.listener.onBtnMonthClick();
        }
        this.actionSlider(1);

    }


    public void actionBtnYear() {
        this.text_day.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_week.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_month.setTextColor(getResources().getColor(R.color.EB_colorPrimaryDark));
        this.text_year.setTextColor(getResources().getColor(R.color.EB_colorPrimary));

        if(this.listener != null) {
            this.listener.onBtnYearClick();
        }

        this.actionSlider(0);
    }

    /**
     * Computes the slider's translationX as the center of quarter `index` minus half the slider
     * width, using integer division. For example, with width 400, index 2 and a slider width of
     * 40: 100*2 + 100 - 50 - 20 = 230.
     */
    private void actionSlider(final int index) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Not laid out yet: retry later
                if (ViewTimeRangeSelection.this.getWidth() == 0) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionSlider(index);

                        }
                    },300);
                    return;
                }
                ViewTimeRangeSelection.this.viewSlider = (RelativeLayout) ViewTimeRangeSelection.this.findViewById(R.id.slider);
                // The slider becomes visible the first time a real position can be computed.
                ViewTimeRangeSelection.this.viewSlider.setVisibility(VISIBLE);

                RelativeLayout.LayoutParams params = (LayoutParams) ViewTimeRangeSelection.this.viewSlider.getLayoutParams();
                int target = ViewTimeRangeSelection.this.getWidth() / 4 * index + ViewTimeRangeSelection.this.getWidth() / 4 - ViewTimeRangeSelection.this.getWidth() / 4 / 2 - params.width / 2;

                // A single target value animates from the current translationX, so repeated taps
                // slide from wherever the indicator is over 300 ms.
                ObjectAnimator animator = ObjectAnimator.ofFloat(ViewTimeRangeSelection.this.viewSlider, "translationX",target);
                animator.setDuration(300);
                animator.start();
            }
        });
    }

    //监听选择框
    public interface ViewTimeRangeSelectionListener {
        /**
         * Each callback fires after the labels are recolored and before the slider animation
         * starts.
         */
        void onBtnDayClick();
        void onBtnWeekClick();
        void onBtnMonthClick();
        void onBtnYearClick();
    }

}
