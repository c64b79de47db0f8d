/*
 * Feeds a ListView one row per timezone ID, with the last path segment as a title and the full ID
 * beneath it. The adapter keeps the caller's list reference, so callers change that list and call
 * notifyDataSetChanged to refresh. A ViewHolder stored in each row's tag saves the two TextView
 * lookups when a row is recycled.
 */
package com.valbenia.wifiibsm1.base.setting.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valbenia.wifiibsm1.R;

import java.util.ArrayList;

public class TimeZoneListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list itself, not a copy; its current size and order drive every row.
     */
    private ArrayList<String> list;
    private LayoutInflater inflater;

    public TimeZoneListAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is just the position, so it changes whenever the list is filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so any layout_ attributes on the row's root are not
            // applied.
            convertView = inflater.inflate(R.layout.item_time_zone_list, null);
            holder.country = (TextView) convertView.findViewById(R.id.time_zone_list_country);
            holder.timezone = (TextView) convertView.findViewById(R.id.time_zone_list_timezone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // "Europe/Paris" shows "Paris" as the title with "Europe/Paris" below it; an ID without a
        // slash shows the same text on both lines.
        String[] arr = list.get(position).split("/");
        holder.country.setText(arr[arr.length - 1]);
        holder.timezone.setText(list.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView country,timezone;
    }
}
