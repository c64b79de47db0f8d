/*
 * Holds one region entry. BaseCodeActivity matches abbr against the system country, shows english
 * followed by "+" and code, and passes code to the SDK calls.
 */
package com.valbenia.wifiibsm1.base.login.utils;

/**
 * A country of the region picker: English name, calling code without "+", two-letter code.
 */
public class BeanCountry {
    private String english;
    private String code;
    private String abbr;

    public BeanCountry(String english, String code, String abbr) {
        this.english = english;
        this.code = code;
        this.abbr = abbr;
    }

    public String getEnglish() {
        return english;
    }

    public String getCode() {
        return code;
    }

    public String getAbbr() {
        return abbr;
    }
}
