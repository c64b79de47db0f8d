/*
 * Runs the settings screen: it shows the app's version name and current language title, lets the
 * user switch the temperature unit between C and F, and opens the help and language screens from
 * tappable rows. onCreate calls initViews before initDATA because initDATA writes into text views
 * that initViews looks up. The unit is read from and saved to the MainApplication instance, and
 * row taps are routed through the activity's own onClick.
 */
package com.valbenia.engbird.module.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.LanguageUtil;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Acts as the click listener for both the help row and the language row; onClick tells them apart
 * by view id.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener{

    private final static String TAG = "SettingsActivity";
    private ImageView action_button_back;

    private SegmentedGroup segmentedCF;

    private View row_item_help;
    private View row_item_language;

    private TextView text_language_value;
    private TextView text_version_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initViews();
        initDATA();

    }

    public void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar) findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        text_version_value=(TextView)findViewById(R.id.text_version_value);

        row_item_help=(View)this.findViewById(R.id.row_item_help);
        row_item_help.setOnClickListener(this);

        row_item_language=(View)this.findViewById(R.id.row_item_language);
        row_item_language.setOnClickListener(this);

        text_language_value=(TextView)findViewById(R.id.text_language_value);


        segmentedCF = (SegmentedGroup) findViewById(R.id.segmented_cf);

        // Any stored unit other than exactly "C" selects the F segment.
        String cf=MainApplication.getIntance().getTempUnit();
        if(cf.equals("C")){
            // The initial check is set before the change listener is attached below, so showing
            // the stored unit does not save it again.
            segmentedCF.check(R.id.segmented_c);
        }else {
            segmentedCF.check(R.id.segmented_f);
        }

        segmentedCF.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkID) {

                // Only the C segment saves "C"; any other checked id, including F, saves "F".
                switch (checkID) {
                    case R.id.segmented_c:
                        MainApplication.getIntance().saveTempUnit("C");
                        break;
                    default:
                        MainApplication.getIntance().saveTempUnit("F");
                        break;
                }

            }
        });


    }

    /**
     * Fills the version and language labels; it needs the views from initViews to be assigned
     * first.
     */
    public void initDATA(){
        String version = null;

        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            // Looks up this app's own package with no flags, which is enough to read versionName.
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;

            text_version_value.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The language field is not declared in this class, so it is inherited from the base
        // activity.
        text_language_value.setText(LanguageUtil.getLanguageTitle(language));



    }


    @Override
    public void onClick(View view) {

        // Compares the clicked view's id with each row's id; a click on any other view does
        // nothing.
        if(view.getId()==row_item_help.getId()){
            startActivity(new Intent(this, SettingHelpActivity.class));
        }
        else if(view.getId()==row_item_language.getId()){
            startActivity(new Intent(this, SettingsLanguageActivity.class));
        }

    }


}
