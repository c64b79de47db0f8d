/*
 * Shows a notice screen whose next button opens IbsConfigSelectActivity, forwarding the homeId
 * extra it received (0 when absent); goBack simply finishes this screen.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;

public class IbsConfigNoticeActivity extends BaseActivity {

    private long homeId;

    private TextView nextText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibs_config_notice);
        nextText = findViewById(R.id.tv_add_bbq_next);
        homeId = getIntent().getLongExtra("homeId", 0L);
        // The same homeId is passed on each tap, so returning and tapping again opens another
        // select screen for that home.
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IbsConfigNoticeActivity.this, IbsConfigSelectActivity.class);
                intent.putExtra("homeId", homeId);
                startActivity(intent);
            }
        });
    }

    public void goBack(View view){
        finish();
    }
}
