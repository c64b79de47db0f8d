/*
 * One calendar cell, made of a day-number text and a check image inflated from view_calendar_day;
 * ViewCalendar's adapter fills, checks or blanks it and sets its date.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.valbenia.engbird.R;

import java.util.Calendar;
import java.util.Date;

public class ViewCalendarDay extends RelativeLayout {
    public ViewCalendarDay(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_calendar_day, this, true);
        imageView = findViewById(R.id.imageView);
        textView = findViewById(R.id.textView);
    }

    /**
     * Midnight of the cell's day, set by ViewCalendar's adapter before it posts the cell; blank
     * leading cells are not given one.
     */
    public Date date;
    public Calendar calendar;
    private ImageView imageView;
    private TextView textView;

    /**
     * GONE rather than INVISIBLE, so a hidden check mark takes no layout space in the cell.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    /**
     * Changes only the text colour; the check mark and visibility stay as they are.
     */
    public void setGray(boolean gray) {
        if (gray) {
            textView.setTextColor(Color.GRAY);
        } else {
            textView.setTextColor(Color.BLACK);
        }
    }

    public void setText(int day) {
        textView.setText(String.valueOf(day));
        textView.setVisibility(VISIBLE);
    }

    public void hiddenAll() {
        // setText makes the text visible again when the cell is reused for a day.
        textView.setVisibility(GONE);
        imageView.setVisibility(GONE);
    }
}
