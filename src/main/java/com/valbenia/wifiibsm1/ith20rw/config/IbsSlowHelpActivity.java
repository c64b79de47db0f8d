/*
 * Shows the help steps for slow provisioning, placing a Wi-Fi button icon inline inside four step
 * texts. goBack closes the screen; next closes it with RESULT_OK so the caller can go on.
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

public class IbsSlowHelpActivity extends BaseActivity {

    private TextView stepText2;
    private TextView stepText3;
    private TextView stepText4;
    private TextView stepText5;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibs_slow_help);
        stepText2 = findViewById(R.id.tv_fast_step2);
        stepText3 = findViewById(R.id.tv_fast_step3);
        stepText4 = findViewById(R.id.tv_fast_step4);
        stepText5 = findViewById(R.id.tv_fast_step5);

        // Each step text is built as part one, a single space, then part two. An ImageSpan
        // covering just that space draws the icon in its place. If part one is "Press" (length 5),
        // the span covers [5, 6). EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge out
        // of the span. A new ImageSpan is created for each text because a span object is attached
        // to one position.
        ImageSpan ibsImage2 = new ImageSpan(this, R.mipmap.icon_ibs_wifi_btn);
        SpannableString spannableString = new SpannableString(getString(R.string.c929_config_fast_step2_1) + " " + getString(R.string.sous_vide_config_fast_step2_2));
        spannableString.setSpan(ibsImage2, getString(R.string.c929_config_fast_step2_1).length(), getString(R.string.c929_config_fast_step2_1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText2.setText(spannableString);

        ImageSpan ibsImage3 = new ImageSpan(this, R.mipmap.icon_ibs_wifi_btn);
        SpannableString spannableString3 = new SpannableString(getString(R.string.c929_config_fast_step3_1) + " " + getString(R.string.c929_config_fast_step3_2));
        spannableString3.setSpan(ibsImage3, getString(R.string.c929_config_fast_step3_1).length(), getString(R.string.c929_config_fast_step3_1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText3.setText(spannableString3);

        ImageSpan ibsImage4 = new ImageSpan(this, R.mipmap.icon_ibs_wifi_btn);
        SpannableString spannableString4 = new SpannableString(getString(R.string.sous_vide_config_fast_step4_1) + " " + getString(R.string.sous_vide_config_fast_step4_2));
        spannableString4.setSpan(ibsImage4, getString(R.string.sous_vide_config_fast_step4_1).length(), getString(R.string.sous_vide_config_fast_step4_1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText4.setText(spannableString4);

        ImageSpan ibsImage5 = new ImageSpan(this, R.mipmap.icon_ibs_wifi_btn);
        SpannableString spannableString5 = new SpannableString(getString(R.string.device_bbq_config_step5_1) + " " + getString(R.string.device_bbq_config_step5_2));
        spannableString5.setSpan(ibsImage5, getString(R.string.device_bbq_config_step5_1).length(), getString(R.string.device_bbq_config_step5_1).length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stepText5.setText(spannableString5);

    }
    /**
     * The public (View) signature is the form an XML android:onClick handler needs.
     */
    public void goBack(View view) {
        finish();
    }

    public void next(View view) {
        // A screen that finishes without setResult reports RESULT_CANCELED, so only next tells a
        // caller using startActivityForResult to continue.
        setResult(RESULT_OK);
        finish();
    }
}
