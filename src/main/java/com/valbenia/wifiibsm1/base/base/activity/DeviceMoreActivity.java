/*
 * Shows one device's name and id and offers rename, removal and factory reset, each behind a
 * confirmation dialog. initData runs on every onResume, rereading the "devId" extra and fetching a
 * fresh DeviceBean and ITuyaDevice. The dialogs call rename, remove or restore, which act through
 * that ITuyaDevice with callbacks. A successful removal or reset asks ActivityManager to finish
 * every activity except WifiActivity, and failures show a toast.
 */
package com.valbenia.wifiibsm1.base.base.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.utils.ActivityManager;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.bean.DeviceBean;

public class DeviceMoreActivity extends BaseActivity {

    private LinearLayout renameLayout;
    private TextView nameText, removeText, restoreText, devIdText;
    private DeviceBean deviceBean;
    private ITuyaDevice mDevice;
    private String devId;
    /**
     * Nothing in this class assigns it after initialisation, so the remove and restore entries are
     * always made visible.
     */
    private boolean isAdmin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_more);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running initData here rather than in onCreate refreshes the name each time the screen
        // returns to the foreground.
        initData();
    }

    private void initViews() {
        renameLayout = findViewById(R.id.common_name_layout);
        nameText = findViewById(R.id.common_device_name);
        removeText = findViewById(R.id.common_device_remove);
        restoreText = findViewById(R.id.common_device_restore);
        devIdText = findViewById(R.id.common_device_id);

        renameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRenameDialog();
            }
        });
        removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRemoveDialog();
            }
        });
        restoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRestoreDialog();
            }
        });
    }

    private void initData() {

        devId = getIntent().getStringExtra("devId");

        deviceBean = TuyaHomeSdk.getDataInstance().getDeviceBean(devId);
        // mDevice is created before the null check, so the dialog actions still get a device
        // handle when no cached bean exists. In that case the labels keep their layout text.
        mDevice = TuyaHomeSdk.newDeviceInstance(devId);

        if (deviceBean == null) {
            return;
        }
        if (isAdmin) {
            removeText.setVisibility(View.VISIBLE);
            restoreText.setVisibility(View.VISIBLE);
        } else {
            removeText.setVisibility(View.GONE);
            restoreText.setVisibility(View.GONE);
        }
        // String concatenation turns a null name or id into the text "null" instead of throwing.
        nameText.setText("" + deviceBean.getName());
        devIdText.setText("" + devId);
    }

    public void goBack(View view) {
        finish();
    }


    /**
     * Sends the name exactly as typed, without trimming. The label changes only on success; on
     * error the SDK's own message is toasted.
     */
    private void rename(String name) {
        mDevice.renameDevice(name, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                Toast.makeText(DeviceMoreActivity.this, error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                nameText.setText(name);
            }
        });
    }


    /**
     * Every error, whatever its code, shows the same fixed toast.
     */
    private void remove() {
        mDevice.removeDevice(new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                Toast.makeText(DeviceMoreActivity.this, "No permissions", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                ActivityManager.getAppManager().finishAllActivityExcept(WifiActivity.class);
            }
        });
    }


    private void restore() {
        mDevice.resetFactory(new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                Toast.makeText(DeviceMoreActivity.this, "No permissions", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess() {
                ActivityManager.getAppManager().finishAllActivityExcept(WifiActivity.class);
            }
        });
    }

    /**
     * Prefills the field with the current label and moves the cursor to its end. Confirm keeps the
     * dialog open and toasts when the text is empty after trimming. Otherwise it dismisses the
     * dialog and renames with the untrimmed text.
     */
    private void showRenameDialog() {
        Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_room_change_name, null);
        dialog.setContentView(view);
        // Must follow setContentView. It stretches the dialog window to full width, with height
        // wrapping the content.
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        EditText editText = dialog.findViewById(R.id.room_rename_edittext);
        editText.setText(nameText.getText());
        editText.setSelection(editText.getText().length());

        dialog.findViewById(R.id.room_rename_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.room_rename_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editText.getText().toString();
                if (TextUtils.isEmpty(name.trim())) {
                    Toast.makeText(DeviceMoreActivity.this, getString(R.string.device_bbq_preset_name_empty), Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                rename(name);
            }
        });
    }

    private void showRemoveDialog() {
        Dialog dialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_remove_device, null);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
        dialog.findViewById(R.id.remove_device_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The dialog closes before the removal request, so it disappears even if the request later
        // fails.
        dialog.findViewById(R.id.remove_device_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                remove();
            }
        });
    }
    private void showRestoreDialog() {
        Dialog dialog = new Dialog(this);
        // Reuses the removal dialog layout and overwrites only its notice text, so confirm and
        // cancel keep the same ids and behaviour.
        View view = View.inflate(this, R.layout.dialog_remove_device, null);
        dialog.setContentView(view);
        dialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();

        TextView textView = dialog.findViewById(R.id.remove_device_notice);
        textView.setText(getString(R.string.common_device_restore_notice));

        dialog.findViewById(R.id.remove_device_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.remove_device_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                restore();
            }
        });
    }

}
