/*
 * Code log-in screen. It hides the password field so check does not require it, requests codes of
 * type 2 and logs in with region, account and code. loginCallback then opens WifiActivity or shows
 * the error.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.os.Bundle;
import android.view.View;

import com.valbenia.wifiibsm1.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

/**
 * Log-in with a code sent to the account.
 */
public class LoginViaCodeActivity extends BaseCodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pwdEdit.setVisibility(View.GONE);
        submitText.setText(R.string.sign_login);
    }

    @Override
    protected int getCodeType() {
        return 2;
    }

    @Override
    protected void submit(String code, String account, String verifyCode, String password) {
        TuyaHomeSdk.getUserInstance().loginWithVerifyCode(code, account, verifyCode, loginCallback());
    }
}
