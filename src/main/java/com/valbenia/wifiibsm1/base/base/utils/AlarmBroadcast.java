/*
 * Handles the "TIMER_ACTION" broadcast for a device timer. It first clears that timer's saved
 * entries in the app's shared preferences, under keys built from devId plus number. It then builds
 * a notification from the title and content extras, and tapping it opens SplashActivity with devId
 * and productId. The notification builder is chosen by SDK level. The notification is posted only
 * when BaseParams.isAppForeground reports the app is not in front, and each post takes a fresh id
 * from a static counter.
 */
package com.valbenia.wifiibsm1.base.base.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.SplashActivity;

public class AlarmBroadcast extends BroadcastReceiver {
    /**
     * Static, so it starts again at 1 when the process restarts; within one process each post gets
     * a new id and earlier notifications are not replaced.
     */
    private static int NOTIFICATION_ID=1;//通知的id，每次发送后递增


    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if ("TIMER_ACTION".equals(intent.getAction())) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            //实例化通知
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            //设置通知属性
            String content = intent.getStringExtra("content");
            String title = intent.getStringExtra("title");
            String devId = intent.getStringExtra("devId");
            String productId = intent.getStringExtra("productId");
            // Number defaults to 1 and is joined to devId to form the keys, so devId "abc" with
            // number 2 uses "abc2clock_time".
            int number = intent.getIntExtra("number", 1);
            //设置通知点击事件
            Intent i = new Intent(context, SplashActivity.class);
            // A null string removes the key, and the interval is reset to 0. commit writes
            // synchronously, so the entries are gone before the notification is built, even if
            // nothing is posted later.
            editor.putString(devId + number + "clock_time", null);
            editor.putLong(devId + number + "clock_interval_time", 0);
            editor.putString(devId + number + "clock_content", null);
            editor.commit();
            i.putExtra("devId", devId);
            i.putExtra("productId", productId);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
            // alarm, so its extras are replaced by those of the latest alarm.
            PendingIntent pIntent = PendingIntent.getActivity(context, 1, i, PendingIntent.FLAG_UPDATE_CURRENT);

            // Android 8.0 and later need a channel. Creating an existing channel again leaves its
            // sound and light settings as first created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("alarm_channel", "notice", NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.setDescription("just show notice");
                channel.enableLights(true);//开启通知指示灯
                channel.setLightColor(Color.GREEN); //指示灯颜色
                channel.enableVibration(false); //关闭振动
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/"+"beep_1"), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                notificationManager.createNotificationChannel(channel);
                Notification.Builder builder = new Notification.Builder(context, "alarm_channel");
                builder.setAutoCancel(true)
                        .setContentIntent(pIntent)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setOngoing(false)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setWhen(System.currentTimeMillis());
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setContentTitle(title)
                        .setContentText(content)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/"+"beep_1"))
                        .setWhen(System.currentTimeMillis());
                notification = builder.build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setAutoCancel(true)
                        .setContentIntent(pIntent)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setOngoing(false)
                        .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/"+"beep_1"))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setWhen(System.currentTimeMillis());
                notification = builder.build();
            }

            //通过通知管理器发送通知
            if (notification != null && !BaseParams.isAppForeground(context)) {
                notificationManager.notify(NOTIFICATION_ID++, notification);
            }


        }
    }
}
