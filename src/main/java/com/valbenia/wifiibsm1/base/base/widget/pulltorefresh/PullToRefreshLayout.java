/*
 * Moves the wrapped child and a header or footer together with a drag. On release it either locks
 * at the header's or footer's height, shows loading and calls the listener, or springs back.
 * onInterceptTouchEvent takes the gesture only past the touch slop, where the child cannot scroll
 * further, and onTouchEvent then drives move. Once loading, touches here do nothing until
 * finishRefresh resets the state and the position.
 */
package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view.FooterView;
import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view.HeadRefreshView;
import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view.HeadView;
import com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view.LoadMoreView;

/**
 * Wraps one scrolling child: pulled down at its top past the header it refreshes, pulled up at
 * its bottom past the footer it loads more.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final HeadView headView;
    private final FooterView footerView;
    private final int touchSlop;
    private View childView;
    private BaseRefreshListener refreshListener;
    /**
     * Shared by both handlers, so after an intercept the offset includes the slop already dragged.
     */
    private float downY;
    /**
     * Above 0 the child is pulled down by that much, below 0 pulled up.
     */
    private float offset;
    /**
     * 0 is idle; the state set by a release past the header or footer is cleared only by
     * finishRefresh.
     */
    private int state;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headView = new HeadRefreshView(context);
        footerView = new LoadMoreView(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child from the layout file must come first; the header and footer are added after
        // it.
        childView = getChildAt(0);
        addView(headView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        addView(footerView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        move(0);
    }

    public void setRefreshListener(BaseRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    public void finishRefresh() {
        state = 0;
        headView.normal();
        footerView.normal();
        move(0);
    }

    private void move(float offset) {
        this.offset = offset;
        childView.setTranslationY(offset);
        View head = headView.getView();
        View foot = footerView.getView();
        head.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        foot.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        // The header's bottom follows the child's top, and the footer's top follows the child's
        // bottom.
        head.setTranslationY(offset - head.getHeight());
        foot.setTranslationY(offset + foot.getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && state == 0) {
            float dy = ev.getY() - downY;
            // Down with the child at its top, or up with it at its bottom; a down at 100 then a
            // move to 150 with slop 24 is taken.
            return dy > touchSlop && !childView.canScrollVertically(-1)
                    || dy < -touchSlop && !childView.canScrollVertically(1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (state != 0) {
            return true;
        }
        float headHeight = headView.getView().getHeight();
        float footHeight = footerView.getView().getHeight();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                move(ev.getY() - downY);
                if (offset > 0) {
                    headView.progress(offset, headHeight);
                } else {
                    // A zero offset lands here too and reports no progress.
                    footerView.progress(-offset, footHeight);
                }
                break;
            // Any other action, UP and CANCEL among them, ends the drag.
            default:
                // With a 60 px header, a release at 75 locks at 60 and calls refresh, while a
                // release at 40 springs back; a header not yet laid out never fires.
                if (offset >= headHeight && headHeight > 0) {
                    state = State.REFRESH;
                    move(headHeight);
                    headView.loading();
                    if (refreshListener != null) {
                        refreshListener.refresh();
                    }
                } else if (-offset >= footHeight && footHeight > 0) {
                    state = State.LOADMORE;
                    move(-footHeight);
                    footerView.loading();
                    if (refreshListener != null) {
                        refreshListener.loadMore();
                    }
                } else {
                    move(0);
                }
                break;
        }
        return true;
    }
}
