/*
 * Two-button switch between temperature and humidity: each switch method shows the chosen icon in
 * colour and the other in gray. The constructor only binds the icons, so until a switch method
 * runs they show the layout's images, and no current mode is stored.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbenia.engbird.R;

public class ViewHistoryTypeSwitch extends RelativeLayout {

    public ImageView imageView_ic_btn_temp;
    public ImageView imageView_ic_btn_hum;

    public ViewHistoryTypeSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局参数
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_history_type_switch, this, true);

        imageView_ic_btn_temp = (ImageView)findViewById(R.id.ic_btn_temp);
        imageView_ic_btn_hum = (ImageView)findViewById(R.id.ic_btn_hum);
    }

    /**
     * Both icons are set on each call, so repeating it leaves the same state.
     */
    public void switchToTemp(){
        this.setBtnGrayTemp(false);
        this.setBtnGrayHum(true);
    }

    public void switchToHum(){
        this.setBtnGrayTemp(true);
        this.setBtnGrayHum(false);
    }

    private void setBtnGrayTemp(boolean isGray){
        if(isGray){
            imageView_ic_btn_temp.setImageResource(R.mipmap.ic_history_btn_temp_gray);
        }else{
            imageView_ic_btn_temp.setImageResource(R.mipmap.ic_history_btn_temp);
        }
    }

    private void setBtnGrayHum(boolean isGray){
        if(isGray){
            imageView_ic_btn_hum.setImageResource(R.mipmap.ic_history_btn_hum_gray);
        }else{
            imageView_ic_btn_hum.setImageResource(R.mipmap.ic_history_btn_hum);
        }
    }
}
