/*
 * Shows the fast-mode setup steps, with a Wi-Fi button icon drawn inside two of the step texts.
 * Next finishes with RESULT_OK, which IbsConfigSelectActivity turns into mode 0, while Back
 * finishes without setting a result.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;

public class IbsFastHelpActivity extends BaseActivity {
    private TextView stepText2;
    private TextView stepText3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibs_fast_help);

        stepText2 = (TextView)findViewById(R.id.tv_fast_step2);
        stepText3 = (TextView)findViewById(R.id.tv_fast_step3);

        // The space between the two text parts is replaced by the Wi-Fi button icon
        ImageSpan span = new ImageSpan(this, R.mipmap.icon_ibs_wifi_btn);
        SpannableString spanString2 = new SpannableString(getString(R.string.c929_config_fast_step2_1) + " " + getString(R.string.sous_vide_config_fast_step2_2));
        // The span covers one character, the joining space at the index equal to the first part's
        // length. With a 10-character first part it covers [10, 11). The exclusive flags keep text
        // added at either edge out of the image.
        spanString2.setSpan(span, getString(R.string.c929_config_fast_step2_1).length(),
                getString(R.string.c929_config_fast_step2_1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText2.setText(spanString2);

        ImageSpan span1 = new ImageSpan(this, R.mipmap.icon_ibs_wifi_btn);
        SpannableString spanString3 = new SpannableString(getString(R.string.c929_config_fast_step3_1) + " " + getString(R.string.c929_config_fast_step3_2));
        spanString3.setSpan(span1, getString(R.string.c929_config_fast_step3_1).length(),
                getString(R.string.c929_config_fast_step3_1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText3.setText(spanString3);
    }

    public void goBack(View view) {
        finish();
    }

    public void next(View view) {
        // RESULT_OK is the only result that moves the selection screen on to Wi-Fi entry.
        setResult(RESULT_OK);
        finish();
    }
}
