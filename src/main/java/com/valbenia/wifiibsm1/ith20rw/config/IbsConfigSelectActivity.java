/*
 * Lets the user pick one of four setup rows, highlights the chosen row and then passes the home id
 * and a mode number on to EnterWifiActivity. The rapid row gives mode 0 and the slow row gives
 * mode 1, and either is sent as soon as Next is tapped. The other two rows both give mode 2, and
 * for them Next opens a dialog that offers the fast or the slow help screen instead. A help screen
 * continues to EnterWifiActivity only if it returns RESULT_OK, with mode 0 after fast help and
 * mode 1 after slow help. The row listeners and the Next listener share state only through
 * checkMode.
 */
package com.valbenia.wifiibsm1.ith20rw.config;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;

public class IbsConfigSelectActivity extends BaseActivity {
    private LinearLayout rapidlyLayout;
    private LinearLayout slowlyLayout;
    private LinearLayout blinkLayout;
    private LinearLayout stayLayout;
    private ImageView rapidlyImage;
    private ImageView slowlyImage;
    private TextView nextText;

    /**
     * Mode set by the last tapped row: 0 for rapid, 1 for slow, and 2 for either the no-blink row
     * or the stay row. As an int field it starts at 0, so tapping Next before any row sends mode
     * 0.
     */
    private int checkMode;
    /**
     * Home id from the launching intent, passed on unchanged to EnterWifiActivity; it is 0 if the
     * extra is absent.
     */
    private long homeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ibs_config_select);

        initViews();

        homeId = getIntent().getLongExtra("homeId", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the two help request codes are handled. Any other code, or a result other than
        // RESULT_OK such as backing out of a help screen, starts nothing and leaves this screen
        // open.
        switch (requestCode) {
            case SLOW_HELP_REQUEST:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, EnterWifiActivity.class);
                    intent.putExtra("homeId", homeId);
                    // Slow help maps to mode 1, the same value the slow row sends, so mode 2
                    // itself is never passed on to EnterWifiActivity.
                    intent.putExtra("mode", 1);
                    startActivity(intent);
                }
                break;

            case FAST_HELP_REQUEST:
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, EnterWifiActivity.class);
                    intent.putExtra("homeId", homeId);
                    // Fast help maps to mode 0, which matches the rapid row.
                    intent.putExtra("mode", 0);
                    startActivity(intent);
                }
                break;
        }
    }

    public void goBack(View view) {
        finish();
    }

    /**
     * These codes pair each help screen started in showConfigHelpSelect with its branch in
     * onActivityResult, so they only need to differ from each other.
     */
    private static final int FAST_HELP_REQUEST = 1;
    private static final int SLOW_HELP_REQUEST = 2;

    private void initViews() {
        rapidlyLayout = (LinearLayout)findViewById(R.id.ll_rapidly);
        slowlyLayout = (LinearLayout)findViewById(R.id.ll_slowly);
        blinkLayout = (LinearLayout)findViewById(R.id.ll_no_blink);
        stayLayout = (LinearLayout)findViewById(R.id.ll_stay_wifi);
        rapidlyImage = (ImageView)findViewById(R.id.iv_ibs_help_rapidly);
        slowlyImage = (ImageView)findViewById(R.id.iv_ibs_help_slowly);
        nextText = (TextView)findViewById(R.id.tv_c929_help_next);

        Glide.with(this).load(R.mipmap.ibs_rapidly).into(rapidlyImage);
        Glide.with(this).load(R.mipmap.ibs_slowly).into(slowlyImage);

        // Each row listener sets checkMode, gives the tapped row the checked background and gives
        // the other three rows the unchecked one, so after any tap exactly one row looks selected.
        rapidlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMode = 0;
                rapidlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_check);
                slowlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                blinkLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                stayLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
            }
        });
        slowlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMode = 1;
                slowlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_check);
                rapidlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                blinkLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                stayLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
            }
        });
        blinkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkMode = 2;
                blinkLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_check);
                slowlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                rapidlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                stayLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
            }
        });
        stayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares mode 2 with the no-blink row, so both rows lead to the same help dialog
                // from Next.
                checkMode = 2;
                stayLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_check);
                slowlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                rapidlyLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
                blinkLayout.setBackgroundResource(R.drawable.bg_ibs_config_select_item_uncheck);
            }
        });
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 (no blinking / staying on): let the user pick a help guide first
                if (checkMode == 2) {
                    showConfigHelpSelect();
                } else {
                    Intent intent = new Intent(IbsConfigSelectActivity.this, EnterWifiActivity.class);
                    intent.putExtra("homeId", homeId);
                    // On this branch checkMode is 0 or 1, and it is passed straight through as the
                    // mode extra.
                    intent.putExtra("mode", checkMode);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * The dialog is 90 percent of the screen width, for example 972 px on a 1080 px display, with
     * any fraction dropped by the cast. Touches outside it do not close it, so the user must pick
     * a guide or cancel.
     */
    private void showConfigHelpSelect() {
        View view = View.inflate(this, R.layout.dialog_c929_help_mode, null);
        final Dialog dialog = new Dialog(this, R.style.NormalDialog);
        dialog.setContentView(view);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (width * 0.9);
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setWindowAnimations(R.style.TopDialogStyle);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // Each choice dismisses the dialog before starting its help screen, so the dialog is not
        // still showing when that screen returns.
        dialog.findViewById(R.id.tv_help_fast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(IbsConfigSelectActivity.this, IbsFastHelpActivity.class);
                startActivityForResult(intent, FAST_HELP_REQUEST);
            }
        });
        dialog.findViewById(R.id.tv_help_slow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(IbsConfigSelectActivity.this, IbsSlowHelpActivity.class);
                startActivityForResult(intent, SLOW_HELP_REQUEST);
            }
        });
        // Cancel only closes the dialog; checkMode stays 2, so tapping Next opens the dialog
        // again.
        dialog.findViewById(R.id.enter_wifi_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
