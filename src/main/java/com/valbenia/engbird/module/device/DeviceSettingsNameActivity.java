/*
 * Edits a device's name. The "name" extra fills the text field. The done button returns the text
 * under "placeName" with RESULT_OK only when it differs from the incoming name, and
 * RESULT_CANCELED otherwise; back only finishes. initViews must run before initDATA, because
 * initDATA writes to editText.
 */
package com.valbenia.engbird.module.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.valbenia.engbird.R;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

public class DeviceSettingsNameActivity extends BaseActivity {
    private Handler mHander;
    private Intent intentResult;
    private EditText editText;
    private String placeName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_name);
        mHander = new Handler();
        intentResult = new Intent();
        initViews();
        initDATA();

    }


    private void initViews() {
        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        viewHeaderBar.rightButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newName = editText.getText().toString();

                // If no "name" extra was passed, placeName is null and any text, even an empty
                // one, counts as changed.
                if(newName.equals(placeName) == false) {
                    intentResult.putExtra("placeName", newName);
                    setResult(RESULT_OK, intentResult);
                }else{
                    setResult(RESULT_CANCELED,intentResult);
                }
                finish();
            }
        });

        editText = findViewById(R.id.editText);


    }


    private void initDATA() {
        placeName = getIntent().getStringExtra("name");
        editText.setText(placeName);
    }


}
