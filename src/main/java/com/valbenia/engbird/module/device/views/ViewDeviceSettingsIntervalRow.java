/*
 * Settings list row showing a title, a check mark and a bottom border line. The constructor reads
 * the XML attributes titleText, isChecked and showBorderBottom, inflates the row layout into
 * itself and looks up the three child views. It then applies the flags through the same setCheck
 * and showBorderBottom methods that callers use later to change the row.
 */
package com.valbenia.engbird.module.device.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;

public class ViewDeviceSettingsIntervalRow extends RelativeLayout {

    private TextView textViewTitle;
    private ImageView imageViewCheck;
    private View borderBottom;

    private String titleText;
    private boolean isChecked;
    private boolean showBorderBottom;

    public ViewDeviceSettingsIntervalRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewDeviceSettingsIntervalRow, 0, 0);
        titleText = typedArray.getString(R.styleable.ViewDeviceSettingsIntervalRow_titleText);
        // Both flags default to true when the attribute is absent, so a row declared without them
        // starts checked and with its border showing.
        isChecked = typedArray.getBoolean(R.styleable.ViewDeviceSettingsIntervalRow_isChecked, true);
        showBorderBottom = typedArray.getBoolean(R.styleable.ViewDeviceSettingsIntervalRow_showBorderBottom, true);

        typedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_device_settings_interval_row, this, true);

        textViewTitle = (TextView)findViewById(R.id.title);
        textViewTitle.setText(titleText);

        imageViewCheck = (ImageView)findViewById(R.id.ic_check);
        borderBottom = (View)findViewById(R.id.border_bottom);

        // These calls touch the views found above, so they must come after the findViewById
        // lookups.
        setCheck(isChecked);
        showBorderBottom(showBorderBottom);
    }

    public void setTitle(String title){
        textViewTitle.setText(title);
    }

    /**
     * Unchecked uses GONE, so the check icon frees its space rather than leaving a blank gap.
     */
    public void setCheck(boolean checked){
        if (checked){
            imageViewCheck.setVisibility(VISIBLE);
        }else {
            imageViewCheck.setVisibility(GONE);
        }
    }

    public void showBorderBottom(boolean show){
        if(show) {
            borderBottom.setVisibility(VISIBLE);
        }else {
            borderBottom.setVisibility(GONE);
        }
    }

    /**
     * Builds an interval label from a count of seconds: under 60 it keeps seconds with the seconds
     * suffix, otherwise it integer-divides to minutes. For example 45 gives 45 plus the s string,
     * and 90 gives 1 plus the min string, dropping the remaining 30 seconds. Strings come from the
     * application context, not this view's context.
     */
    public String seconds2Title(int seconds){
        String rt = "";
        if (seconds < 60) {
            rt = seconds + MainApplication.getContext().getString(R.string.device_setting_interval_s);
        }else {
            rt = seconds / 60 + MainApplication.getContext().getString(R.string.device_setting_interval_min);
        }
        return rt;
    }
}
