/*
 * Registration screen that keeps both the password field and the agreement row, so check requires
 * both, and requests codes of type 1. Once the account is registered, login signs in with the same
 * region, account and password, choosing email or phone by the @. The loading dialog stays up
 * across both calls until loginCallback or showError closes it.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.os.Bundle;

import com.valbenia.wifiibsm1.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Registers an account with a code sent to it, then logs in with the new password.
 */
public class RegisterActivity extends BaseCodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        submitText.setText(R.string.sign_register);
    }

    @Override
    protected int getCodeType() {
        return 1;
    }

    @Override
    protected void submit(final String code, final String account, String verifyCode, final String password) {
        TuyaHomeSdk.getUserInstance().registerAccount(code, account, password, verifyCode, new IResultCallback() {
            @Override
            public void onSuccess() {
                login(code, account, password);
            }

            @Override
            public void onError(String errorCode, String error) {
                showError(error);
            }
        });
    }
}
