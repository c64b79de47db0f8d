/*
 * Lets the user pick a device reporting interval in seconds from a fixed list and returns the
 * choice to the caller. onCreate reads the current value from the "seconds" extra (60 if absent),
 * builds the list and then wires the RecyclerView. The inner adapter ticks the row equal to
 * secondsChecked and sends taps to onclickItem. onclickItem updates the tick and sets RESULT_OK
 * with the chosen "seconds"; leaving without a tap keeps Android's default RESULT_CANCELED.
 * initDATA must run before initViews because the adapter is built from dataList.
 */
package com.valbenia.engbird.module.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.engbird.R;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.device.views.ViewDeviceSettingsIntervalRow;

import java.util.ArrayList;

public class DeviceSettingsIntervalActivity extends BaseActivity {
    private static final String TAG = "DeviceSettingsIntervalA";
    private ArrayList<Integer> dataList;
    private AdapterSettingInterval adapterSettingInterval;

    RecyclerView recyclerView;
    /**
     * Value shown as ticked; onBindViewHolder compares every row against it, so it also decides
     * the tick on rows bound after a tap.
     */
    private Integer secondsChecked;
    /**
     * Last tapped value, written into the result intent; starts equal to the incoming value.
     */
    private Integer secondsClicked;
    /**
     * One intent is reused for every tap, so each tap's "seconds" overwrites the one before.
     */
    Intent intentResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_settings_interval);
        secondsChecked = getIntent().getIntExtra("seconds",60);
        secondsClicked = secondsChecked;
        intentResult = new Intent();
        initDATA();
        initViews( );
    }


    private void initViews(){
        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        adapterSettingInterval = new AdapterSettingInterval(dataList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapterSettingInterval);
    }

    /**
     * Choices in seconds, in display order, from 10 s up to 30*60 = 1800 s; adapter positions
     * index straight into this list.
     */
    public void initDATA(){
        dataList =new ArrayList<Integer>();
        dataList.add(10);
        dataList.add(30);
        dataList.add(60);
        dataList.add(120);
        dataList.add(300);
        dataList.add(600);
        dataList.add(30*60);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d(TAG, "onBackPressed: ");
        finish();
    }

    /**
     * position is the adapter index captured when the row was bound; e.g. tapping position 4 picks
     * 300 s.
     */
    private void onclickItem(int position) {
        secondsClicked = dataList.get(position);
        secondsChecked = secondsClicked;

        // Only rows with a live view holder are re-ticked here; rows off screen get the right tick
        // when rebound, because secondsChecked was already updated.
        for(int i=0;i< dataList.size();i++){
            AdapterSettingInterval.ViewHolder holder =
                    (AdapterSettingInterval.ViewHolder) recyclerView.
                            findViewHolderForAdapterPosition(i);
            // Rows that are not currently laid out have no view holder
            if (holder == null) {
                continue;
            }
            if (i == position) {
                holder.viewDeviceSettingsIntervalRow.setCheck(true);
                continue;
            }
            holder.viewDeviceSettingsIntervalRow.setCheck(false);
        }

        // setResult runs on every tap, so the value returned is the last one tapped, whichever way
        // the screen is then left.
        intentResult.putExtra("seconds",secondsClicked);
        setResult(RESULT_OK,intentResult);
    };

    /**
     * Holds the activity's own dataList and reads secondsChecked from the enclosing activity when
     * binding.
     */
    class AdapterSettingInterval extends RecyclerView.Adapter<AdapterSettingInterval.ViewHolder>{

        private ArrayList<Integer> dataList;
        private String selectedLanguage;

        public AdapterSettingInterval(ArrayList dataList){
            this.dataList = dataList;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ViewDeviceSettingsIntervalRow viewDeviceSettingsIntervalRow;
            public ViewHolder(View view){
                super(view);
                viewDeviceSettingsIntervalRow = view.findViewById(R.id.view_interval_setting_row);
            }
        }

        @Override
        public AdapterSettingInterval.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_device_settings_interval,parent,false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

            Integer seconds = dataList.get(position);
            String title = holder.viewDeviceSettingsIntervalRow.seconds2Title(seconds);
            holder.viewDeviceSettingsIntervalRow.setTitle(title);

            // The Integer is unboxed for the compare, so the values match by number rather than by
            // object.
            if(seconds.intValue() == secondsChecked){
                holder.viewDeviceSettingsIntervalRow.setCheck(true);
            }else{
                holder.viewDeviceSettingsIntervalRow.setCheck(false);
            }


            // Every row but the last gets a bottom border; with the 7 values, positions 0 to 5 get
            // one and position 6 does not.
            if(position < dataList.size() - 1){
                holder.viewDeviceSettingsIntervalRow.showBorderBottom(true);
            }else{
                holder.viewDeviceSettingsIntervalRow.showBorderBottom(false);
            }

            // A new listener replaces the old one on each bind, so a recycled row reports the
            // position it currently shows.
            holder.viewDeviceSettingsIntervalRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onclickItem(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }
}
