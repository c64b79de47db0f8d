/*
 * Lists nine language codes in a RecyclerView, shows each as a title row, and checks the row
 * matching the current language. Tapping a row saves that code under "language" in shared
 * preferences, applies it to the app, and starts a fresh task at the screen named by the "restart"
 * extra, or the home screen. onCreate calls initDATA before initViews because the adapter is built
 * from dataList. The adapter is an inner class so its click handlers can use the activity's intent
 * and application context.
 */
package com.valbenia.engbird.module.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.LanguageUtil;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.home.HomeActivity;
import com.valbenia.engbird.module.settings.views.ViewLanguageSettingsRow;

import java.util.ArrayList;

public class SettingsLanguageActivity extends BaseActivity {
    private AdapterSettingLanguage adapterSettingLanguage;
    private ArrayList<String> dataList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_language);
        // initViews passes dataList to the adapter, so reversing these calls would hand it null
        // and getItemCount would throw.
        initDATA();
        initViews();
    }

    public void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar) findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter keeps the current language string as it is when the screen is built; it is
        // not updated while the screen is open.
        adapterSettingLanguage = new AdapterSettingLanguage(dataList, language);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapterSettingLanguage);

    }

    /**
     * Entry order is display order; the last entry, "zh", is the row shown without a bottom
     * border.
     */
    public void initDATA() {
        dataList = new ArrayList<>();
        dataList.add("en");
        dataList.add("de");
        dataList.add("es");
        dataList.add("fr");
        dataList.add("it");
        dataList.add("ja");
        dataList.add("pt");
        dataList.add("ru");
        dataList.add("zh");

    }

    /**
     * Not static, so the click listener can reach getIntent and getApplicationContext of the
     * enclosing activity.
     */
    class AdapterSettingLanguage extends RecyclerView.Adapter<AdapterSettingLanguage.ViewHolder> {
        /**
         * A raw ArrayList, so get returns Object and onBindViewHolder converts it with toString.
         */
        private ArrayList dataList;
        private String selectedLanguage;

        public AdapterSettingLanguage(ArrayList dataList, String language) {
            this.dataList = dataList;
            this.selectedLanguage = language;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflates with the parent for layout params but attachToRoot false, since
            // RecyclerView adds the item view itself.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_item_setting_language, viewGroup, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {

            ViewLanguageSettingsRow viewLanguageSettingRow;

            public ViewHolder(View itemView) {
                super(itemView);

                viewLanguageSettingRow = (ViewLanguageSettingsRow) itemView.findViewById(R.id.view_language_setting_row);

            }
        }


        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Final so the click listener created below can capture the code of this row.
            final String language = dataList.get(position).toString();

            holder.viewLanguageSettingRow.setTitle(LanguageUtil.getLanguageTitle(language));

           // Both branches set the check state because holders are reused; a holder recycled from
           // the checked row would otherwise stay checked.
           if (language.equals(selectedLanguage)) {
                holder.viewLanguageSettingRow.setCheck(true);
            } else {
                holder.viewLanguageSettingRow.setCheck(false);
            }

            // Every row except the last draws a bottom border; with nine items, positions 0 to 7
            // show it and position 8 does not.
            if(position < dataList.size()-1){
                holder.viewLanguageSettingRow.showBorderBottom(true);
            }
            else {
                holder.viewLanguageSettingRow.showBorderBottom(false);
            }

            holder.viewLanguageSettingRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SimpleSharedPreferences.putString("language",language);

                    LanguageUtil.changeAppLanguage(getApplicationContext(),language);

                    // The caller's part restarts: the screen its "restart" extra names, else the
                    // BLE home.
                    Class<?> restart = (Class<?>) getIntent().getSerializableExtra("restart");
                    // The extra must hold a Class object; any other non-null value makes this cast
                    // throw ClassCastException.
                    Intent intent =  new Intent(SettingsLanguageActivity.this,restart != null ? restart : HomeActivity.class);
                    // NEW_TASK with CLEAR_TASK removes the existing task, so this screen and the
                    // ones behind it are finished and the restarted screen becomes the root,
                    // created anew after the language change.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            // Returns the list size, nine for the codes added in initDATA.
            return dataList.size();
        }


    }
}
