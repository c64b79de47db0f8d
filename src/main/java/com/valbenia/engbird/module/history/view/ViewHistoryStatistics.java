/*
 * Three-column statistics panel. The constructor inflates the layout, looks up the left, centre
 * and right item views and fills them with average, maximum and minimum titles, fixed starting
 * numbers and the humidity unit. The set*Value methods later replace one column's number and unit,
 * and the title stays as set here.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.valbenia.engbird.R;

public class ViewHistoryStatistics extends RelativeLayout {

    public ViewHistoryStatisticsItem ItemLeft;
    public ViewHistoryStatisticsItem ItemCenter;
    public ViewHistoryStatisticsItem ItemRight;

    public ViewHistoryStatistics(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局参数
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics, this, true);

        // The casts require the layout to declare these ids as ViewHistoryStatisticsItem views;
        // any other view type makes the constructor throw ClassCastException.
        ItemLeft = (ViewHistoryStatisticsItem) findViewById(R.id.ItemLeft);
        ItemCenter = (ViewHistoryStatisticsItem) findViewById(R.id.ItemCenter);
        ItemRight = (ViewHistoryStatisticsItem) findViewById(R.id.ItemRight);

        initData(context);
    }

    /**
     * These numbers and the humidity unit stay visible until a caller passes real figures through
     * the setters.
     */
    private void initData(Context mContext) {
        ItemLeft.setTextTitle(mContext.getString(R.string.history_stat_avg));
        ItemLeft.setTextValue("55");
        ItemLeft.setTextUnit(mContext.getString(R.string.unit_hum));

        ItemCenter.setTextTitle(mContext.getString(R.string.history_stat_max));
        ItemCenter.setTextValue("75");
        ItemCenter.setTextUnit(mContext.getString(R.string.unit_hum));

        ItemRight.setTextTitle(mContext.getString(R.string.history_stat_min));
        ItemRight.setTextValue("43");
        ItemRight.setTextUnit(mContext.getString(R.string.unit_hum));

    }

    public void setLeftValue(float value, String unit) {
        // Rounds to two decimals using the default locale, so 55.456f becomes "55.46", or "55,46"
        // in a locale with comma decimals.
        String sValue = String.format("%.2f", value);
        ItemLeft.setTextValue(sValue);
        ItemLeft.setTextUnit(unit);
    }

    public void setCenterValue(float value, String unit) {
        String sValue = String.format("%.2f", value);
        ItemCenter.setTextValue(sValue);
        ItemCenter.setTextUnit(unit);
    }

    public void setRightValue(float value, String unit) {
        String sValue = String.format("%.2f", value);
        ItemRight.setTextValue(sValue);
        ItemRight.setTextUnit(unit);
    }
}
