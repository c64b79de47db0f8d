/*
 * A home-screen card for one sensor device. updateUI reads a map of readings and settings,
 * converts them to Fahrenheit when the app's unit is "F", adds calibration offsets, and writes the
 * temperature, humidity, battery, place icon and range bars. The values start gray. Passing
 * recoverText turns them black and restarts a 20 s timer, which grays them again and posts a
 * DeviceAdvTimeOutEvent for the last shown MAC address. The timer fires on its own thread and
 * hands the view work to a main-looper handler. Timer state and deviceMacAddr are shared between
 * updateUI and that callback.
 */
package com.valbenia.engbird.module.home.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.event.DeviceAdvTimeOutEvent;
import com.valbenia.engbird.lib.SimpleTools;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class ViewHomeDevice extends RelativeLayout {

    private static final String TAG = "ViewHomeDevice";

    /**
     * Last battery icon bucket shown. The -1 start value never matches a real bucket, so the first
     * setBattery call always sets an icon.
     */
    private int lastIconBattery = -1;

    private ImageView imageViewPlace;
    private TextView textViewPlace;
    private TextView textViewMacAddr;
    private TextView textViewTemp;
    private TextView textViewHum;
    private TextView textViewRemarkExternalTemp;


    private ImageView imageViewBattery;
    private TextView textViewBattery;

    private RelativeLayout layoutContentTemp;
    private RelativeLayout layoutContentHum;

    /**
     * Set by updateUI and read when the timeout fires, so the event carries the most recently
     * shown address.
     */
    private String deviceMacAddr;

    public View viewBtnDelete;
    public View viewBtnSettings;
    public View viewBtnDiagram;

    ViewRangeLine viewRangeTemp;
    ViewRangeLine viewRangeHum;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ViewHomeDevice(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_home_device,
                this, true);

        this.imageViewPlace = (ImageView) this.findViewById(R.id.icon_place);
        this.textViewPlace = (TextView) this.findViewById(R.id.text_place);
        this.textViewMacAddr = (TextView) this.findViewById(R.id.text_mac_addr);
        this.textViewRemarkExternalTemp = (TextView) this.findViewById(R.id.remark_external_temp);

        this.textViewTemp = (TextView) this.findViewById(R.id.text_temp);
        this.textViewHum = (TextView) this.findViewById(R.id.text_hum);

        this.viewBtnDelete = this.findViewById(R.id.btn_delete);
        this.viewBtnSettings = this.findViewById(R.id.btn_settings);
        this.viewBtnDiagram = this.findViewById(R.id.btn_diagram);

        this.textViewBattery = (TextView) this.findViewById(R.id.text_battery);
        this.imageViewBattery = (ImageView) this.findViewById(R.id.icon_battery);

        this.layoutContentTemp = (RelativeLayout) this.findViewById(R.id.layout_content_temp);
        this.layoutContentHum = (RelativeLayout) this.findViewById(R.id.layout_content_hum);
        // Humidity stays hidden until updateUI reads onlyTemp.
        layoutContentHum.setVisibility(GONE);

        viewRangeTemp = (ViewRangeLine) this.findViewById(R.id.range_line_temp);
        viewRangeHum = (ViewRangeLine) this.findViewById(R.id.range_line_hum);

        // Values stay gray until the first update with recoverText.
        this.setMainTextColorGray();

    }

    /**
     * Only the latest countdown may fire: each restart cancels the previous Timer, which also ends
     * its background thread, before a new one is scheduled.
     */
    Timer mTimer;
    // Grays the values out again and reports a timeout if no update arrives within 20 s
    final private void setMainTextColorNormalAndRestartGrayTimer() {
        this.setMainTextColorNormal();
        if (mTimer != null)
            mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so view changes and the event post are
                // moved to the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setMainTextColorGray();
                        if(deviceMacAddr != null) {
                            EventBus.getDefault().post(new DeviceAdvTimeOutEvent(deviceMacAddr));
                        }
                    }
                });
            }
        }, 20000);
    }

    /**
     * A null map does nothing. macAddr and placeName must be present and non-null, because calling
     * toString on a missing entry throws NullPointerException. The value_battery entry must be a
     * boxed Integer, and the valueTemp, valueHum, valueTempExt and valueHumExt entries must be
     * boxed Floats, or the casts throw ClassCastException.
     */
    public void updateUI(Map<String,Object> info, boolean recoverText) {
        if(info == null) {
            return;
        }
        if(recoverText) {
            // The gray timer is restarted before any parsing, so an update that fails later has
            // still turned the text black.
            this.setMainTextColorNormalAndRestartGrayTimer();
        }

        String macAddr = info.get("macAddr").toString();
        String placeName = info.get("placeName").toString();
        this.deviceMacAddr = macAddr;
        int value_battery = 0;
        if(info.containsKey("value_battery")) {
            value_battery = (int)info.get("value_battery");
        }

        boolean onlyTemp = false;
        // The toString step accepts a Boolean or any string; only "true", in any case, gives true.
        if(info.containsKey("onlyTemp") && info.get("onlyTemp") != null) {
            String temp = info.get("onlyTemp").toString();
            onlyTemp = Boolean.parseBoolean(temp);
        }

        float valueTemp = 0;
        if(info.containsKey("valueTemp")) {
            valueTemp = (float)info.get("valueTemp");
            // Absolute conversion to Fahrenheit, for example 25 C becomes 25 * 1.8 + 32 = 77 F.
            if(MainApplication.getIntance().getTempUnit().equals("F")) {
                valueTemp = valueTemp * 1.8f + 32;
            }
        }

        float valueHum = 0;
        if(info.containsKey("valueHum")) {
            valueHum = (float)info.get("valueHum");
        }

        float valueTempExt = 0;
        if(info.containsKey("valueTempExt")) {
            valueTempExt = (float)info.get("valueTempExt");
            if(MainApplication.getIntance().getTempUnit().equals("F")) {
                valueTempExt = valueTempExt * 1.8f + 32;
            }
        }

        float valueHumExt = 0;
        if(info.containsKey("valueHumExt")) {
            valueHumExt = (float)info.get("valueHumExt");
        }

        boolean existTempExt = false;
        if(info.containsKey("existTempExt") && info.get("existTempExt") != null) {
            String temp = info.get("existTempExt").toString();
            existTempExt = Boolean.parseBoolean(temp);
        }

        boolean existHumExt = false;
        if(info.containsKey("existHumExt") && info.get("existHumExt") != null) {
            String temp = info.get("existHumExt").toString();
            existHumExt = Boolean.parseBoolean(temp);
        }

        // The default comfort ranges are 18 to 28 for temperature and 0 to 100 for humidity. Given
        // values are parsed from toString, so both numbers and numeric strings are accepted.
        float suitable_temperature_min = 18;
        if(info.containsKey("suitable_temperature_min")) {
            suitable_temperature_min = Float.valueOf(info.get("suitable_temperature_min").toString());
        }

        float suitable_temperature_max = 28;
        if(info.containsKey("suitable_temperature_max")) {
            suitable_temperature_max = Float.valueOf(info.get("suitable_temperature_max").toString());
        }

        float suitable_humidity_min = 0;
        if(info.containsKey("suitable_humidity_min")) {
            suitable_humidity_min = Float.valueOf(info.get("suitable_humidity_min").toString());
        }

        float suitable_humidity_max = 100;
        if(info.containsKey("suitable_humidity_max")) {
            suitable_humidity_max = Float.valueOf( info.get("suitable_humidity_max").toString());
        }


        this.setPlaceIcon(placeName);
        this.setPlaceTitle(placeName);
        this.setTextMacAddr(macAddr);
        this.setBattery(value_battery);


        Float cfgData_ca_in_temp = 0F;
        if(info.containsKey("cfgData_ca_in_temp")) {
            // Offsets are stored in hundredths, so 150 means 1.5. For Fahrenheit the offset is
            // only scaled by 1.8, with no +32, because it is a difference: 150 gives 1.5 C, or 2.7
            // F.
            cfgData_ca_in_temp = Float.parseFloat(info.get("cfgData_ca_in_temp").toString()) / 100f;
            if(MainApplication.getIntance().getTempUnit().equals("F")) {
                cfgData_ca_in_temp = cfgData_ca_in_temp * 1.8f;
            }
        }


        Float cfgData_ca_hum = 0F;
        if(info.containsKey("cfgData_ca_hum")) {
            cfgData_ca_hum = Float.parseFloat(info.get("cfgData_ca_hum").toString()) / 100f;
        }

        Float cfgData_ca_out = 0F;
        if(info.containsKey("cfgData_ca_out")) {
            cfgData_ca_out = Float.parseFloat(info.get("cfgData_ca_out").toString()) / 100f;
            if(existTempExt == true) {
                if(MainApplication.getIntance().getTempUnit().equals("F")) {
                    cfgData_ca_out = cfgData_ca_out * 1.8f;
                }
            }
        }


        if(onlyTemp == true) {
            this.hiddentHum(true);
        }else {
            this.hiddentHum(false);
        }

        // An external probe reading takes priority over the internal sensor and shows the external
        // remark. For example, with no probe, valueTemp 20 and cfgData_ca_in_temp 150 display
        // 21.50.
        if(existTempExt == true) {
            float value = valueTempExt + cfgData_ca_out;
            this.setTempValue(value);
            this.showRemarkExternalTemp(true);
            this.setValueRangeTemp(value,suitable_temperature_min,suitable_temperature_max);
        }else {
            float value = valueTemp + cfgData_ca_in_temp;
            this.setTempValue(value);
            this.showRemarkExternalTemp(false);
            this.setValueRangeTemp(value,suitable_temperature_min,suitable_temperature_max);
        }

        // The external humidity is used when flagged; otherwise the internal value plus
        // cfgData_ca_hum is shown.
        if(existHumExt == true) {
            float value = valueHumExt + cfgData_ca_out;
            this.setHumValue(value);
            this.setValueRangeHum(value,suitable_humidity_min,suitable_humidity_max);
        }else {
            float value = valueHum + cfgData_ca_hum;
            this.setHumValue(value);
            this.setValueRangeHum(value,suitable_humidity_min,suitable_humidity_max);
        }

    }



    /**
     * Matching is exact and case-sensitive. An unknown name leaves the previous icon in place.
     */
    public void setPlaceIcon(String placeName) {
        if(placeName.equals("Indoor") ) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_house);
        }
        else if(placeName.equals("Outdoor")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_outdoor);
        }
        else if(placeName.equals("Child")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_child);
        }
        else if(placeName.equals("Car")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_car);
        }
        else if(placeName.equals("Drug")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_drug);
        }
        else if(placeName.equals("Clothes")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_clothes);
        }
        else if(placeName.equals("Wine")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_wine);
        }
        else if(placeName.equals("Pet")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_pet);
        }
        else if(placeName.equals("Fruit")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_fruit);
        }
        else if(placeName.equals("Other")) {
            this.imageViewPlace.setImageResource(R.mipmap.ic_place_other);
        }
    }

    public void setPlaceTitle(String placeName) {
        this.textViewPlace.setText(placeName);
    }

    public void setTextMacAddr(String macAddr) {
        this.textViewMacAddr.setText(macAddr);
    }

    public void setMainTextColorGray() {
        this.textViewTemp.setTextColor(getResources().getColor(R.color.homeGrayText));
        this.textViewHum.setTextColor(getResources().getColor(R.color.homeGrayText));
    }

    public void setMainTextColorNormal() {
        this.textViewTemp.setTextColor(getResources().getColor(R.color.normalBlack));
        this.textViewHum.setTextColor(getResources().getColor(R.color.normalBlack));
    }

    public void setTempValue(float value) {
        // The unit suffix comes from SimpleTools for the app's current unit, and the value is
        // formatted to two decimals in the default locale.
        String unit = SimpleTools.getTemperatureUnitString(MainApplication.getIntance().getTempUnit());
        this.textViewTemp.setText(String.format("%.2f",value) + unit);
    }

    public void setHumValue(float value) {
        this.textViewHum.setText(String.format("%.2f",value) + "%");
    }

    public void setValueRangeTemp(float value , float min , float max) {
        // The temperature bar always spans -30 to 100 and the humidity bar always spans 0 to 100,
        // whatever unit is displayed.
        viewRangeTemp.drawDATA(-30,100,min,max,value);
    }

    public void setValueRangeHum(float value , float min , float max) {
        viewRangeHum.drawDATA(0,100,min,max,value);
    }


    /**
     * The text always shows the raw value, but the icon is only reloaded when the tens bucket
     * changes. For example, 87 gives bucket 8, 100 gives 10, and -5 truncates to 0. Values of 110
     * or more, or -10 or less, match no icon and keep the current one.
     */
    public void setBattery(int value) {
        this.textViewBattery.setText(String.valueOf(value) + "%");
        int iconIndex = value/10;
        if(lastIconBattery != iconIndex) {
            if(iconIndex == 10) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_10);
            }
            else if(iconIndex == 9) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_9);
            }
            else if(iconIndex == 8) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_8);
            }
            else if(iconIndex == 7) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_7);
            }
            else if(iconIndex == 6) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_6);
            }
            else if(iconIndex == 5) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_5);
            }
            else if(iconIndex == 4) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_4);
            }
            else if(iconIndex == 3) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_3);
            }
            else if(iconIndex == 2) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_2);
            }
            else if(iconIndex == 1) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_1);
            }
            else if(iconIndex == 0) {
                this.imageViewBattery.setImageResource(R.mipmap.ic_battery_0);
            }
        }
        // The bucket is recorded even when no icon matched.
        lastIconBattery = iconIndex;

    }



    public void hiddentHum(boolean hidden) {
        if(hidden) {
            this.layoutContentHum.setVisibility(GONE);
        }else  {
            this.layoutContentHum.setVisibility(VISIBLE);
        }
    }


    public void showRemarkExternalTemp(boolean show) {
        if(show) {
            this.textViewRemarkExternalTemp.setVisibility(VISIBLE);
        }else {
            this.textViewRemarkExternalTemp.setVisibility(GONE);
        }
    }


}
