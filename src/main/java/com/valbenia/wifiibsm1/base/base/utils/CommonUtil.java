/*
 * Builds BeanCountry entries from libphonenumber's supported regions, each with its English name,
 * calling code and region code, such as US with 1.
 */
package com.valbenia.wifiibsm1.base.base.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.valbenia.wifiibsm1.base.login.utils.BeanCountry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class CommonUtil {

    /**
     * Every region with a calling code, sorted by English name.
     */
    public static ArrayList<BeanCountry> getDefaultCountryData() {
        ArrayList<BeanCountry> list = new ArrayList<>();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String abbr : util.getSupportedRegions()) {
            list.add(new BeanCountry(new Locale("", abbr).getDisplayCountry(Locale.ENGLISH),
                    String.valueOf(util.getCountryCodeForRegion(abbr)), abbr));
        }
        // String.compareTo sorts by code point, so a name starting with Å, such as Åland Islands,
        // comes after every name starting with A to Z.
        Collections.sort(list, new Comparator<BeanCountry>() {
            @Override
            public int compare(BeanCountry a, BeanCountry b) {
                return a.getEnglish().compareTo(b.getEnglish());
            }
        });
        return list;
    }
}
