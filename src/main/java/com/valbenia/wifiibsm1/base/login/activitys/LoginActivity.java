/*
 * Password login screen. onCreate binds the views and click handlers, builds the agreement
 * sentence with two tappable links, and preselects the country whose abbreviation matches the
 * system locale. Tapping login checks that the account, the password and the agreement tick are
 * filled in. It then logs in through TuyaHomeSdk by email or phone with the selected country code,
 * and on success clears the task and opens WifiActivity. The region row opens CountryListActivity
 * for a result, and the returned index picks the new country from the same country list.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.activity.WifiActivity;
import com.valbenia.wifiibsm1.base.base.utils.CommonUtil;
import com.valbenia.wifiibsm1.base.base.widget.LoadingDialog;
import com.valbenia.wifiibsm1.base.login.utils.BeanCountry;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity {
    private EditText accountEdit, pwdEdit;
    private TextView regionText;
    private TextView loginText, smsText;
    private TextView forgotText, registerText;
    private TextView agreementText;
    /**
     * Its visibility doubles as the agreement-accepted flag: VISIBLE means accepted, and GONE
     * makes login refuse.
     */
    private ImageView checkImage;
    private RelativeLayout checkLayout;
    private LoadingDialog loadingDialog;

    private ArrayList<BeanCountry> mCountryArrayList;
    /**
     * Index into mCountryArrayList; it stays 0, the first country, if no country matches the
     * locale.
     */
    private int mPositionOfCountrySelected;
    private RelativeLayout regionLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Order matters: setAgreementText and setLocaleValue write into views that initViews looks
        // up, and setLocaleValue fills mCountryArrayList, which tuyaLogin reads.
        initViews();
        setAgreementText();
        setLocaleValue();
    }

    /**
     * Looks up every widget and wires one click listener per action: region picker, login, code
     * login, forgot password, register and the agreement check.
     */
    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        regionLayout = findViewById(R.id.rl_welcome_region_selection);
        checkLayout = findViewById(R.id.rl_welcome_check);
        accountEdit = findViewById(R.id.et_welcome_account);
        pwdEdit = findViewById(R.id.et_welcome_pwd);
        regionText = findViewById(R.id.tv_welcome_locale);
        loginText = findViewById(R.id.tv_welcome_login);
        smsText = findViewById(R.id.tv_welcome_sms);
        forgotText = findViewById(R.id.tv_welcome_forgot);
        registerText = findViewById(R.id.tv_welcome_register);
        agreementText = findViewById(R.id.tv_welcome_agreement);
        checkImage = findViewById(R.id.iv_welcome_check_status);

        //region
        regionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                gotoCountryListActivity();
            }
        });
        //login
        loginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tuyaLogin();
            }
        });
        //sms
        smsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, LoginViaCodeActivity.class));
            }
        });
        //forgot password
        forgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, LoginForgotPwdActivity.class));
            }
        });
        //register
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        //check
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between the two states; any other visibility, such as INVISIBLE, is left
                // unchanged.
                if (checkImage.getVisibility() == View.GONE) {
                    checkImage.setVisibility(View.VISIBLE);
                } else if (checkImage.getVisibility() == View.VISIBLE) {
                    checkImage.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setAgreementText() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String sentence = getResources().getString(R.string.sign_agreement);
        builder.append(sentence);

        String subTextForAgreement = getResources().getString(R.string.sign_agreement_subtext_agreement);
        // lastIndexOf takes the last occurrence if the phrase repeats. The phrase must occur in
        // the sentence, because -1 would give setSpan an invalid range.
        int indexOfAgreement = sentence.lastIndexOf(subTextForAgreement);
        // The phrase gets both a click span, which opens the service agreement, and a black
        // foreground span over the same range.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterServiceAgreementActivity.class));
            }
        }, indexOfAgreement, indexOfAgreement + subTextForAgreement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), indexOfAgreement, indexOfAgreement + subTextForAgreement.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String subTextForPrivacyPolicy = getResources().getString(R.string.sign_agreement_subtext_privacy_policy);
        int indexOfPrivacyPolicy = sentence.lastIndexOf(subTextForPrivacyPolicy);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterPrivacyPolicyActivity.class));
            }
        }, indexOfPrivacyPolicy, indexOfPrivacyPolicy + subTextForPrivacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), indexOfPrivacyPolicy, indexOfPrivacyPolicy + subTextForPrivacyPolicy.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it they never
        // fire.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementText.setText(builder);
    }

    private void tuyaLogin() {
        if (TextUtils.isEmpty(accountEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.sign_register_error_username_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(pwdEdit.getText().toString())) {
            Toast.makeText(this, getString(R.string.sign_register_error_password_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked last, so empty fields are reported before a missing agreement tick.
        if (checkImage.getVisibility() == View.GONE) {
            Toast.makeText(this, getString(R.string.sign_register_error_agreement), Toast.LENGTH_SHORT).show();
            return;
        }
        // Uses the country picked by locale or from the list. mCountryArrayList is set only in
        // setLocaleValue, so this must run after onCreate.
        String code = mCountryArrayList.get(mPositionOfCountrySelected).getCode();
        String account = accountEdit.getText().toString();
        String password = pwdEdit.getText().toString();
        //show loading dialog
        loadingDialog.show();
        if (account.matches(".*@.*")) { //email
            TuyaHomeSdk.getUserInstance().loginWithEmail(code, account, password, new ILoginCallback() {
                // Both outcomes dismiss the dialog shown above; a failure only toasts the SDK's
                // message and leaves the screen as it is.
                @Override
                public void onSuccess(User user) {
                    loadingDialog.dismiss();
                    gotoMainActivity();
                }

                @Override
                public void onError(String code, String error) {
                    loadingDialog.dismiss();
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        } else { // phone
            TuyaHomeSdk.getUserInstance().loginWithPhonePassword(code, account, password, new ILoginCallback() {
                @Override
                public void onSuccess(User user) {
                    loadingDialog.dismiss();
                    gotoMainActivity();
                }

                @Override
                public void onError(String code, String error) {
                    loadingDialog.dismiss();
                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(this, WifiActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back in WifiActivity does
        // not return to this login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void gotoCountryListActivity() {
        Intent intent = new Intent(getApplicationContext(), CountryListActivity.class);
        startActivityForResult(intent, CountrySelectRequestCode);
    }

    /**
     * Request code matched in onActivityResult to recognise the country picker's reply.
     */
    private static final int CountrySelectRequestCode = 17;

    private void setLocaleValue() {

        // Reads the device-wide configuration from Resources.getSystem, not this app's, and takes
        // the first locale's country code, such as US.
        LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
        String abbr = localeListCompat.get(0).getCountry();
        mCountryArrayList = CommonUtil.getDefaultCountryData();
        // The loop does not break, so if several entries share the abbreviation the last one wins.
        // With no match, the label keeps its layout text and the index stays 0.
        for (int i = 0; i < mCountryArrayList.size(); ++i) {
            BeanCountry country = mCountryArrayList.get(i);
            if (country.getAbbr().equals(abbr)) {
                regionText.setText(country.getEnglish() + " +" + country.getCode());
                mPositionOfCountrySelected = i;
            }
        }
    }

    /**
     * Called with the index CountryListActivity returned; it must lie within mCountryArrayList,
     * which holds the same default data.
     */
    private void setSelectedRegion(int pos) {
        mPositionOfCountrySelected = pos;
        BeanCountry country = mCountryArrayList.get(pos);
        regionText.setText(country.getEnglish() + " +" + country.getCode());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CountrySelectRequestCode && resultCode == Activity.RESULT_OK) {
            // A missing extra falls back to 0, the first country; canceled or other results leave
            // the selection unchanged.
            setSelectedRegion(data.getIntExtra("position", 0));
        }
    }
}
