/*
 * Tests two touch-driven widgets with synthetic gestures. WheelView should settle on a whole item
 * after either a slow drag or a fling, and PullToRefreshLayout from activity_main should refresh
 * only when pulled past its header. Both tests build a bare Activity and idle the main looper so
 * the views are measured. They then feed in drag events and check the resulting scroll,
 * translation, callbacks and header text.
 */
package com.valbenia.wifiibsm1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.BaseRefreshListener;
import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.PullToRefreshLayout;
import com.valbenia.wifiibsm1.base.base.widget.wheelview.adapter.WheelAdapter;
import com.valbenia.wifiibsm1.base.base.widget.wheelview.view.WheelView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAndWidgetsTest {

    /** Drags from y0 to y1 in steps of 10 ms over the given time. */
    private static void drag(View v, float y0, float y1, int steps, int stepMs) {
        // All events share the down time t, and each move comes stepMs after the last and covers
        // an equal share of the distance. The event times therefore set the speed the widget
        // measures.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        for (int i = 1; i <= steps; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * stepMs, MotionEvent.ACTION_MOVE, 50, y0 + (y1 - y0) * i / steps, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * stepMs, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    @Test
    public void wheelSettlesOnTheItemAFlingEndsNear() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WheelView wheel = new WheelView(activity);
        wheel.setAdapter(new WheelAdapter<String>() {
            public int getItemsCount() { return 200; }
            public String getItem(int index) { return "item " + index; }
            public int indexOf(String o) { return -1; }
        });
        List<Integer> picked = new ArrayList<>();
        wheel.setOnItemSelectedListener(picked::add);
        activity.setContentView(wheel);
        // Idling lays out the wheel so that getItemHeight is known.
        shadowOf(Looper.getMainLooper()).idle();
        float h = wheel.getItemHeight();

        // A slow drag of 1.4 items settles on item 1.
        drag(wheel, 300, 300 - 1.4f * h, 10, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1), picked);
        assertEquals((int) h, wheel.getTotalScrollY());

        // A fast fling runs on at the capped speed: v/100 px a tick, slowing by 20 a tick.
        int inertia = 0;
        // Adds v / 100 for v from 2000 down to 40. Integer division drops the remainders, so the
        // total is 20 + 5 × (19 + 18 + … + 1) = 970 px.
        for (int v = 2000; v > 20; v -= 20) {
            inertia += v / 100;
        }
        int start = wheel.getTotalScrollY();
        // Moving 300 px in 30 ms is far above the cap, so the inertia starts from the capped 2000.
        drag(wheel, 400, 100, 3, 10);
        // Polls every 10 ms, up to 300 times, until a second selection arrives.
        for (int i = 0; i < 300 && picked.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Where the drag's 300 px and the inertia leave the wheel, rounded to the nearest item.
        int expected = Math.round((start + 300 + inertia) / h);
        assertEquals(List.of(1, expected), picked);
        assertEquals((int) (expected * h), wheel.getTotalScrollY());
    }

    @Test
    public void pullPastTheHeaderRefreshesAndFinishRestores() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_main);
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefreshLayout layout = activity.findViewById(R.id.homepage_pulltorefresh);
        // A one-element array lets the anonymous listener count refreshes.
        int[] refreshes = new int[1];
        layout.setRefreshListener(new BaseRefreshListener() {
            public void refresh() { refreshes[0]++; }
            public void loadMore() { }
        });
        View list = activity.findViewById(R.id.home_recycleview);
        TextView label = layout.findViewById(R.id.header_tv);
        // The header view is the label's grandparent, and its height sets both drag distances
        // below.
        View head = (View) label.getParent().getParent();
        int headHeight = head.getHeight();
        assertTrue(headHeight > 0);

        // Half the header height is not enough: there is no refresh, and the list returns to rest.
        drag(layout, 10, 10 + headHeight / 2f, 5, 20);
        assertEquals(0, refreshes[0]);
        assertEquals(0f, list.getTranslationY(), 0f);

        // Pulling 20 px past the header starts one refresh and holds the list one header height
        // down, showing the loading text.
        drag(layout, 10, 10 + headHeight + 20, 5, 20);
        assertEquals(1, refreshes[0]);
        assertEquals(headHeight, list.getTranslationY(), 0f);
        assertEquals(activity.getString(R.string.loading), label.getText().toString());

        // Ending the refresh puts the list back, hides the header and restores its pull text.
        layout.finishRefresh();
        assertEquals(0f, list.getTranslationY(), 0f);
        assertEquals(View.INVISIBLE, head.getVisibility());
        assertEquals(activity.getString(R.string.loading_refresh), label.getText().toString());
    }
}
