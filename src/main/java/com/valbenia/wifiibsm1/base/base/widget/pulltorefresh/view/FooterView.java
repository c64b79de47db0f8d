package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh.view;

import android.view.View;

/**
 * 加载更多view
 */

public interface FooterView {

    /**
     * Returns the view to place as the footer; LoadMoreView returns itself.
     */
    View getView();

    /**
     * 进度
     * @param progress 已经下拉的高度
     * @param all 总下拉高度
     */
    void progress(float progress, float all);

    /**
     * 打开刷新界面
     */
    void begin();

    /**
     * Back to the idle look; LoadMoreView shows the arrow again and hides the progress bar.
     */
    void normal();
    /**
     * 显示正在刷新界面
     */
    void loading();

    /**
     * 刷新完成
     * @param progress 已经下拉的高度
     * @param all 总下拉高度
     */

    void finishing(float progress, float all);

}
