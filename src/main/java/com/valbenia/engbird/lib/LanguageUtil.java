/*
 * Maps the app's two-letter language codes (en, de, fr, es, it, pt, ru, ja, zh) to Locale objects
 * and applies them to resource configurations. changeAppLanguage and changeLanguageType change a
 * Configuration in place. On Android 7.0 and later, attachBaseContext instead builds a new Context
 * with the locale through updateResources. getLanguageTitle gives the localized display name for
 * the same codes, and getLanguageType reads the locale currently set on the application's
 * configuration.
 */
package com.valbenia.engbird.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;

import java.util.Locale;

public class LanguageUtil {

    public static void changeAppLanguage(Context context, String languegeCode) {
        // A null or empty code leaves the configuration untouched.
        if (TextUtils.isEmpty(languegeCode)) {
            return;
        }
        // 本地语言设置
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        Locale mLoaleType =  getLocaleByLanguage(languegeCode);
        configuration.setLocale(mLoaleType);
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // On API 24 and later, only the locale on the Configuration object is set here. Below
        // that, the locale field is assigned and updateConfiguration applies the change with the
        // current display metrics.
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(mLoaleType);
        } else {
            configuration.locale = mLoaleType;
            resources.updateConfiguration(configuration, metrics);
        }
    }
    public static Locale getLocaleByLanguage(String languegeCode){
        // English is the result for "en" and also the fallback for any code not listed, so "nl"
        // gives Locale.ENGLISH. The code must not be null, because equals is called on it.
        Locale mLoaleType = Locale.ENGLISH;
        if(languegeCode.equals("en")){
            mLoaleType = Locale.ENGLISH;
        }else if(languegeCode.equals("de")){
            mLoaleType = Locale.GERMAN;
        }else if(languegeCode.equals("fr")){
            mLoaleType = Locale.FRENCH;
        }else if(languegeCode.equals("es")){
            // Spanish, Portuguese and Russian have no Locale constant, so they are built from the
            // code. forLanguageTag is used on API 21 and later and the Locale constructor before
            // that; both give a language-only locale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLoaleType = Locale.forLanguageTag(languegeCode);
            } else {
                mLoaleType = new Locale(languegeCode);
            }
        }else if(languegeCode.equals("it")){
            mLoaleType = Locale.ITALIAN;
        }else if(languegeCode.equals("pt")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLoaleType = Locale.forLanguageTag(languegeCode);
            } else {
                mLoaleType = new Locale(languegeCode);
            }
        }else if(languegeCode.equals("ru")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLoaleType = Locale.forLanguageTag(languegeCode);
            } else {
                mLoaleType = new Locale(languegeCode);
            }
        }else if(languegeCode.equals("ja")){
            mLoaleType = Locale.JAPANESE;
        }else if(languegeCode.equals("zh")){
            mLoaleType = Locale.CHINESE;
        }
        return mLoaleType;
    }

    public static Context attachBaseContext(Context context, String languegeCode) {
        // Below Android 7.0 the context passed in is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return updateResources(context, languegeCode);
        }
        return context;
    }

    @TargetApi(24)
    private static Context updateResources(Context context, String languegeCode) {
        Locale mLoaleType = getLocaleByLanguage(languegeCode);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(mLoaleType);
        // A one-entry LocaleList makes this locale the only entry returned by getLocales, not just
        // the first one.
        LocaleList localeList  = new LocaleList(mLoaleType);
        configuration.setLocales(localeList);
        // createConfigurationContext returns a new Context whose resources use this configuration,
        // so the caller must use the returned value.
        context = context.createConfigurationContext(configuration);
        return context;
    }
    public static String getLanguageTitle(String code){
        // Unknown codes return an empty string. A null code throws, as any switch on a null String
        // does.
        String title = "";
        switch (code) {
            case "en":
                title = MainApplication.getContext().getString(R.string.app_setting_language_English);
                break;
            case "de":
                title = MainApplication.getContext().getString(R.string.app_setting_language_German);
                break;
            case "fr":
                title = MainApplication.getContext().getString(R.string.app_setting_language_French);
                break;
            case "es":
                title = MainApplication.getContext().getString(R.string.app_setting_language_Spanish);
                break;
            case "it":
                title = MainApplication.getContext().getString(R.string.app_setting_language_Italian);
                break;
            case "pt":
                title = MainApplication.getContext().getString(R.string.app_setting_language_Portuguese);
                break;
            case "ru":
                title = MainApplication.getContext().getString(R.string.app_setting_language_Russian);
                break;
            case "ja":
                title = MainApplication.getContext().getString(R.string.app_setting_language_Japanese);
                break;
            case "zh":
                title = MainApplication.getContext().getString(R.string.app_setting_language_Chinese);
                break;
            default:
                break;
        }
        return title;
    }
    public static  Locale getLanguageType(Context context) {
        Configuration configuration = MainApplication.getContext().getResources().getConfiguration();
        Locale mLoaleType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.getLocales();
            // On Android 7.0 and later, the first entry of the locale list is taken as the current
            // language.
            mLoaleType = configuration.getLocales().get(0);//获取当前语言
        } else {
            mLoaleType = configuration.locale;//获取当前语言
        }
        return mLoaleType;
    }

    /**
     * Works like changeAppLanguage but takes a ready Locale, and it always acts on the application
     * context's resources.
     */
    public static void changeLanguageType(Context context, Locale mLoaleType) {
        // 本地语言设置
        Resources resources = MainApplication.getContext().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        // Android 7.0 以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(mLoaleType);
        } else {
            configuration.locale = mLoaleType;
            resources.updateConfiguration(configuration, metrics);
        }
    }
}
