/*
 * Pull-down header for a pull-to-refresh list. It is a FrameLayout that inflates a layout with a
 * text label, an arrow and a progress bar, and implements HeadView by updating those three
 * widgets. The host calls progress while the user drags, loading once refreshing starts, and
 * normal to reset; begin and finishing do nothing. getView returns the frame itself, so the host
 * adds this object directly.
 */
package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;

public class HeadRefreshView extends FrameLayout implements HeadView {
    private TextView tv;
    private ImageView arrow;
    private ProgressBar progressBar;

    public HeadRefreshView(Context context) {
        this(context, null);
    }

    public HeadRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HeadRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_header, null);
        this.addView(view);
        tv = view.findViewById(R.id.header_tv);
        arrow = view.findViewById(R.id.header_arrow);
        progressBar = view.findViewById(R.id.header_progress);
    }

    @Override
    public void begin() {
    }

    @SuppressLint("NewApi")
    @Override
    public void progress(float progress, float all) {
        // The two thresholds differ: with all = 200 the arrow flips at progress 180 (90%), but the
        // label changes only at 190 (all minus 10).
        if (progress / all >= 0.9f) {
            arrow.setRotation(180);
        } else {
            arrow.setRotation(0);
        }
        if (progress >= all - 10) {
            tv.setText(R.string.loosen_the_load_more);
        } else {
            tv.setText(R.string.loading_refresh);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void finishing(float progress, float all) {
    }

    @Override
    public void loading() {
        // Swaps the arrow for the spinner; normal undoes this and restores the pull label.
        arrow.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        tv.setText(R.string.loading);
    }

    @Override
    public void normal() {
        arrow.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        tv.setText(R.string.loading_refresh);
    }
}
