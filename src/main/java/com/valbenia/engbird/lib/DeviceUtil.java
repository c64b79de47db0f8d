/*
 * Decodes one BLE advertisement record into a map of sensor readings for a device, keyed by names
 * such as valueTemp and existTempExt.
 */
package com.valbenia.engbird.lib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DeviceUtil {

    // highest index read from the advertisement record, plus one
    private static final int ADV_MIN_LENGTH = 22;

    public static Map<String, Object> parseAdvertisementPacket(String macAddr, byte[] scanRecord) {
        if (scanRecord == null) {
            scanRecord = new byte[0];
        }
        // Padding with zero bytes lets a short or null record be read at every index. The missing
        // bytes read as 0, so such a record decodes to all-zero values.
        byte[] adv = Arrays.copyOf(scanRecord, Math.max(scanRecord.length, ADV_MIN_LENGTH));
        boolean isTempMode = (adv[9] == 116);

        // little-endian 16-bit values, sign-extended when negative
        int temp_int = ((adv[14] & 0xff) | (adv[15]<< 8 & 0xffff));
        // Example: bytes 14 and 15 of 0x0C and 0xFE give 0xFE0C. With the high bit set this
        // becomes -500, which is reported as -5.00 after the division by 100.
        if ((adv[15] & 0x80) > 0) {
            temp_int = ((adv[14] & 0xff) | (adv[15]<<8 & 0xffff)|0xffff0000);
        }
        // Humidity is not sign-extended, so it is always read as 0 to 65535.
        int hum_int = ((adv[16] & 0xff) | (adv[17]<< 8 & 0xffff));
        int temp_int_external = ((adv[19] & 0xff) | (adv[20]<< 8 & 0xffff));
        if ((adv[20] & 0x80) > 0) {
            temp_int_external = ((adv[19] & 0xff) | (adv[20]<<8 & 0xffff)|0xffff0000);
        }

        // The battery byte is taken as a signed Java byte, so stored values above 127 come out
        // negative.
        int battery_value = adv[21];

        float t = 0;
        float h = 0;
        float te = 0;
        float he = 0;

        boolean existTempExt = false;
        boolean existHumExt = false;
        // Byte 18 decides where the value at bytes 19-20 goes. With 1 outside temp mode it becomes
        // the main temperature, and the onboard reading moves to valueTempExt. With 2 it becomes
        // valueHumExt. In temp mode, 1 or 2 leaves the main temperature and humidity at 0. Any
        // other value leaves every reading at 0.
        if(adv[18] == 0){
            t = temp_int;
            h = hum_int;
        }else if(adv[18] == 1&&!isTempMode){
            te =temp_int;
            h = hum_int;
            t = temp_int_external;
            existTempExt = true;
        }else if(adv[18] == 2&&!isTempMode){
            t = temp_int;
            h = hum_int;
            he = temp_int_external;
            existHumExt = true;
        }
        if(isTempMode){
            if(adv[18] == 1){
                te = temp_int;
                existTempExt = true;
            }else if(adv[18] == 2){
                he = temp_int_external;
                existHumExt = true;
            }
        }
        float temperatureRaw = (t/100.0f);
        float temperatureRawExt = (te/100.0f);
        float humidityRaw = (h/100.0f);
        float humidityRawExt = (he/100.0f);

        Map<String,Object> params = new HashMap<>();
        params.put("macAddr",macAddr);
        params.put("value_battery", battery_value);
        params.put("onlyTemp", isTempMode);

        params.put("valueTemp", temperatureRaw);
        params.put("valueHum", humidityRaw);
        params.put("valueTempExt", temperatureRawExt);
        params.put("valueHumExt", humidityRawExt);
        params.put("existTempExt", existTempExt);
        params.put("existHumExt", existHumExt);

        return params;
    }
}
