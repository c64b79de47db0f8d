/*
 * Screen that lists the default country data in a RecyclerView and returns the tapped row's index
 * to the caller. onCreate loads the list, attaches the inner adapter, and builds a map from each
 * first letter to the row where that letter begins. The adapter shows a letter header above any
 * row whose English name starts with a different letter than the row before. A tap sets RESULT_OK
 * with a "position" extra on the launching intent and finishes.
 */
package com.valbenia.wifiibsm1.base.login.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.SmartApplication;
import com.valbenia.wifiibsm1.base.base.activity.BaseActivity;
import com.valbenia.wifiibsm1.base.base.utils.CommonUtil;
import com.valbenia.wifiibsm1.base.login.utils.BeanCountry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CountryListActivity extends BaseActivity {
    private ArrayList<BeanCountry> mCountryArrayList;
    private RecyclerView mRecyclerView;
    private CountryListRecyclerViewAdapter adapter;
    private HashMap<String, Integer> alphabetIndexMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);
        mCountryArrayList = CommonUtil.getDefaultCountryData();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new CountryListRecyclerViewAdapter(mCountryArrayList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(SmartApplication.getAppContext()));
        mRecyclerView.setAdapter(adapter);
        createAlphabetIndexMap();
    }


    /**
     * Has a click-handler signature and finishes without setting a result, so the caller receives
     * the default canceled result.
     */
    public void goBack(View v) {
        finish();
    }

    /**
     * Records an index only where the first letter changes from the previous row, so it expects
     * names grouped by letter: for Afghanistan, Albania, Bahrain it stores A to 0 and B to 2. A
     * letter that reappears later overwrites its earlier index, and an empty English name makes
     * substring throw.
     */
    private void createAlphabetIndexMap() {
        alphabetIndexMap = new HashMap<>();
        for (int i = 0; i < mCountryArrayList.size(); i++) {
            String country = mCountryArrayList.get(i).getEnglish();
            String section = country.substring(0, 1);
            if (i == 0) {
                alphabetIndexMap.put(section, i);
            } else if (!section.equals(mCountryArrayList.get(i - 1).getEnglish().substring(0, 1))) {
                alphabetIndexMap.put(section, i);
            }
        }
    }

    class CountryListRecyclerViewAdapter extends RecyclerView.Adapter<CountryListRecyclerViewAdapter.ViewHolder> {


        private List<BeanCountry> mCountryArrayList;

        public CountryListRecyclerViewAdapter(List<BeanCountry> list) {
            mCountryArrayList = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_country_list_item,
                    parent, false);
            return new ViewHolder(v);
        }

        /**
         * Row 0 always gets a header; any other row gets one only if its first letter differs from
         * the previous row's. As a side effect, it adds that letter's position to the map if the
         * letter is missing, creating the map when it is null.
         */
        private boolean shouldShowSection(BeanCountry country, int position) {
            if (position == 0) return true;
            String prevCountry = mCountryArrayList.get(position - 1).getEnglish();
            String prev = prevCountry.substring(0, 1);
            String curr = country.getEnglish().substring(0, 1);
            if (curr.equals(prev)) return false;
            if (alphabetIndexMap == null) alphabetIndexMap = new HashMap<>();
            if (!alphabetIndexMap.containsKey(curr)) alphabetIndexMap.put(curr, position);
            return true;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final BeanCountry country = mCountryArrayList.get(position);
            holder.itemTextView.setText(country.getEnglish());
            String currCountry = country.getEnglish();
            String curr = currCountry.substring(0, 1);

            if (shouldShowSection(country, position)) {
                holder.sectionTitle.setText(curr);
                holder.sectionTitle.setVisibility(View.VISIBLE);
            } else {
                holder.sectionTitle.setVisibility(View.GONE);
            }

            holder.itemLinearlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the intent that started this screen as the result. The index matches
                    // the caller's list only when both lists come from getDefaultCountryData in
                    // the same order.
                    Intent i = CountryListActivity.this.getIntent();
                    i.putExtra("position", position);
                    CountryListActivity.this.setResult(Activity.RESULT_OK, i);
                    CountryListActivity.this.finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mCountryArrayList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView itemTextView;
            public LinearLayout itemLinearlayout;
            public TextView sectionTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                sectionTitle = (TextView) itemView.findViewById(R.id.section_title);
                itemLinearlayout = (LinearLayout) itemView.findViewById(R.id.country_list_item_layout);
                itemTextView = (TextView) itemView.findViewById(R.id.country_list_item_textview);
            }
        }
    }
}
