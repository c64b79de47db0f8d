/*
 * Shows the signed-in user's contact, region and timezone with a push-notification toggle, and
 * routes taps to the timezone, language, password, close-account and logout actions. onCreate
 * binds the views once, while onResume re-reads the user and the push status from the Tuya SDK
 * every time the screen returns to the front. The pushSwitch field is shared by the status fetch
 * and the toggle handler, so the toggle always asks for the opposite of the last state the server
 * reported or confirmed. Closing the account and logging out end the same way on success: the
 * Firebase instance ID is deleted and the app restarts at SplashActivity in a cleared task.
 */
package com.valbenia.wifiibsm1.base.setting.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valbenia.engbird.module.settings.SettingsLanguageActivity;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.activity.SplashActivity;
import com.valbenia.wifiibsm1.base.base.utils.CommonUtil;
import com.valbenia.wifiibsm1.base.login.utils.BeanCountry;
import com.valbenia.wifiibsm1.base.login.activitys.LoginForgotPwdActivity;
import com.tuya.smart.android.user.api.ILogoutCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.push.PushStatusBean;

import java.io.IOException;
import java.util.ArrayList;

public class PersonalSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Last push state reported by getPushStatus or confirmed by setPushStatus; until the first
     * fetch returns it is false, so an early tap asks to enable push.
     */
    private boolean pushSwitch;
    private ImageView switchImage;
    private RelativeLayout language_layout,profile_timezone_layout,profile_change_layout,profile_close_layout,profile_logout_layout;
    private TextView tvInfoPhone,tvInfoRegion,tvInfoTimezone;
    /**
     * infoPhoneCode is the key getRegion matches countries on, so it has to be set before
     * getRegion runs.
     */
    private String infoPhone,infoPhoneCode,infoRegion,infoTimezone;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_settings);
        // Views are bound once here; data loading sits in onResume so it runs again on every
        // return.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here lets a timezone picked in PersonalTimeZoneActivity show up as soon as
        // that screen closes.
        initData();
    }

    private void initViews() {
        switchImage = findViewById(R.id.iv_push_switch);
        profile_timezone_layout = findViewById(R.id.profile_timezone_layout);
        language_layout = findViewById(R.id.person_language);
        profile_change_layout = findViewById(R.id.profile_change_layout);
        profile_close_layout = findViewById(R.id.profile_close_layout);
        profile_logout_layout = findViewById(R.id.profile_logout_layout);
        tvInfoPhone = findViewById(R.id.personal_info_phone);
        tvInfoRegion = findViewById(R.id.personal_info_region);
        tvInfoTimezone = findViewById(R.id.personal_info_timezone);
        switchImage.setOnClickListener(this);
        profile_timezone_layout.setOnClickListener(this);
        language_layout.setOnClickListener(this);
        profile_change_layout.setOnClickListener(this);
        profile_close_layout.setOnClickListener(this);
        profile_logout_layout.setOnClickListener(this);
    }

    private void initData() {
        User user = TuyaHomeSdk.getUserInstance().getUser();
        // With no user the text views keep their layout defaults, but the push status below is
        // still requested.
        if (user != null) {
            infoPhone = user.getMobile();
            infoPhoneCode = user.getPhoneCode();
            // Must follow the phone-code assignment above, since getRegion reads infoPhoneCode.
            infoRegion = getRegion();
            infoTimezone = user.getTimezoneId();

            // Accounts without a mobile number fall back to their email, so the first row shows
            // whichever identifier the account has.
            if (TextUtils.isEmpty(infoPhone)) {
                infoPhone = user.getEmail();
            }

            // Empty or null values skip setText, which leaves the layout's placeholder text in
            // place.
            if (!TextUtils.isEmpty(infoPhone)) {
                tvInfoPhone.setText(infoPhone);
            }

            if (infoRegion != null) {
                tvInfoRegion.setText(infoRegion);
            }

            if (infoTimezone != null) {
                tvInfoTimezone.setText(infoTimezone);
            }

        }
        TuyaHomeSdk.getPushInstance().getPushStatus(new ITuyaResultCallback<PushStatusBean>() {
            @Override
            public void onSuccess(PushStatusBean pushStatusBean) {
                // Only the string "1" counts as enabled; any other value shows the off image.
                if (pushStatusBean.getIsPushEnable().equals("1")) {
                    pushSwitch = true;
                    switchImage.setImageResource(R.mipmap.family_switch_on);
                } else {
                    pushSwitch = false;
                    switchImage.setImageResource(R.mipmap.family_switch_off);
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Public with a single View parameter, the signature android:onClick in a layout expects.
     */
    public void goBack(View view) {
        finish();
    }

    // Joins the English names of all countries sharing the user's phone code.
    private String getRegion() {
        // Every entry whose code equals infoPhoneCode adds its English name: two matches named X
        // and Y give "X & Y", and no match returns null, so initData leaves the region text
        // unchanged.
        ArrayList<BeanCountry> list_bean = CommonUtil.getDefaultCountryData();
        String region = null;
        for(int i = 0;i < list_bean.size();i++){
            if(list_bean.get(i).getCode().equals(infoPhoneCode)){
                if(region == null){
                    region = list_bean.get(i).getEnglish();
                }else{
                    region = region + " & " + list_bean.get(i).getEnglish();
                }
            }
        }
        return region;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_push_switch:
                // Asks the server for the opposite of the current state. The local flag and image
                // change only in onSuccess, to the state that request asked for, so they follow
                // the last confirmed change.
                final boolean wanted = !pushSwitch;
                TuyaHomeSdk.getPushInstance().setPushStatus(wanted, new ITuyaDataCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        pushSwitch = wanted;
                        if (pushSwitch) {
                            switchImage.setImageResource(R.mipmap.family_switch_on);
                        } else {
                            switchImage.setImageResource(R.mipmap.family_switch_off);
                        }
                    }

                    @Override
                    public void onError(String errorCode, String errorMessage) {

                    }
                });
                break;
            case R.id.profile_timezone_layout:
                startActivity(new Intent(this,PersonalTimeZoneActivity.class));
                break;
            case R.id.person_language:
                // Hands the language screen the SplashActivity class under the "restart" key; a
                // Class is Serializable, so it fits in the extras.
                startActivity(new Intent(this,SettingsLanguageActivity.class).putExtra("restart",SplashActivity.class));
                break;
            case R.id.profile_change_layout:
                // Password change reuses the forgot-password screen.
                startActivity(new Intent(this,LoginForgotPwdActivity.class));
                break;
            case R.id.profile_close_layout:
                showCloseAccountDialog();
                break;
            case R.id.profile_logout_layout:
                showLogoutDialog();
                break;
        }
    }

    private void showCloseAccountDialog(){
        // A bottom sheet: pinned to the bottom, full width, sized to its content, with the bottom
        // slide animation style.
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        dialog.setContentView(View.inflate(this,R.layout.dialog_close_account, null));
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomDialogStyle);
        // This fresh LayoutParams only carries the two size constants, which setLayout then
        // applies to the dialog's window.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(layoutParams.width, layoutParams.height);
        dialog.show();

        // The buttons are found after show; they already exist because setContentView inflated
        // them above.
        View closeAccountConfirm = dialog.findViewById(R.id.close_account_confirm_layout);
        closeAccountConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it does not stay on screen while the
                // cancel-account request runs.
                dialog.dismiss();
                closeAccount();
            }
        });

        View closeAccountCancel = dialog.findViewById(R.id.close_account_cancel_layout);
        closeAccountCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Goes straight to logout; no dialog is built on this path.
     */
    private void showLogoutDialog(){
        logout();
    }

    private void closeAccount(){
        // On error nothing changes on screen, and the user stays signed in on this page.
        TuyaHomeSdk.getUserInstance().cancelAccount(new IResultCallback() {
            @Override
            public void onSuccess() {
                try {
                    // Revokes this device's Firebase instance ID and its tokens; an IOException is
                    // only logged, and the restart below still happens.
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(PersonalSettingsActivity.this, SplashActivity.class);
                // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included,
                // so Back cannot return to signed-in screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(String code, String error) {

            }
        });
    }

    private void logout() {
        // Mirrors closeAccount's success path; only the SDK call differs, so changes to one
        // usually belong in both.
        TuyaHomeSdk.getUserInstance().logout(new ILogoutCallback() {
            @Override
            public void onSuccess() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(PersonalSettingsActivity.this, SplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(String errorCode, String error) {

            }
        });

    }
}
