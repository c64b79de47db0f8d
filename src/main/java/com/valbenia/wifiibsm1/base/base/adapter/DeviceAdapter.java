/*
 * Binds a list of WifiDeviceBean entries to RecyclerView rows. An empty list yields a single
 * placeholder row whose tap calls onItemClickEmpty. Otherwise there is one row per device, showing
 * its icon (loaded with Glide), name and online state. An online device also shows a probe number,
 * a temperature and an alarm marker. The probe is picked by checkProbeFault from the bitmask in dp
 * "111", starting at the bean's stored probe position, and the pick is written back with
 * setProbePos. getItemCount and getItemViewType must agree: an empty list means a count of 1 and
 * TYPE_EMPTY.
 */
package com.valbenia.wifiibsm1.base.base.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.valbenia.wifiibsm1.R;
import com.valbenia.wifiibsm1.base.base.bean.WifiDeviceBean;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Stored as passed, not copied, and read on every count and bind, so the owner's changes
     * appear after it notifies the adapter.
     */
    private List<WifiDeviceBean> list;
    private DeviceClickListener listener;
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_DEVICE = 1;

    public DeviceAdapter(Context context, List<WifiDeviceBean> list, DeviceClickListener listener) {
        this.context = context;
        this.list = list;
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on whether the list is empty, so all rows share one type; this
        // matches getItemCount returning 1 for the placeholder.
        if (list.size() == 0) {
            return TYPE_EMPTY;
        } else {
            return TYPE_DEVICE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_DEVICE) {
            return new DeviceHolder(inflater.inflate(R.layout.item_device_list, parent, false));
        } else if (viewType == TYPE_EMPTY) {
            return new EmptyHolder(inflater.inflate(R.layout.item_device_empty_list, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Placeholder rows only wire the click; there is no device data to bind.
        if (holder instanceof EmptyHolder) {
            ((EmptyHolder) holder).emptyLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClickEmpty();
                }
            });
        } else if (holder instanceof DeviceHolder) {
            WifiDeviceBean deviceBean = list.get(position);
            // The bottom layout is shown only under the last device row and hidden on all others,
            // because recycled holders keep their old visibility.
            if (position == list.size() - 1) {
                ((DeviceHolder) holder).bottomLayout.setVisibility(View.VISIBLE);
            } else {
                ((DeviceHolder) holder).bottomLayout.setVisibility(View.GONE);
            }
            // Concatenating with "" turns a null url or name into the text "null" instead of
            // passing null on.
            Glide.with(context).load("" + deviceBean.getDeviceBean().getIconUrl()).into(((DeviceHolder) holder).iconImage);
            ((DeviceHolder) holder).nameText.setText("" + deviceBean.getDeviceBean().getName());

            // Offline rows get grey text, the cover overlay and hidden temperature views; online
            // rows undo each of these, since holders are reused.
            if (deviceBean.getDeviceBean().getIsOnline()) {
                ((DeviceHolder) holder).statusText.setText(context.getString(R.string.normal_online));
                ((DeviceHolder) holder).statusText.setTextColor(Color.parseColor("#3E3A39"));
                ((DeviceHolder) holder).nameText.setTextColor(Color.parseColor("#3E3A39"));
                ((DeviceHolder) holder).coverLayout.setVisibility(View.GONE);
                ((DeviceHolder) holder).tempText.setVisibility(View.VISIBLE);
                ((DeviceHolder) holder).unitText.setVisibility(View.VISIBLE);
                ((DeviceHolder) holder).numberText.setVisibility(View.VISIBLE);
            } else {
                ((DeviceHolder) holder).statusText.setText(context.getString(R.string.normal_offline));
                ((DeviceHolder) holder).statusText.setTextColor(Color.parseColor("#CCCCCC"));
                ((DeviceHolder) holder).nameText.setTextColor(Color.parseColor("#CCCCCC"));
                ((DeviceHolder) holder).coverLayout.setVisibility(View.VISIBLE);
                ((DeviceHolder) holder).tempText.setVisibility(View.INVISIBLE);
                ((DeviceHolder) holder).unitText.setVisibility(View.INVISIBLE);
                ((DeviceHolder) holder).numberText.setVisibility(View.INVISIBLE);
            }
            int pos;
            // Only an Integer in dp "111" is treated as the probe bitmask; anything else gives pos
            // 0, which hides the probe views below.
            if (deviceBean.getDeviceBean().getDps().get("111") instanceof Integer) {
                pos = checkProbeFault((int) deviceBean.getDeviceBean().getDps().get("111"), deviceBean.getProbePos());
            } else {
                pos = 0;
            }
            // Temperature is read from dp key 106+pos (pos 2 reads "108"). The raw int is
            // integer-divided by 10, divided by 10.0, then 0.5 is added before truncating. For
            // "f", 21234 gives 2123, 212.3, 212. For "c" the same value is converted from
            // Fahrenheit: (212.3-32)/1.8≈100.2, 100. If dp "19" is neither, the texts keep their
            // old values.
            if (deviceBean.getDeviceBean().getIsOnline() && pos != 0) {

                //检测是否有探针入食物
                ((DeviceHolder) holder).numberText.setVisibility(View.VISIBLE);
                ((DeviceHolder) holder).numberText.setText("" + pos);

                //确认单位
                if (("" + deviceBean.getDeviceBean().getDps().get("19")).equals("f")) {
                    ((DeviceHolder) holder).unitText.setText("℉");
                    ((DeviceHolder) holder).tempText.setText("" + (int) ((Integer) deviceBean.getDeviceBean().getDps().get(
                            "" + (106 + pos)) / 10 / 10d + 0.5));
                } else if (("" + deviceBean.getDeviceBean().getDps().get("19")).equals("c")) {
                    ((DeviceHolder) holder).unitText.setText("℃");
                    ((DeviceHolder) holder).tempText.setText("" + (int) (((Integer) deviceBean.getDeviceBean().getDps().get(
                            "" + (106 + pos)) / 10 / 10d - 32) / 1.8 + 0.5));
                }

                // Saving the chosen probe makes the next bind start its search from this probe.
                deviceBean.setProbePos(pos);
                // Dp "105" is cast straight to int; any positive value shows the alarm marker.
                if ((int) deviceBean.getDeviceBean().getDps().get("105") > 0) {
                    ((DeviceHolder) holder).alarmLayout.setVisibility(View.VISIBLE);
                } else {
                    ((DeviceHolder) holder).alarmLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                ((DeviceHolder) holder).tempText.setVisibility(View.INVISIBLE);
                ((DeviceHolder) holder).unitText.setVisibility(View.INVISIBLE);
                ((DeviceHolder) holder).numberText.setVisibility(View.INVISIBLE);
                ((DeviceHolder) holder).alarmLayout.setVisibility(View.INVISIBLE);
            }

            ((DeviceHolder) holder).deviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens, not captured at bind time, so it
                    // stays right after rows move.
                    listener.onItemClickDevice(holder.getAdapterPosition());
                }
            });

        }
    }

    /**
     * Treats the low four bits of code as probes 1 to 4, where a clear bit means that probe is
     * usable. Returns the first usable probe at or after pos, wrapping from 5 back to 1, or 0 if
     * all four bits are set. Example: code 13 (binary 1101) with pos 1 finds bit 0 set, recurses
     * with 2, and returns 2 because bit 1 is clear. For a starting pos of 1 to 4 it stops within
     * four calls.
     */
    private int checkProbeFault(int code, int pos) {
        boolean hasPro = false;
        for (int i = 0; i < 4; i++) {
            if ((code >> i) % 2 == 0) {
                hasPro = true;
            }
        }
        if (hasPro) {
            if (pos > 4) {
                pos = 1;
            }
            if ((code >> pos - 1) % 2 == 0) {
                return pos;
            } else {
                return checkProbeFault(code, pos + 1);
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // Reports one row for an empty list so the placeholder is shown.
        if (list.size() == 0) {
            return 1;
        } else {
            return list.size();
        }
    }

    /**
     * Caches the row's views once, so binding does not search the layout again.
     */
    class DeviceHolder extends RecyclerView.ViewHolder {
        ImageView iconImage;
        TextView nameText, statusText;
        TextView tempText, unitText, numberText;
        RelativeLayout alarmLayout;
        LinearLayout deviceLayout;
        LinearLayout bottomLayout;
        RelativeLayout coverLayout;

        public DeviceHolder(@NonNull View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.device_icon);
            nameText = itemView.findViewById(R.id.device_name);
            statusText = itemView.findViewById(R.id.device_status);
            tempText = itemView.findViewById(R.id.homepage_device_temp);
            unitText = itemView.findViewById(R.id.homepage_device_temp_unit);
            numberText = itemView.findViewById(R.id.tv_probe_number);
            alarmLayout = itemView.findViewById(R.id.rl_probe_alarm);
            coverLayout = itemView.findViewById(R.id.ll_device_offline_cover);
            bottomLayout = itemView.findViewById(R.id.device_item_bottom_layout);
            deviceLayout = itemView.findViewById(R.id.device_item_layout);
        }
    }

    class EmptyHolder extends RecyclerView.ViewHolder {
        LinearLayout emptyLayout;

        public EmptyHolder(@NonNull View itemView) {
            super(itemView);
            emptyLayout = itemView.findViewById(R.id.empty_device_add);
        }
    }


    /**
     * Callbacks for taps. onItemClickDevice receives the adapter position at tap time, which
     * indexes the same list.
     */
    public interface DeviceClickListener {
        void onItemClickEmpty();

        void onItemClickDevice(int position);
    }
}
