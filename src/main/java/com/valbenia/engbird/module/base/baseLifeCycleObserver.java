/*
 * Tracks how long the app stayed paused, using values held on MainApplication.getIntance(). On
 * pause it records the current time. On resume it sets alertOffOn to true only when more than 500
 * ms have passed since the last recorded pause. Because the pause time is kept on the application
 * object and not on the activity, a pause in one activity followed by a quick resume in another
 * does not set the flag.
 */
package com.valbenia.engbird.module.base;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.valbenia.engbird.MainApplication;

public class baseLifeCycleObserver implements LifecycleObserver {
    private static final String TAG = "baseLifeCycleObserver";
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void connectListener() {
        Log.d(TAG, "connectListener:  --------   onResume");
        long lastTime = MainApplication.getIntance().lastOnPauseTime+500;
        // Example: with a pause at 1000 ms, a resume at 1300 ms compares 1500 < 1300 and leaves
        // the flag alone, while a resume at 1600 sets it.
        if(lastTime < System.currentTimeMillis()){
            MainApplication.getIntance().alertOffOn = true;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void disconnectListener() {
        Log.d(TAG, "disconnectListener: -------   onPause");
        MainApplication.getIntance().lastOnPauseTime= System.currentTimeMillis();
    }
}
