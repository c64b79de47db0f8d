/*
 * A single statistic cell of title, value and unit. The constructor inflates the layout and binds
 * three TextViews, and each setter writes its string into one of them unchanged.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewHistoryStatisticsItem extends RelativeLayout {

    private TextView text_title;
    private TextView text_value;
    private TextView text_unit;

    public ViewHistoryStatisticsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局参数
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_statistics_item, this, true);

        // A setter throws NullPointerException if its id is missing from the layout, because the
        // field stays null.
        text_title = (TextView) findViewById(R.id.text_title);
        text_value = (TextView) findViewById(R.id.text_value);
        text_unit = (TextView) findViewById(R.id.text_unit);
    }

    public void setTextTitle(String content){
        text_title.setText(content);
    }

    public void setTextValue(String content){
        text_value.setText(content);
    }

    public void setTextUnit(String content){
        text_unit.setText(content);
    }
}
