// Stands in for the cloud SDK's account record: email or mobile number, phone (country) code, time zone.
package com.tuya.smart.android.user.bean;

public class User {
    private final String email;
    private final String mobile;
    private final String phoneCode;
    private String timezoneId;

    public User(String email, String mobile, String phoneCode, String timezoneId) {
        this.email = email;
        this.mobile = mobile;
        this.phoneCode = phoneCode;
        this.timezoneId = timezoneId;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }
}
