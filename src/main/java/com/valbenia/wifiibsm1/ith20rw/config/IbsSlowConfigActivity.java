/*
 * Provisions a device over Wi-Fi in the Tuya SDK's AP mode while animating a round progress view.
 * onCreate reads the SSID, password and token from intent extras, starts a 100-second timer and
 * then starts the activator with this activity as listener. SDK callbacks set the three step flags
 * and swap the running timer for shorter, faster ones. When a timer finishes, those flags decide
 * between the success dialog, another slow timer, or the not-found dialog plus stopping the
 * activator. The progress field is shared by every timer instance, so the bar keeps climbing
 * across swaps instead of restarting.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.base.base.utils.ActivityManager;
import com.valbenia.wifiibsm1.base.base.widget.ApConfigRoundProgressView;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

/**
 * 慢速配网界面
 */
public class IbsSlowConfigActivity extends BaseActivity  implements ITuyaSmartActivatorListener {

    private MyCountDownTimer countDownTimer;
    /**
     * Progress in tenths of a percent: 0 to 1000 maps to 0 to 100 on the view. It starts at 10,
     * which shows 1%.
     */
    private int progress = 10;
    private ITuyaActivator mTuyaActivator;

    private LinearLayout cancelLayout;
    private ApConfigRoundProgressView progressBar;

    private String wifiId;
    private String pwd;
    private String token;
    /**
     * Set only by the SDK callbacks and read by MyCountDownTimer.onFinish: 1 means device found, 2
     * means bind succeeded, 3 means activation succeeded.
     */
    private boolean isStep1;
    private boolean isStep2;
    private boolean isStep3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibs_slow_config);
        wifiId=getIntent().getStringExtra("wifiId");
        pwd=getIntent().getStringExtra("pwd");
        token=getIntent().getStringExtra("token");
        cancelLayout = (LinearLayout) findViewById(R.id.ll_bluetooth_search_cancel);
        progressBar = (ApConfigRoundProgressView) findViewById(R.id.iv_config_progress);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Slow phase: 100 s in 100 ms ticks. onTick adds 1 per tick here, so the bar gains about
        // 1% per second.
        countDownTimer = new MyCountDownTimer(100*1000,100);
        countDownTimer.start();
        configAP(wifiId,pwd,token);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownTimer!=null){
            countDownTimer.cancel();
        }
        if (mTuyaActivator != null) {
            mTuyaActivator.stop();
            mTuyaActivator.onDestroy();
        }
    }



    /**
     * Builds a TY_AP-mode activator that reports back through this activity's listener methods,
     * and keeps it in mActivator so both onDestroy and the timer's failure branch can stop and
     * destroy it.
     */
    private void configAP(String ssid, String password,String token){
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder()
                .setSsid(ssid)
                .setContext(this)
                .setPassword(password)
                .setActivatorModel(ActivatorModelEnum.TY_AP)
                .setTimeOut(100L)
                .setToken(token)
                .setListener(this));
        mTuyaActivator.start();
    }

    @Override
    public void onError(String errorCode, String errorMsg) {
        // Only shows the message. The timer keeps running, and the step flags still decide the
        // outcome when it ends.
        Toast.makeText(this,errorMsg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActiveSuccess(DeviceBean devResp) {
        // Swaps to a 5 s timer with 50 ms ticks, which adds 10 (1%) per tick. From 300 it needs 71
        // ticks, about 3.6 s, to pass 1000, so onTick forces onFinish and the isStep3 branch shows
        // the success dialog.
        isStep3=true;
        countDownTimer.cancel();
        countDownTimer = new MyCountDownTimer(5000,50);
        countDownTimer.start();
    }

    @Override
    public void onStep(String step, Object data) {
        // A reported step speeds the bar up only while it is below 70%: a 1 s fast timer adds
        // about 200, e.g. 150 becomes 350. When that timer ends, onFinish sees the step flag and
        // returns to the slow 100 s timer from the new value.
        if (step.equals("device_find")){
            isStep1=true;
            if (progress<700){
                countDownTimer.cancel();
                countDownTimer = new MyCountDownTimer(1000,50);
                countDownTimer.start();
            }
        }else if (step.equals("device_bind_success")){
            isStep2=true;
            if (progress<700){
                countDownTimer.cancel();
                countDownTimer = new MyCountDownTimer(1000,50);
                countDownTimer.start();
            }
        }

    }

    /**
     * An inner class, so every instance reads and writes the activity's progress, flags and
     * current timer. It stores its own total duration to choose its step size.
     */
    class MyCountDownTimer extends CountDownTimer {

        private long time;

        /**
         * @param millisInFuture    The number of millis in the future from the call
         *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
         *                          is called.  可由计时器将总时间减去经过了多少秒
         * @param countDownInterval The interval along the way to receive
         *                          {@link #onTick(long)} callbacks.
         */
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            time=millisInFuture;
        }

        @Override
        public void onFinish() {
            // Success takes priority over the intermediate steps. With neither step flag set, the
            // device was never found.
            if (isStep3){
                showPairSuccessNotice();
            }else if (isStep2||isStep1){
                // progress is not reset here, so the new slow timer continues from where the bar
                // stands.
                countDownTimer = new MyCountDownTimer(100*1000,100);
                countDownTimer.start();
            }else {
                showNotFoundNotice();
                if (mTuyaActivator!= null) {
                    mTuyaActivator.stop();
                    mTuyaActivator.onDestroy();
                }
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Timers shorter than 100 s (the 1 s and 5 s ones) step by 10 per tick. The 100 s
            // timer steps by 1.
            if (time<100*1000){

                progress+=10;
            }else {
                progress+=1;
            }
            // Tenths to percent, e.g. 455 becomes 45.5.
            progressBar.setProgress(progress/10.f);
            // Once past 100%, the finish branch runs at once instead of waiting out the timer's
            // remaining time.
            if (progress>1000){
                countDownTimer.onFinish();
                countDownTimer.cancel();
            }


        }
    }

    /**
     * 设备配网成功
     */
    private void showPairSuccessNotice(){
        // A tap on cancel finishes the activity while the timer can still complete. Without this
        // guard, a dialog would be shown on a closing window.
        if (isFinishing())
            return;
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        dialog.setContentView(View.inflate(this, R.layout.dialog_bluetooth_pair_success, null));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Dialog width is 60% of the screen, e.g. 1080 px gives 648.
        params.width = (int) (width * 0.6);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back and the success icon both open WifiActivity and then close every other
                // activity through ActivityManager. Returning false leaves the key event
                // unconsumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    Intent wifiDeviceIntent=new Intent(IbsSlowConfigActivity.this,WifiActivity.class);
                    startActivity(wifiDeviceIntent);
                    ActivityManager.getAppManager().finishAllActivityExcept(WifiActivity.class);
                }
                return false;
            }
        });
        dialog.show();;
        dialog.findViewById(R.id.iv_pair_success).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Intent wifiDeviceIntent=new Intent(IbsSlowConfigActivity.this,WifiActivity.class);
                startActivity(wifiDeviceIntent);
                ActivityManager.getAppManager().finishAllActivityExcept(WifiActivity.class);
            }
        });
    }

    /**
     * 配网未成功
     */
    private void showNotFoundNotice(){
        if (isFinishing())
            return;
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        // Reuses a generic dialog layout; its icon and text are replaced after show() with the
        // not-found image and message.
        dialog.setContentView(View.inflate(this, R.layout.dialog_bbq_device_low_battery, null));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (width * 0.6);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Here back and the cancel icon only finish this screen, returning to
                    // whichever activity started it.
                    IbsSlowConfigActivity.this.finish();
                }
                return false;
            }
        });
        dialog.show();
        ((ImageView)dialog.findViewById(R.id.iv_bbq_dialog_icon)).setImageResource(R.mipmap.icon_bluetooth_not_found);
        ((TextView)dialog.findViewById(R.id.tv_bbq_dialog_content)).setText(getString(R.string.bluetooth_not_found_notice));
        dialog.findViewById(R.id.iv_bbq_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                IbsSlowConfigActivity.this.finish();
            }
        });
    }

}
