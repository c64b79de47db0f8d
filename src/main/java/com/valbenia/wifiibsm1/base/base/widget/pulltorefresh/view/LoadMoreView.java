/*
 * Footer for load-more in a pull-to-refresh list. It is a FrameLayout that inflates the same
 * header layout and drives its label, arrow and progress bar through the FooterView calls. The
 * host calls progress during the drag, loading while data loads, and normal afterwards; begin and
 * finishing are empty. getView returns the frame itself.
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

public class LoadMoreView extends FrameLayout implements FooterView {
    private TextView tv;
    private ImageView arrow;
    private ProgressBar progressBar;

    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // The arrow turns the opposite way from the header view: 180 while short of 90%, and 0
        // from there on. With all = 100 it turns at 90, and the label switches at 90 as well,
        // since all minus 10 is also 90.
        if (progress / all >= 0.9f) {
            arrow.setRotation(0);
        } else {
            arrow.setRotation(180);
        }
        if (progress >= all - 10) {
            tv.setText(R.string.loosen_the_load_more);
        } else {
            tv.setText(R.string.loading_more);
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
        arrow.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        tv.setText(R.string.loading);
    }

    @Override
    public void normal() {
        // Resets to the idle look, showing the load-more label again.
        arrow.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        tv.setText(R.string.loading_more);
    }
}
