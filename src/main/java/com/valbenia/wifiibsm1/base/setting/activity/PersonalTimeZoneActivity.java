/*
 * Lists timezone IDs from PersonalUtils, narrows them as the user types, and sends the tapped ID
 * to the Tuya SDK, closing the screen on success. The list field holds every ID, while searchList
 * is the filtered copy that the adapter shares by reference. Filtering rewrites searchList in
 * place and notifies the adapter, and click positions index that filtered list.
 */
package com.valbenia.wifiibsm1.base.setting.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.setting.adapter.TimeZoneListAdapter;
import com.valbenia.wifiibsm1.base.setting.utils.PersonalUtils;
import com.valbenia.wifiibsm1.base.setting.view.TimeZoneSearchEditText;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;

public class PersonalTimeZoneActivity extends BaseActivity {
    private ArrayList<String> list;
    /**
     * The adapter holds this same instance, so it must be cleared and refilled, never reassigned,
     * or the list would go on showing old rows.
     */
    private ArrayList<String> searchList = new ArrayList<>();
    private TimeZoneSearchEditText editText;
    private ListView timeZoneList;
    private TimeZoneListAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_time_zone);
        initViews();
        initData();
    }

    private void initViews() {
        timeZoneList = findViewById(R.id.time_zone_list);
        editText = findViewById(R.id.time_zone_search_edittext);
        timeZoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // position indexes searchList, the filtered rows, so the ID sent is the one the
                // user tapped even while a search is active.
                TuyaHomeSdk.getUserInstance().updateTimeZone(searchList.get(position), new IResultCallback() {
                    @Override
                    public void onSuccess() {
                        // Only success closes the screen; on error it stays open and the user can
                        // pick again.
                        finish();
                    }

                    @Override
                    public void onError(String code, String error) {

                    }
                });
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke refilters the full list from scratch rather than narrowing the
                // current results.
                searchResetData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initData() {
        list = PersonalUtils.getTimeZoneData(this);
        searchList.clear();
        searchList.addAll(list);
        adapter = new TimeZoneListAdapter(this,searchList);
        timeZoneList.setAdapter(adapter);
    }

    public void goBack(View view){
        finish();
    }

    public void searchResetData(String query){
        searchList.clear();
        // An empty query, for example after deleting the whole search, brings back every ID.
        if(query.equals("")){
            searchList.addAll(list);
        }else{
            for(int i = 0;i < list.size();i++){
                // Only the segment after the last slash is matched, and the match is
                // case-sensitive: "Europe/Paris" matches "Par" but not "Europe" or "paris". An ID
                // without a slash is matched on the whole string.
                String[] arr = list.get(i).split("/");
                if(arr[arr.length - 1].contains(query)){
                    searchList.add(list.get(i));
                }
            }
        }
        // Needed because the adapter reads the shared list directly; without it the ListView keeps
        // its old rows.
        adapter.notifyDataSetChanged();
    }
}
