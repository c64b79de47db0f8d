/*
 * Animated dots beside a weak-signal message. start schedules a timer that posts changeDot to the
 * main thread every 200 ms, and changeDot writes the dot string to the left and right text views;
 * stop cancels that timer.
 */
package com.valbenia.engbird.module.history.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

import java.util.Timer;
import java.util.TimerTask;

public class ViewStatusRssiWeak extends RelativeLayout {

    private TextView textLeft;
    private TextView textCenter;
    private TextView textRight;
    /**
     * Number of dots shown next; shown values cycle 3, 4, 5, 6, 1, 2, 3 and so on.
     */
    private int dotCount = 3;// 点的数量
    private Handler mHandler = new Handler(Looper.getMainLooper());
    //定时器
    Timer mTimer;


    public ViewStatusRssiWeak(Context context, AttributeSet attrs) {
        super(context, attrs);
        //加载布局参数
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_status_rssi_weak, this, true);

        textLeft = (TextView) findViewById(R.id.text_left);
        textCenter = (TextView) findViewById(R.id.text_center);
        textRight = (TextView) findViewById(R.id.text_right);

    }

    private void changeDot() {

        String dot = "";
        for (int i = 0; i < dotCount; i++) {
            dot += ".";
        }

        // After six dots it wraps to one, so the text never holds more than six.
        if (dotCount < 6) {
            dotCount++;
        } else {
            dotCount = 1;
        }

        textLeft.setText(dot);
        textRight.setText(dot);
    }


    /**
     * Requires an earlier start, since a null mTimer throws NullPointerException. dotCount is
     * kept, so a restart resumes the cycle where it stopped.
     */
    public void stop() {
        mTimer.cancel();
    }

    public void start() {
        // Cancels a running timer so repeated start calls never leave two timers changing the
        // dots.
        if (null != mTimer) {
            mTimer.cancel();

        }
        mTimer = new Timer();

        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // UI thread
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeDot();
                    }
                });


            }
        }, 200, 200);
        //    延时200毫秒后开始执行   间隔200毫秒执行
    }

}
