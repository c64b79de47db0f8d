/*
 * A dialog holding only a spinner; neither the back key nor an outside touch cancels it, so code
 * must dismiss it.
 */
package com.valbenia.wifiibsm1.base.base.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.valbenia.wifiibsm1.R;

/**
 * A dialog with a spinner, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.NormalDialog);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
