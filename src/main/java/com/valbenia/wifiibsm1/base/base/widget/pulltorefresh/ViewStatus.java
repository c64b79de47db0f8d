/*
 * Four int codes, 0 to 3, for a view's content, loading, empty and error screens, plus a
 * source-retained annotation type.
 */
package com.valbenia.wifiibsm1.base.base.widget.pulltorefresh;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ViewStatus {

    public static final int CONTENT_STATUS = 0;
    public static final int LOADING_STATUS = 1;
    public static final int EMPTY_STATUS = 2;
    public static final int ERROR_STATUS = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface VIEW_STATUS {

    }
}
