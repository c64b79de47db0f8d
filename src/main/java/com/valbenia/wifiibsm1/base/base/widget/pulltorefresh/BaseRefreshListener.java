/*
 * Its owner must call finishRefresh after either callback to unlock the layout.
 */
package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh;

/**
 * Told by PullToRefreshLayout when a pull down or up passes its header or footer.
 */
public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
