/*
 * A single row of the history log showing a temperature and a humidity reading, each with an up or
 * down trend arrow, the time of day, and either an edit icon or a mark icon. The constructor
 * inflates the layout and caches the child views. After that, the owner fills the row only through
 * the setters, which hold no other state.
 */
package com.valbenia.engbird.module.history.view.log;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewHistoryLogItem extends RelativeLayout {

    private TextView text_temp;
    private TextView text_temp_unit;

    private ViewGroup layout_temp;
    private ViewGroup layout_hum;

    private View ic_temp_arrow_up;
    private View ic_temp_arrow_down;

    private TextView text_hum;
    private TextView text_hum_unit;

    private View ic_hum_arrow_up;
    private View ic_hum_arrow_down;

    private TextView text_time;

    /**
     * Public so the owner can attach the click handler for editing this entry.
     */
    public View button_edit;
    private View ic_edit;
    private View ic_mark;


    public ViewHistoryLogItem(Context context, final AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_history_log_item,
                this, true);
        layout_temp = (ViewGroup)findViewById(R.id.layout_temp);
        text_temp = (TextView)findViewById(R.id.text_temp);
        text_temp_unit = (TextView)findViewById(R.id.text_temp_unit);
        ic_temp_arrow_up = (View)findViewById(R.id.ic_temp_arrow_up);
        ic_temp_arrow_down = (View)findViewById(R.id.ic_temp_arrow_down);

        layout_hum = (ViewGroup)findViewById(R.id.layout_hum);
        text_hum = (TextView)findViewById(R.id.text_hum);
        text_hum_unit = (TextView)findViewById(R.id.text_hum_unit);
        ic_hum_arrow_up = (View)findViewById(R.id.ic_hum_arrow_up);
        ic_hum_arrow_down = (View)findViewById(R.id.ic_hum_arrow_down);

        button_edit = (View)findViewById(R.id.button_edit);
        ic_edit = (View)findViewById(R.id.ic_edit);
        ic_mark = (View)findViewById(R.id.ic_mark);

        this.text_time = (TextView)findViewById(R.id.text_time);

    }

    /**
     * Formats the value to two decimals in the default locale, so 21.456 becomes "21.46". The sign
     * of trend picks the arrow: positive shows up, negative shows down, and zero hides both. The
     * three checks exclude each other, so exactly one branch runs.
     */
    public void setTempText(float val, String unit , int trend) {
        this.text_temp.setText(String.format("%.2f",val));
        this.text_temp_unit.setText(unit);
        if(trend > 0 ) {
            this.ic_temp_arrow_up.setVisibility(VISIBLE);
            this.ic_temp_arrow_down.setVisibility(GONE);
        }
        if(trend < 0 ) {
            this.ic_temp_arrow_up.setVisibility(GONE);
            this.ic_temp_arrow_down.setVisibility(VISIBLE);
        }
        if(trend == 0 ) {
            this.ic_temp_arrow_up.setVisibility(GONE);
            this.ic_temp_arrow_down.setVisibility(GONE);
        }

    }

    /**
     * Works the same way as setTempText, but for the humidity value, unit and arrows.
     */
    public void setHumText(float val, String unit , int trend ) {
        this.text_hum.setText(String.format("%.2f",val));
        this.text_hum_unit.setText(unit);
        if(trend > 0 ) {

            this.ic_hum_arrow_up.setVisibility(VISIBLE);
            this.ic_hum_arrow_down.setVisibility(GONE);
        }
        if(trend < 0 ) {

            this.ic_hum_arrow_up.setVisibility(GONE);
            this.ic_hum_arrow_down.setVisibility(VISIBLE);

        }
        if(trend == 0 ) {

            this.ic_hum_arrow_up.setVisibility(GONE);
            this.ic_hum_arrow_down.setVisibility(GONE);
        }
    }

    /**
     * A positive type shows the mark icon. Zero or any negative value shows the edit icon instead.
     */
    public void setLayoutSettingType(int type) {
        if(type > 0) {
            this.ic_edit.setVisibility(GONE);
            this.ic_mark.setVisibility(VISIBLE);
        }else {
            this.ic_edit.setVisibility(VISIBLE);
            this.ic_mark.setVisibility(GONE);
        }
    }

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Date. The time is formatted as
     * 24-hour HH:mm in the device's default time zone, so 3600 shows as 01:00 only on a UTC
     * device.
     */
    public void setTimeWithDateLine( long utcTimestamp) {
        Date target = new Date(utcTimestamp * 1000);
        SimpleDateFormat sdFormat = new SimpleDateFormat("HH:mm");
        String dateString = sdFormat.format(target);
        this.text_time.setText(dateString);
    }

    /**
     * Only hides the humidity block, so a later setHumText still updates its hidden children.
     */
    public void setOnlyTemp() {
        this.layout_hum.setVisibility(GONE);
    }

    /**
     * Removes the humidity children for good. The cached fields still point at the detached views,
     * so later setHumText calls change nothing on screen.
     */
    public void setEmptyHum() {
        this.layout_hum.removeAllViews();
    }

}
