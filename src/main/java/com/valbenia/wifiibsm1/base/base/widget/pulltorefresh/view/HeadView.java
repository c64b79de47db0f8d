package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view;

import android.view.View;

/**
 * 下拉刷新view
 */

public interface HeadView {
    /**
     * Returns the view to place as the header; HeadRefreshView returns itself, so no wrapper is
     * added.
     */
    View getView();

    /**
     * 打开刷新界面
     */
    void begin();

    void loading();

    void normal();
    /**
     * 进度
     * @param progress 已经下拉的高度
     * @param all 总下拉高度
     */
    void progress(float progress, float all);

    /**
     * 刷新完成
     * @param progress 已经下拉的高度
     * @param all 总下拉高度
     */
    void finishing(float progress, float all);
}
