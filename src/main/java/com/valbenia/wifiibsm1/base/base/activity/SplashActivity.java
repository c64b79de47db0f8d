/*
 * Shows the splash layout, creates the notification channel, and after one second routes by login
 * state. A logged-in user gets an FCM token registered for push and opens WifiActivity; anyone
 * else opens SelectTypeActivity. Both routes finish the splash, so back never returns to it.
 */
package com.valbenia.wifiibsm1.base.base.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.valbenia.wifiibsm1.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        createNotificationChannel();

        splashToActivity();
    }

    private void splashToActivity() {
        //创建一个延迟需要执行的操作
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //判断用户是否登录
                if (TuyaHomeSdk.getUserInstance().isLogin()) {
                    // The token fetch runs asynchronously and does not delay navigation, so its
                    // result may arrive after the splash has finished.
                    initFcmToken();
                    gotoWifiDevice();
                } else {
                    gotoSelectType();
                }
            }
        };

        //执行延迟操作
        new Handler().postDelayed(runnable, 1000);
    }

    /**
     * 跳转到设备列表
     */
    private void gotoWifiDevice() {
        Intent intent = new Intent(this, WifiActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * 跳转到设备类型选择页
     */
    private void gotoSelectType() {
        startActivity(new Intent(this, SelectTypeActivity.class));


        finish();
    }

    private void initFcmToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed token fetch just skips push registration, and the registration result
                // is ignored in both callbacks.
                if (!task.isSuccessful()) {
                    return;
                }
                // Get new Instance ID token
                String token = task.getResult().getToken();

                TuyaHomeSdk.getPushInstance().registerDevice(token, "fcm", new IResultCallback() {
                    @Override
                    public void onError(String code, String error) {

                    }

                    @Override
                    public void onSuccess() {

                    }
                });
            }
        });
    }

    /**
     * 创建通知渠道
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26 on, so older versions skip this. Running it
        // on every launch is harmless, because Android keeps an existing channel's sound and
        // importance when the same id is created again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,
                            channelName, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Firebase Cloud Message appear in this channel");
            // Sets a raw resource as the channel's sound through an android.resource URI built
            // from the package name.
            notificationChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/alarm_sound"), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
