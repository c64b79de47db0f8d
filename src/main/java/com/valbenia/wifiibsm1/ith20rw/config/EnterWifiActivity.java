/*
 * Collects the Wi-Fi name and password used to pair a device, then asks the TuyaHomeSdk activator
 * for a token for homeId and opens the next setup screen, chosen by mode. Every onResume and every
 * Wi-Fi broadcast re-runs a chain of gates: Wi-Fi enabled, then location service on, then location
 * permissions granted. Only when all three pass is the current SSID read and a saved password
 * restored. Passwords are kept in SharedPreferences under the key SSID plus BSSID. The shared flag
 * isShowDialog decides whether the helper dialogs are displayed or only built. The confirm button
 * checks, in order, Wi-Fi on, non-empty password, no spaces, 2.4G band and non-empty name before
 * the token request.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.utils.Utils;
import com.valbenia.wifiibsm1.base.base.widget.LoadingDialog;
import com.tuya.smart.android.common.utils.WiFiUtil;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;

public class EnterWifiActivity extends BaseActivity {

    /**
     * Read from the "homeId" extra, defaulting to 0, and passed both to the token request and to
     * whichever activity is started after it.
     */
    private long homeId;
    /**
     * A value of 1 selects the getConfigTokenAP path; any other value, including 0 when the extra
     * is missing, selects getConfigTokenEZ.
     */
    private int mode;

    private EditText nameText;
    private EditText pwdText;
    private TextView nameNotice;

    private LoadingDialog loadingDialog;
    private ToggleButton statusPwdBtn;
    private TextView changeText;
    private TextView confirmText;

    /**
     * Set from the name field on confirm and also by getWifiName, then forwarded as an extra once
     * a token arrives.
     */
    private String wifiId;
    /**
     * Only assigned on a confirm tap, so the value sent to the next screen is whatever the field
     * held at that moment.
     */
    private String pwd;

    /**
     * Each dialog is rebuilt by its show method unless it is currently showing, and onDestroy
     * dismisses any that are still up.
     */
    private Dialog locationDialog;
    private Dialog connectDialog;
    private Dialog nameDialog;
    private Dialog wifiTypeDialog;
    private Dialog noticeDialog;

    /**
     * Private preferences file named after the package, mapping SSID concatenated with BSSID to
     * the last password confirmed for that network.
     */
    private SharedPreferences sharedPreferences;

    /**
     * When false, the show methods still build their dialog but do not display it. It starts true,
     * so dialogs raised by the first onResume appear. onPause and every network broadcast clear
     * it, and a confirm tap sets it again. As a result, a check repeated on a later onResume fills
     * the fields without popping dialogs.
     */
    private boolean isShowDialog = true;

    /**
     * Becomes true once the system permission prompt has been requested, so onResume and
     * broadcasts do not prompt again. Tapping the link in nameNotice resets it.
     */
    private boolean requestPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_wifi);
        homeId = getIntent().getLongExtra("homeId", 0L);
        mode = getIntent().getIntExtra("mode", 0);
        sharedPreferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        initViews();
        // The receiver registered here is unregistered in onDestroy. The two calls must stay
        // paired, or unregisterReceiver would throw.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        registerReceiver(netWorkReceiver, intentFilter);
    }

    private BroadcastReceiver netWorkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A Wi-Fi change re-reads the SSID and saved password without showing dialogs. Note
            // that getWifiName overwrites whatever the user typed in both fields.
            isShowDialog = false;
            checkLocationPermissions();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Re-running the checks here picks up changes made in system settings while this screen
        // was paused.
        checkLocationPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowDialog = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(netWorkReceiver);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        if (connectDialog != null && connectDialog.isShowing()) {
            connectDialog.dismiss();
        }
        if (nameDialog != null && nameDialog.isShowing()) {
            nameDialog.dismiss();
        }
        if (noticeDialog != null && noticeDialog.isShowing()) {
            noticeDialog.dismiss();
        }
        if (wifiTypeDialog != null && wifiTypeDialog.isShowing()) {
            wifiTypeDialog.dismiss();
        }
    }

    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        nameText = findViewById(R.id.enter_wifi_name_edit);
        pwdText = findViewById(R.id.enter_wifi_pwd_edit);
        statusPwdBtn = findViewById(R.id.enter_wifi_pwd_dismiss);
        changeText = findViewById(R.id.enter_wifi_change);
        confirmText = findViewById(R.id.enter_wifi_confirm);
        nameNotice = findViewById(R.id.tv_wif_name_notice);
        // When checked, the password is shown in plain text; otherwise it is masked. The selection
        // is then moved back to the end so the cursor stays after the last character.
        statusPwdBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String currentPwd = pwdText.getText().toString();
                if (isChecked) {
                    pwdText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    pwdText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                pwdText.setSelection(currentPwd.length());
            }
        });
        changeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialogs raised by this tap must be visible even if a pause or broadcast cleared
                // the flag.
                isShowDialog = true;
                if (Utils.isWifiEnabled(getApplicationContext())) {
                    pwd = pwdText.getText().toString();
                    wifiId = nameText.getText().toString();
                    // The password is saved before it is validated, so an empty value or one
                    // containing spaces is stored too.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(wifiId + WiFiUtil.getBssid(EnterWifiActivity.this), pwd);
                    editor.commit();
                    // Example: the password "ab c" fails the space check and opens the notice
                    // dialog. That dialog's continue button still runs the band check and then
                    // goToConfig.
                    if (TextUtils.isEmpty(pwdText.getText().toString())) {
                        showNoticeDialog(getString(R.string.add_device_wifi_pwd_empty));
                    } else if (pwdText.getText().toString().contains(" ")) {
                        showNoticeDialog(getString(R.string.add_device_wifi_pwd_space));
                    } else if (Utils.isWifi24G(EnterWifiActivity.this)) {
                        goToConfig();
                    } else {
                        show24GNoticeDialog();
                    }
                } else {
                    showConnectWifiDialog();
                }
            }
        });

        // The notice text is followed by the link text, and only the link part becomes clickable.
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.add_device_wifi_no_location_notice) + getString(R.string.add_device_wifi_loacatin_set));
        ClickableSpan locationSetSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Resetting the flag lets the permission prompt be requested once more.
                requestPermission = false;
                checkLocationPermissions();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.personalBlueColor));
            }
        };
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        nameNotice.setMovementMethod(LinkMovementMethod.getInstance());
        // The span runs from the end of the notice string to the end of the combined text.
        // Example: a 10-char notice and a 4-char link give a span over offsets 10 to 14.
        spannableStringBuilder.setSpan(locationSetSpan, getString(R.string.add_device_wifi_no_location_notice).length(), (getString(R.string.add_device_wifi_no_location_notice) + getString(R.string.add_device_wifi_loacatin_set)).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameNotice.setText(spannableStringBuilder);
        // Transparent highlight so tapping the link shows no background
        nameNotice.setHighlightColor(Color.TRANSPARENT);
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * Reached only once location permissions are granted, or directly below API 23. Fills the name
     * field with the current SSID and restores the password stored for SSID plus BSSID. If nothing
     * is stored, the password field is set to an empty string.
     */
    private void getWifiName() {
        wifiId = WiFiUtil.getCurrentSSID((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        nameText.setText(wifiId);
        nameText.setSelection(nameText.getText().length());
        String savedPwd = sharedPreferences.getString(wifiId + WiFiUtil.getBssid(this), "");
        pwdText.setText(savedPwd);
        pwdText.setSelection(pwdText.getText().length());
    }

    /**
     * An empty name opens a dialog instead of requesting a token; otherwise mode decides which
     * token path runs.
     */
    private void goToConfig() {
        if (TextUtils.isEmpty(nameText.getText().toString())) {
            showNameEmptyDialog();
        } else {
            if (mode == 1) {
                getConfigTokenAP();
            } else {
                getConfigTokenEZ();
            }
        }
    }

    /**
     * Shows the loading dialog while the token is fetched. On success it opens
     * ApConfigNoticeActivity with homeId, wifiId, pwd and token. On failure it shows errorMsg in a
     * toast and stays on this screen.
     */
    private void getConfigTokenAP() {
        loadingDialog.show();
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String token) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                Intent intent = new Intent(EnterWifiActivity.this, ApConfigNoticeActivity.class);
                intent.putExtra("homeId", homeId);
                intent.putExtra("wifiId", wifiId);
                intent.putExtra("pwd", pwd);
                intent.putExtra("token", token);
                startActivity(intent);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(EnterWifiActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same token request as getConfigTokenAP, but a successful token opens IbsFastConfigActivity
     * with the same four extras.
     */
    private void getConfigTokenEZ() {
        loadingDialog.show();
        TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
            @Override
            public void onSuccess(String token) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Intent intent = new Intent(EnterWifiActivity.this, IbsFastConfigActivity.class);
                intent.putExtra("homeId", homeId);
                intent.putExtra("wifiId", wifiId);
                intent.putExtra("pwd", pwd);
                intent.putExtra("token", token);
                startActivity(intent);
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                Toast.makeText(EnterWifiActivity.this, errorMsg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Each failing gate stops the chain. Wi-Fi off shows the connect dialog. Location service off
     * makes the notice visible and shows the location tip. Only when both are on are the
     * permissions checked.
     */
    private void checkLocationPermissions() {
        if (!Utils.isWifiEnabled(getApplicationContext())) {
            showConnectWifiDialog();
        } else {
            if (!Utils.isLocServiceEnable(this)) {
                nameNotice.setVisibility(View.VISIBLE);
                showLocationTipDialog();
            } else {
                requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the SSID is read directly. On API
     * 23 and above every listed permission must already be granted; otherwise the notice stays
     * visible.
     */
    private void requestPermission(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean hasPermission = true;
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                    break;
                }
            }
            if (hasPermission) {
                nameNotice.setVisibility(View.GONE);
                getWifiName();
            } else {
                nameNotice.setVisibility(View.VISIBLE);
                // Ask only once until the user taps the link in the notice again
                if (!requestPermission) {
                    requestPermission = true;
                    // Code 22 links this request to the matching check in
                    // onRequestPermissionsResult.
                    requestPermissions(permissions, 22);
                }
            }
        } else {
            nameNotice.setVisibility(View.GONE);
            getWifiName();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 22) {
            // An empty grantResults array leaves the notice and fields unchanged, and the SSID is
            // read only when every result is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && grantResults.length > 0) {
                boolean isAllGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted) {
                    nameNotice.setVisibility(View.GONE);
                    getWifiName();
                } else {
                    nameNotice.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Returns early while a location dialog is still showing. Otherwise it builds one at 80% of
     * the screen width; for example, a 1080 px screen gives 864 px.
     */
    private void showLocationTipDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            return;
        }
        locationDialog = new Dialog(this, R.style.NormalDialog);
        View layout = View.inflate(this, R.layout.dialog_config_wifi_location, null);
        locationDialog.setContentView(layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = locationDialog.getWindow().getAttributes();
        layoutParams.width = (int) (width * 0.8);
        locationDialog.getWindow().setAttributes(layoutParams);
        if (isShowDialog) {
            locationDialog.show();
        }
        locationDialog.findViewById(R.id.wifi_location_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationDialog.dismiss();
            }
        });
        locationDialog.findViewById(R.id.wifi_location_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationDialog.dismiss();
                Intent intent = new Intent();
                // If no activity handles the location settings action, the general settings screen
                // is tried instead, and a second failure is only logged.
                intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    intent.setAction(Settings.ACTION_SETTINGS);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Reuses the visible-instance guard and the 80% width. Its only button dismisses the dialog
     * and opens Wi-Fi settings.
     */
    private void showConnectWifiDialog() {
        if (connectDialog != null && connectDialog.isShowing()) {
            return;
        }
        connectDialog = new Dialog(this, R.style.NormalDialog);
        View layout = View.inflate(this, R.layout.dialog_no_connect_wifi, null);
        connectDialog.setContentView(layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = connectDialog.getWindow().getAttributes();
        layoutParams.width = (int) (width * 0.8);
        connectDialog.getWindow().setAttributes(layoutParams);
        if (isShowDialog) {
            connectDialog.show();
        }
        connectDialog.findViewById(R.id.wifi_connect_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDialog.dismiss();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    /**
     * Reuses the no-connect layout, replacing the message and the button label. Here the button
     * only dismisses the dialog.
     */
    private void showNameEmptyDialog() {
        if (nameDialog != null && nameDialog.isShowing()) {
            return;
        }
        nameDialog = new Dialog(this, R.style.NormalDialog);
        View layout = View.inflate(this, R.layout.dialog_no_connect_wifi, null);
        nameDialog.setContentView(layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = nameDialog.getWindow().getAttributes();
        layoutParams.width = (int) (width * 0.8);
        nameDialog.getWindow().setAttributes(layoutParams);
        if (isShowDialog) {
            nameDialog.show();
        }
        TextView contentText = nameDialog.findViewById(R.id.connect_notice_content);
        TextView confirmText = nameDialog.findViewById(R.id.wifi_connect_go);
        contentText.setText(getString(R.string.add_device_wifi_name_empty));
        confirmText.setText(getString(R.string.normal_confirm));
        nameDialog.findViewById(R.id.wifi_connect_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameDialog.dismiss();
            }
        });
    }

    /**
     * The back button only closes the dialog. Continue lets the user proceed despite the password
     * warning: it repeats the band check and shows the 2.4G dialog or calls goToConfig.
     */
    private void showNoticeDialog(String msg) {
        if (noticeDialog != null && noticeDialog.isShowing()) {
            return;
        }
        noticeDialog = new Dialog(this, R.style.NormalDialog);
        View layout = View.inflate(this, R.layout.dialog_wifi_config_notice, null);
        noticeDialog.setContentView(layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = noticeDialog.getWindow().getAttributes();
        layoutParams.width = (int) (width * 0.8);
        noticeDialog.getWindow().setAttributes(layoutParams);
        if (isShowDialog) {
            noticeDialog.show();
        }
        TextView contentText = noticeDialog.findViewById(R.id.wifi_notice_content);
        contentText.setText(msg);
        noticeDialog.findViewById(R.id.wifi_notice_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
            }
        });
        noticeDialog.findViewById(R.id.wifi_notice_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noticeDialog.dismiss();
                if (!Utils.isWifi24G(EnterWifiActivity.this)) {
                    show24GNoticeDialog();
                } else {
                    goToConfig();
                }
            }
        });
    }

    /**
     * Reuses the notice layout with a 2.4G-only message. Back is relabeled with the same string as
     * the notice link and opens Wi-Fi settings. Continue calls goToConfig without rechecking the
     * band.
     */
    private void show24GNoticeDialog() {
        if (wifiTypeDialog != null && wifiTypeDialog.isShowing()) {
            return;
        }
        wifiTypeDialog = new Dialog(this, R.style.NormalDialog);
        View layout = View.inflate(this, R.layout.dialog_wifi_config_notice, null);
        wifiTypeDialog.setContentView(layout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        WindowManager.LayoutParams layoutParams = wifiTypeDialog.getWindow().getAttributes();
        layoutParams.width = (int) (width * 0.8);
        wifiTypeDialog.getWindow().setAttributes(layoutParams);
        if (isShowDialog) {
            wifiTypeDialog.show();
        }
        TextView contentText = wifiTypeDialog.findViewById(R.id.wifi_notice_content);
        TextView cancelText = wifiTypeDialog.findViewById(R.id.wifi_notice_back);
        TextView continueText = wifiTypeDialog.findViewById(R.id.wifi_notice_continue);
        contentText.setText(getString(R.string.add_device_wifi_only_24g));
        cancelText.setText(getString(R.string.add_device_wifi_loacatin_set));
        continueText.setText(getString(R.string.normal_continue));
        wifiTypeDialog.findViewById(R.id.wifi_notice_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiTypeDialog.dismiss();
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        wifiTypeDialog.findViewById(R.id.wifi_notice_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wifiTypeDialog.dismiss();
                goToConfig();
            }
        });
    }
}
