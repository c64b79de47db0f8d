/*
 * Shows the privacy policy under its title in the document layout it shares with
 * RegisterServiceAgreementActivity; it only fills the two text views, and goBack finishes it.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;

/**
 * The privacy policy, opened from the agreement sentence of the log-in screen.
 */
public class RegisterPrivacyPolicyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_document);
        ((TextView) findViewById(R.id.tv_document_title)).setText(R.string.sign_agreement_subtext_privacy_policy);
        ((TextView) findViewById(R.id.tv_document_text)).setText(R.string.register_privacy_policy);
    }

    public void goBack(View v) {
        finish();
    }
}
