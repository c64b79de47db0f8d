/*
 * Pair of icons for the inside and outside probe of the current measurement. changeMainType
 * chooses the humidity or temperature icon set and re-enables both probes. enableTypeIn and
 * enableTypeOut swap an icon between its normal and gray image and record the flag that
 * getStatusIn and getStatusOut return. The view starts in humidity mode with both probes enabled.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbenia.engbird.R;

public class ViewHistorySubTypeSwitch extends RelativeLayout {

    public ImageView imageView_ic_btn_in;
    public ImageView imageView_ic_btn_out;
    /**
     * Only ever "hum" or "temp", because changeMainType maps any other string to "temp".
     */
    private String mainType = "hum";//temp or hum
    private boolean enableIn = false;
    private boolean enableOut = false;

    public ViewHistorySubTypeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局参数
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_sub_type_switch, this, true);

        imageView_ic_btn_in = (ImageView) findViewById(R.id.ic_btn_in);
        imageView_ic_btn_out = (ImageView) findViewById(R.id.ic_btn_out);
        // Without this call both flags would stay false and no probe icon would be chosen from
        // code.
        this.changeMainType("hum");

    }

    public void changeMainType(String type) {
        // The method is called on the argument, so a null type throws NullPointerException.
        if (type.equals("hum")) {
            this.mainType = "hum";
        } else {
            this.mainType = "temp";
        }

        // Changing the type always re-enables both probes, discarding earlier gray states.
        this.enableTypeIn(true);
        this.enableTypeOut(true);
    }

    /**
     * 设定指定探头，湿度或温度 置灰
     */
    public void enableTypeIn(boolean enable) {
        // Since mainType holds only "hum" or "temp", exactly one of the two blocks runs.
        if (mainType.equals("hum")) {
            if (enable) {
                imageView_ic_btn_in.setImageResource(R.mipmap.ic_history_btn_hum_in);
            } else {
                imageView_ic_btn_in.setImageResource(R.mipmap.ic_history_btn_hum_in_gray);
            }
        }

        if (mainType.equals("temp")) {
            if (enable) {
                imageView_ic_btn_in.setImageResource(R.mipmap.ic_history_btn_temp_in);
            } else {
                imageView_ic_btn_in.setImageResource(R.mipmap.ic_history_btn_temp_in_gray);
            }
        }

        // The flag is recorded whatever the type, so the getters report the last requested state.
        this.enableIn = enable;
    }

    /**
     * 设定指定探头，湿度或温度 置灰
     */
    public void enableTypeOut(boolean enable) {
        if (mainType.equals("hum")) {
            if (enable) {
                imageView_ic_btn_out.setImageResource(R.mipmap.ic_history_btn_hum_out);
            } else {
                imageView_ic_btn_out.setImageResource(R.mipmap.ic_history_btn_hum_out_gray);
            }
        }

        if (mainType.equals("temp")) {
            if (enable) {
                imageView_ic_btn_out.setImageResource(R.mipmap.ic_history_btn_temp_out);
            } else {
                imageView_ic_btn_out.setImageResource(R.mipmap.ic_history_btn_temp_out_gray);
            }
        }

        this.enableOut = enable;
    }

    /**
     * 获取主探头的类型 "hum" or "temp"
     */
    public String getMainType() {
        return this.mainType;
    }

    /**
     * 获取内部探头的当前开启状态
     */
    public boolean getStatusIn() {
        return this.enableIn;
    }

    /**
     * 获取外部探头的当前开启状态
     */
    public boolean getStatusOut() {
        return this.enableOut;
    }
}
