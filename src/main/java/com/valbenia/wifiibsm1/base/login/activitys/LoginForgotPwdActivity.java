/*
 * Reset-password screen built on BaseCodeActivity. It requests codes of type 3 and hides the
 * agreement row so check never asks for it. It then sends region, account, code and new password
 * to the SDK's reset. Success shows a message and finishes back to the opening screen without
 * logging in. Failure goes through showError, which also closes the dialog.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.valbenia.wifiibsm1.R;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

/**
 * Sets a new password with a code sent to the account.
 */
public class LoginForgotPwdActivity extends BaseCodeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check reads checkLayout's own visibility, so hiding it is what skips the agreement test;
        // hiding the parent only clears the row from view.
        checkLayout.setVisibility(View.GONE);
        // The whole agreement row (tick box and sentence) goes; only the register screen keeps it.
        ((View) checkLayout.getParent()).setVisibility(View.GONE);
        submitText.setText(R.string.sign_reset_password);
    }

    @Override
    protected int getCodeType() {
        return 3;
    }

    @Override
    protected void submit(String code, String account, String verifyCode, String password) {
        TuyaHomeSdk.getUserInstance().resetPassword(code, account, verifyCode, password, new IResultCallback() {
            @Override
            public void onSuccess() {
                loadingDialog.dismiss();
                Toast.makeText(LoginForgotPwdActivity.this, getString(R.string.sign_reset_password_done), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onError(String errorCode, String error) {
                showError(error);
            }
        });
    }
}
