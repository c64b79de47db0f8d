/*
 * Runs one EZ-mode Wi-Fi pairing attempt through the Tuya activator, using the SSID, password and
 * token from the intent, while a spinning image and a 90-second elapsed counter show progress. The
 * wait ends in one of two ways. Either onActiveSuccess stops the animation and timer and shows a
 * success dialog that leads to WifiActivity, or the timer runs out, stops the activator and shows
 * a not-found dialog that closes this screen. The activator, animator and timer are fields so that
 * onDestroy can stop all three however the screen is left.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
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
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.base.base.utils.ActivityManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.builder.ActivatorBuilder;
import com.tuya.smart.sdk.api.ITuyaActivator;
import com.tuya.smart.sdk.api.ITuyaSmartActivatorListener;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class IbsFastConfigActivity extends BaseActivity implements ITuyaSmartActivatorListener {
    private ImageView progressImage;
    private TextView timeText;
    private LinearLayout cancelLayout;

    private ObjectAnimator rotateAnim;
    private CountDownTimer searchCountDownTimer;

    private String wifiId;
    private String pwd;
    private String token;

    /**
     * Created and started in configEZ, and its listener callbacks arrive on this activity.
     */
    private ITuyaActivator mTuyaActivator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibs_fast_config);

        wifiId = getIntent().getStringExtra("wifiId");
        pwd = getIntent().getStringExtra("pwd");
        token = getIntent().getStringExtra("token");

        // Pairing starts before the views, animator and timer are set up, because it needs only
        // the three intent values.
        configEZ(wifiId, pwd, token);

        progressImage = (ImageView)findViewById(R.id.iv_config_progress);
        timeText = (TextView)findViewById(R.id.tv_bluetooth_search_time);
        cancelLayout = (LinearLayout)findViewById(R.id.ll_bluetooth_search_cancel);

        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing leads to onDestroy, which stops the activator, the animator and the
                // timer.
                finish();
            }
        });

        // The image makes one full turn per second at constant speed and repeats without end,
        // until it is paused or cancelled.
        rotateAnim = ObjectAnimator.ofFloat(progressImage, "rotation", 0.0f, 360f);
        rotateAnim.setDuration(1000);
        rotateAnim.setInterpolator(new LinearInterpolator());
        rotateAnim.setRepeatCount(ValueAnimator.INFINITE);
        rotateAnim.setRepeatMode(ObjectAnimator.RESTART);
        rotateAnim.start();

        // 90 second search, showing elapsed seconds as "NN/90"
        searchCountDownTimer = new CountDownTimer(90000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Elapsed whole seconds, because integer division drops the fraction of the
                // remaining time. For example, 84500 ms left gives 84, and 90 - 84 shows "06/90";
                // a first tick near 89999 ms shows "01/90".
                int time = (int)(90 - millisUntilFinished / 1000);
                // Pads single digits so the counter always shows two digits.
                if (time < 10) {
                    timeText.setText("0" + time + "/90");
                } else {
                    timeText.setText(time + "/90");
                }
            }

            @Override
            public void onFinish() {
                // Set here because no tick reports the full 90.
                timeText.setText("90/90");
                // Pausing rather than cancelling leaves the image at its current angle.
                rotateAnim.pause();
                // The activator's own time-out is longer; stopped here, it can't pair a device
                // behind the not-found dialog.
                if (mTuyaActivator != null) {
                    mTuyaActivator.stop();
                }
                showNotFoundNotice();
            }
        }.start();
    }

    private void configEZ(String ssid, String pwd, String token) {
        // The not-found dialog is driven only by the 90-second timer, not by this SDK timeout,
        // because onError does nothing. The timer stops the activator when it ends.
        mTuyaActivator = TuyaHomeSdk.getActivatorInstance().newActivator(new ActivatorBuilder()
                .setSsid(ssid)
                .setContext(this)
                .setPassword(pwd)
                .setActivatorModel(ActivatorModelEnum.TY_EZ)
                .setTimeOut(100L)
                .setToken(token)
                .setListener(this));

        mTuyaActivator.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTuyaActivator != null) {
            mTuyaActivator.stop();
            // After stop, onDestroy releases the activator's own resources.
            mTuyaActivator.onDestroy();
        }

        rotateAnim.cancel();
        // Cancelling the timer keeps onFinish from running and showing a dialog after this
        // activity is destroyed.
        searchCountDownTimer.cancel();
    }

    @Override
    public void onError(String errorCode, String errorMsg) {

    }

    @Override
    public void onActiveSuccess(DeviceBean devResp) {
        rotateAnim.pause();
        // Cancelling the timer keeps onFinish from stopping the activator and showing the
        // not-found dialog over the success dialog.
        searchCountDownTimer.cancel();
        showPairSuccessNotice();
    }

    @Override
    public void onStep(String step, Object data) {

    }

    private void showPairSuccessNotice() {
        // Skips the dialog if the activity is already finishing, for example after Cancel, so no
        // dialog is attached to a window that is closing.
        if (isFinishing()) {
            return;
        }

        View view = View.inflate(this, R.layout.dialog_bluetooth_pair_success, null);
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        dialog.setContentView(view);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // 60 percent of the screen width, for example 648 px on a 1080 px display.
        params.width = (int) (width * 0.6);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back does the same as tapping the success icon. Returning false leaves the key
                // unconsumed, so the dialog's own Back handling also runs.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    Intent intent = new Intent(IbsFastConfigActivity.this, WifiActivity.class);
                    startActivity(intent);

                    // The app manager is asked to finish every activity except WifiActivity, the
                    // screen just started.
                    ActivityManager.getAppManager().finishAllActivityExcept(WifiActivity.class);
                }
                return false;
            }
        });

        dialog.show();

        dialog.findViewById(R.id.iv_pair_success).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(IbsFastConfigActivity.this, WifiActivity.class);
                startActivity(intent);

                ActivityManager.getAppManager().finishAllActivityExcept(WifiActivity.class);
            }
        });
    }

    private void showNotFoundNotice() {
        if (isFinishing()) {
            return;
        }

        // Reuses a general notice layout; its icon and text are replaced with the not-found
        // content after show().
        View view = View.inflate(this, R.layout.dialog_bbq_device_low_battery, null);
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        dialog.setContentView(view);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (width * 0.6);
        dialog.getWindow().setAttributes(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back closes the whole screen, not only the dialog.
                    finish();
                }
                return false;
            }
        });

        dialog.show();
        ImageView icon = (ImageView)dialog.findViewById(R.id.iv_bbq_dialog_icon);
        icon.setImageResource(R.mipmap.icon_bluetooth_not_found);
        TextView content = (TextView)dialog.findViewById(R.id.tv_bbq_dialog_content);
        content.setText(getString(R.string.bluetooth_not_found_notice));
        dialog.findViewById(R.id.iv_bbq_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so it does not stay attached to the
                // finishing activity.
                dialog.dismiss();
                finish();
            }
        });
    }
}
