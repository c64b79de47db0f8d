/*
 * Holds two int codes, REFRESH and LOADMORE, plus a source-retained annotation type named for
 * them.
 */
package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class State {
    public static final int LOADMORE = 11;
    public static final int REFRESH = 10;

    @Retention(RetentionPolicy.SOURCE)
    public @interface REFRESH_STATE {
    }
}
