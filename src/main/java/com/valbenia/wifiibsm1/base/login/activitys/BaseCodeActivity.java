/*
 * Shares one layout and flow among the code screens: pick a region, enter an account, request a
 * code, then submit. The region row opens CountryListActivity, and its result sets the selected
 * country. sendCode requests a code of the subclass's getCodeType. check validates the visible
 * fields in order, shows the loading dialog and hands everything to the subclass's submit.
 * Subclasses hide fields after super.onCreate, and check reads that visibility, so a hidden field
 * is never required.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.base.base.utils.CommonUtil;
import com.valbenia.wifiibsm1.base.base.widget.LoadingDialog;
import com.valbenia.wifiibsm1.base.login.utils.BeanCountry;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;

/**
 * The code screens: account, get code, code and (where shown) a password. The region and the
 * checks are LoginActivity's; each screen does its own job in submit.
 */
public abstract class BaseCodeActivity extends BaseActivity {
    protected EditText accountEdit, codeEdit, pwdEdit;
    protected TextView regionText, getCodeText, submitText;
    protected ImageView checkImage;
    protected RelativeLayout checkLayout;
    /**
     * Shown by check just before submit and closed only by the callbacks, so every path out of
     * submit must dismiss it.
     */
    protected LoadingDialog loadingDialog;

    private ArrayList<BeanCountry> mCountryArrayList;
    /**
     * Index into mCountryArrayList; stays 0, the first entry, when the system country matches
     * none.
     */
    private int mPositionOfCountrySelected;
    /**
     * Lets onActivityResult recognise the region list's answer.
     */
    private static final int CountrySelectRequestCode = 17;

    /** The code's type for sendVerifyCode: 1 register, 2 log-in, 3 reset password. */
    protected abstract int getCodeType();

    /**
     * Called after every check passes, with the dialog already showing. code is the region's
     * calling code; password is the field's text, which is empty when the field is hidden.
     */
    protected abstract void submit(String code, String account, String verifyCode, String password);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_code);
        loadingDialog = new LoadingDialog(this);
        accountEdit = findViewById(R.id.et_code_account);
        codeEdit = findViewById(R.id.et_code_code);
        pwdEdit = findViewById(R.id.et_code_pwd);
        regionText = findViewById(R.id.tv_code_locale);
        getCodeText = findViewById(R.id.tv_code_get);
        submitText = findViewById(R.id.tv_code_submit);
        checkImage = findViewById(R.id.iv_code_check_status);
        checkLayout = findViewById(R.id.rl_code_check);

        findViewById(R.id.rl_code_region_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getApplicationContext(), CountryListActivity.class), CountrySelectRequestCode);
            }
        });
        getCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendCode();
            }
        });
        submitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check();
            }
        });
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tick image's visibility holds the agreement state: tapping the row flips it,
                // and check treats GONE as not agreed.
                checkImage.setVisibility(checkImage.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });
        // Runs after the views are found, because setSelectedRegion writes to regionText.
        setLocaleValue();
    }

    public void goBack(View v) {
        finish();
    }

    private String getCountryCode() {
        return mCountryArrayList.get(mPositionOfCountrySelected).getCode();
    }

    private void sendCode() {
        String account = accountEdit.getText().toString();
        // An empty account stops here before any request, with the same message check uses.
        if (TextUtils.isEmpty(account)) {
            Toast.makeText(this, getString(R.string.sign_register_error_username_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Asynchronous; neither branch touches the loading dialog, which sendCode never shows.
        TuyaHomeSdk.getUserInstance().sendVerifyCode(getCountryCode(), account, getCodeType(), new IResultCallback() {
            @Override
            public void onSuccess() {
                Toast.makeText(BaseCodeActivity.this, getString(R.string.sign_code_sent), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String code, String error) {
                Toast.makeText(BaseCodeActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void check() {
        // Checks run in screen order and stop at the first failure, so only one message shows at a
        // time.
        if (TextUtils.isEmpty(accountEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.sign_register_error_username_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(codeEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.sign_register_error_code_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Required only while the field is visible; LoginViaCodeActivity hides it.
        if (pwdEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(pwdEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.sign_register_error_password_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Skipped when checkLayout itself is hidden, as on the reset screen.
        if (checkLayout.getVisibility() == View.VISIBLE && checkImage.getVisibility() == View.GONE) {
            Toast.makeText(this, getString(R.string.sign_register_error_agreement), Toast.LENGTH_SHORT).show();
            return;
        }
        loadingDialog.show();
        submit(getCountryCode(), accountEdit.getText().toString(), codeEdit.getText().toString(), pwdEdit.getText().toString());
    }

    /** Password log-in as LoginActivity does it: an account with @ is an email, else a phone. */
    protected void login(String code, String account, String password) {
        // Any account containing @ counts as an email, so "a@b" goes to email log-in and "5551234"
        // to phone log-in.
        if (account.matches(".*@.*")) {
            TuyaHomeSdk.getUserInstance().loginWithEmail(code, account, password, loginCallback());
        } else {
            TuyaHomeSdk.getUserInstance().loginWithPhonePassword(code, account, password, loginCallback());
        }
    }

    /** Goes where LoginActivity goes after its log-in. */
    protected ILoginCallback loginCallback() {
        return new ILoginCallback() {
            @Override
            public void onSuccess(User user) {
                loadingDialog.dismiss();
                Intent intent = new Intent(BaseCodeActivity.this, WifiActivity.class);
                // Clearing the task removes the log-in and code screens, so pressing back from the
                // next screen does not return to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(String code, String error) {
                showError(error);
            }
        };
    }

    protected void showError(String error) {
        loadingDialog.dismiss();
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
    }

    private void setLocaleValue() {
        // Reads the device-wide configuration from Resources.getSystem rather than the app's, so
        // the default follows the phone's region setting.
        String abbr = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry();
        mCountryArrayList = CommonUtil.getDefaultCountryData();
        // The loop does not stop at a match, so if several entries share an abbreviation the last
        // one wins.
        for (int i = 0; i < mCountryArrayList.size(); ++i) {
            if (mCountryArrayList.get(i).getAbbr().equals(abbr)) {
                setSelectedRegion(i);
            }
        }
    }

    private void setSelectedRegion(int pos) {
        mPositionOfCountrySelected = pos;
        BeanCountry country = mCountryArrayList.get(pos);
        // The label is the English name, a space, a plus and the code, e.g. "France +33".
        regionText.setText(country.getEnglish() + " +" + country.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CountrySelectRequestCode && resultCode == Activity.RESULT_OK) {
            // The "position" extra is used as an index into this screen's own list; a missing
            // extra selects entry 0.
            setSelectedRegion(data.getIntExtra("position", 0));
        }
    }
}
