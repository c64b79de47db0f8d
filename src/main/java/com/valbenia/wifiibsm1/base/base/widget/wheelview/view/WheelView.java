/*
 * Draws a vertical picker of adapter items and turns drags and flings into one scroll offset,
 * totalScrollY, in pixels from the item at initPosition. Drags change the offset directly on the
 * UI thread. A fling hands motion to an InertiaTimerTask that runs every 5 ms on a private
 * executor. The main-thread handler repaints on message 1000 and settles on 2000. Settling rounds
 * the offset to a whole row, snaps to it and reports the index to the listener. onDraw derives
 * every row's index and position from that offset alone, so changing totalScrollY is all it takes
 * to move the wheel.
 */
package com.valbenia.wifiibsm1.base.base.widget.wheelview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.valbenia.wifiibsm1.base.base.widget.wheelview.adapter.WheelAdapter;
import com.valbenia.wifiibsm1.base.base.widget.wheelview.interfaces.IPickerViewData;
import com.valbenia.wifiibsm1.base.base.widget.wheelview.listener.OnItemSelectedListener;
import com.valbenia.wifiibsm1.base.base.widget.wheelview.timer.InertiaTimerTask;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wheel picker: drag or fling the items; it settles on the item nearest the centre line.
 */
public class WheelView extends View {
    /**
     * Rows that fit in the measured height; onDraw also paints one extra row above and below so
     * items sliding in at the edges show.
     */
    private static final int VISIBLE_ITEMS = 7;

    private WheelAdapter adapter;
    private OnItemSelectedListener onItemSelectedListener;
    /**
     * A single thread, so at most one inertia task runs; cancelFuture stops the old one before a
     * new fling or a touch-down.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> future;
    private final Paint paintOuter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintCenter = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private final float itemHeight;
    /**
     * Volatile because the executor thread may write it through setTotalScrollY while the UI
     * thread reads it in onDraw and settle.
     */
    private volatile int totalScrollY;
    private int initPosition;
    private boolean isLoop;
    private float lastY;

    /**
     * Bound to the main looper, so invalidate and settle run on the UI thread whichever thread
     * posts the message.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                invalidate();
            } else if (msg.what == 2000) {
                settle();
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 36 dp per row; at density 3 that is 108 px, the figure the examples below use.
        itemHeight = 36 * density;
        paintOuter.setColor(Color.GRAY);
        paintOuter.setTextSize(16 * density);
        paintOuter.setTextAlign(Paint.Align.CENTER);
        paintCenter.set(paintOuter);
        paintCenter.setColor(Color.BLACK);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                cancelFuture();
                // Starts at once and repeats 5 ms after each run ends until cancelled; the task
                // gets the view and the vertical fling speed.
                future = executor.scheduleWithFixedDelay(new InertiaTimerTask(WheelView.this, velocityY), 0, 5, TimeUnit.MILLISECONDS);
                return true;
            }
        });
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void cancelFuture() {
        if (future != null && !future.isCancelled()) {
            future.cancel(true);
            future = null;
        }
    }

    /**
     * Returns the main-looper handler instead of the view's own, so code that holds the view can
     * post 1000 or 2000 to it.
     */
    @Override
    public Handler getHandler() {
        return handler;
    }

    public int getTotalScrollY() {
        return totalScrollY;
    }

    public void setTotalScrollY(int totalScrollY) {
        this.totalScrollY = totalScrollY;
    }

    public boolean isLoop() {
        return isLoop;
    }

    public float getItemHeight() {
        return itemHeight;
    }

    public int getInitPosition() {
        return initPosition;
    }

    public int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    /**
     * Maps a row offset from initPosition to an adapter index. With looping, count 5, initPosition
     * 1 and offset -3 give index -2, and (-2 % 5 + 5) % 5 = 3. Without looping the index is
     * clamped to 0..count-1.
     */
    private int indexAt(int offset) {
        int count = getItemsCount();
        int index = initPosition + offset;
        if (isLoop) {
            return ((index % count) + count) % count;
        }
        return Math.max(0, Math.min(count - 1, index));
    }

    private void settle() {
        if (getItemsCount() == 0) {
            return;
        }
        // Nearest whole row: 250 px / 108 = 2.31, so offset 2.
        int offset = Math.round(totalScrollY / itemHeight);
        int index = indexAt(offset);
        // Without looping, the offset is rebuilt from the clamped index, so a drag past either end
        // pulls back to the first or last item. With looping, the offset is kept as it is so the
        // wheel does not jump by whole turns.
        totalScrollY = (int) ((isLoop ? offset : index - initPosition) * itemHeight);
        invalidate();
        if (onItemSelectedListener != null) {
            onItemSelectedListener.onItemSelected(index);
        }
    }

    private String textOf(Object item) {
        return item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at seven rows, 252 dp, whatever the parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), (int) (itemHeight * VISIBLE_ITEMS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        // floor rather than a cast, so negative offsets also round down: -50 / 108 gives first -1
        // and shift 58.
        int first = (int) Math.floor(totalScrollY / itemHeight);
        // Pixels moved past row first: 250 - 2 × 108 = 34.
        float shift = totalScrollY - first * itemHeight;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = initPosition + first + i;
            if (!isLoop && (index < 0 || index >= count)) {
                continue;
            }
            float y = centerY + i * itemHeight - shift;
            // A row within half an item of the centre gets the black paint. At shift 34 the row
            // for i = 0 is drawn 34 px above centre, which is within 54, so it is still black.
            boolean center = Math.abs(y - centerY) < itemHeight / 2;
            Paint paint = center ? paintCenter : paintOuter;
            // Subtracting half of descent plus ascent centres the glyphs vertically on y instead
            // of resting them on it.
            canvas.drawText(textOf(adapter.getItem(indexAt(first + i))), getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, paintOuter);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, paintOuter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector returns true on the lifting event of a fling, which skips the settle below
        // and leaves the motion to the inertia task.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                cancelFuture();
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Uses raw screen coordinates; moving the finger up makes the difference positive
                // and scrolls the items up.
                totalScrollY += (int) (lastY - event.getRawY());
                lastY = event.getRawY();
                invalidate();
                break;
            default:
                // Lift, cancel and every other action post a settle rather than settling at once.
                handler.sendEmptyMessage(2000);
                break;
        }
        return true;
    }
}
