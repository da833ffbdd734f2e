/*
 * Resolves the display language from a stored preference and applies it to resources: 0 follows
 * the system locale, 1 selects simplified Chinese and any other value English. changeAppLanguage
 * rewrites the application resources' configuration in place, while attachBaseContext, on Android
 * 8.0 and later, returns a new context built for that locale.
 */
package com.torbezo.trustaccess.tools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.torbezo.trustaccess.logic.TrustAccessApp;

import java.util.Locale;

public class LanguageManager {
    /**
     * A stored 0 means follow the system locale rather than either constant.
     */
    private static int LANGUAGE_SIMPLIFIED_CHINESE = 1;
    public static int LANGUAGE_ENGLISH = 2;

    private static int getPreferenceLanguage(Context context) {
        return PreferenceKeyConfig.getLanguage(context);
    }

    /**
     * Reads the first locale of the context's configuration, using the locale list on Android 7.0
     * and later and the single locale field below that.
     */
    public static Locale getCurrentLocale(Context context) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        /** 7.0以上*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = config.getLocales().get(0);
        } else {
            sysLocale = config.locale;
        }
        return sysLocale;
    }

    private static Locale getLocaleNowLanguage(Context context) {
        int preferenceLanguage = getPreferenceLanguage(context);
        Locale locale;
        if (preferenceLanguage == 0)// default
            locale = TrustAccessApp.getSysLocale();
        else if (preferenceLanguage == LANGUAGE_SIMPLIFIED_CHINESE)
            locale = Locale.SIMPLIFIED_CHINESE;
        else
            locale = Locale.ENGLISH;

        return locale;
    }

    /**
     * 切换语言
     */
    public static void changeAppLanguage(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getLocaleNowLanguage(context);
        // 版本的兼容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        // updateConfiguration rewrites the shared application resources, so the locale applies to
        // resources read after this call.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * For the default preference, compares the first two characters of the default locale's string
     * form with "en": "en_US" gives 2, any other language, e.g. "fr_FR", gives 1. A nonzero stored
     * value is returned as it is.
     */
    public static int getNowUseLanguage(Context context) {
        int preferenceLanguage = getPreferenceLanguage(context);
        //default
        if (preferenceLanguage == 0){
            if(Locale.getDefault().toString().substring(0,2).equals(Locale.ENGLISH.toString())){
                preferenceLanguage = LANGUAGE_ENGLISH;
            }else{
                preferenceLanguage = LANGUAGE_SIMPLIFIED_CHINESE;
            }
        }
        return preferenceLanguage;
    }

    public static Context attachBaseContext(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return attachBaseContextO(context);
        }else{
            // Below Android 8.0 the context is returned unchanged.
            return context;
        }
    }

    private static Context attachBaseContextO(Context context){
        Resources resources = context.getResources();
        Locale locale = getLocaleNowLanguage(context);
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }
}
