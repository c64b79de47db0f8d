/*
 * A plain EditText with only the constructor used for layout inflation, so it is created from XML
 * rather than from code with a context alone.
 */
package com.valbenia.wifiibsm1.base.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The time zone list's search box.
 */
public class TimeZoneSearchEditText extends EditText {

    public TimeZoneSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
