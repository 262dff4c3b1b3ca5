/*
 * Chooses the app's display language from the locales listed in resources, matching them against
 * the device locale and falling back to a configured default. A process-wide instance, created by
 * initInstance or the first getInstance(Context), registers a receiver for system locale changes.
 * That receiver recomputes the choice and tells a single listener. getSmartCanvasLocale walks the
 * list in resource order and caches the first match, and getCachedSmartCanvasLocale reuses that
 * cache. Each SmartCanvasLocale parses a colon-separated resource entry into a locale id, code and
 * display name.
 */
package br.com.lanlelio.smartcanvas.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class LanguageUtils {

    /**
     * getInstance() returns null until initInstance or getInstance(Context) has run.
     */
    private static LanguageUtils sInstance;
    private final Context mContext;

    /**
     * Last computed locale. It is written by getSmartCanvasLocale and by the receiver, and filled
     * lazily by getCachedSmartCanvasLocale.
     */
    private SmartCanvasLocale mCachedLocale = null;

    /**
     * Only one listener is held, and setting a new one replaces the old.
     */
    private LanguageChangedListener mLocationChangedListener;

    private LanguageUtils(Context context) {
        mContext = context.getApplicationContext();

        // Refresh the cached locale and notify the listener when the system locale changes
        BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCachedLocale = getSmartCanvasLocale();

                if (mLocationChangedListener != null) {
                    mLocationChangedListener.onLanguageChanged(mCachedLocale);
                }
                Log.w(LanguageUtils.this.getClass().getSimpleName(), "LANGUAGE_CHANGED: " + mCachedLocale.getLanguageSmartName());
            }
        };

        // Registered on the application context, so the receiver is not tied to any single
        // activity.
        mContext.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    /**
     * Always builds a new instance, so each call registers another receiver. getInstance(Context)
     * builds one only when none exists.
     */
    public static void initInstance(Context context) {
        sInstance = new LanguageUtils(context);
    }

    public static LanguageUtils getInstance( Context context) {
        if (sInstance == null) {
            sInstance = new LanguageUtils(context);
        }
        return sInstance;
    }

    public static LanguageUtils getInstance() {
        return sInstance;
    }

    public void setLocationChangedListener(LanguageChangedListener listener) {
        mLocationChangedListener = listener;
    }

    public Locale getPhoneDefaultLocale() {
        Locale locale = Locale.getDefault();
        return locale;
    }

    /**
     * Reads the locale from the resource configuration rather than from Locale.getDefault() as the
     * method above does.
     */
    public Locale getPhoneResourceLocale() {
        Locale locale = mContext.getResources().getConfiguration().locale;
        return locale;
    }

    public List<SmartCanvasLocale> getAvailableSmartCanvasLocales() {
        List<SmartCanvasLocale> locales = new ArrayList<>();

        // Each entry is parsed as "id:code:name". List order decides which entry wins when several
        // match.
        String[] localesReference = mContext.getResources().getStringArray(R.array.available_locales);

        for (String localeReferenceStr : localesReference) {
            locales.add(new SmartCanvasLocale(localeReferenceStr));
        }

        return locales;
    }

    public SmartCanvasLocale getSmartCanvasFallbackLocale() {
        String localeReferenceStr = mContext.getString(R.string.fallback_locale);
        return new SmartCanvasLocale(localeReferenceStr);
    }

    /**
     * Example: with a device locale of pt_PT and entries pt_BR then pt, pt_BR fails on the country
     * and pt matches on the language alone. With no match at all the fallback entry is used.
     * Either way the result is cached.
     */
    public SmartCanvasLocale getSmartCanvasLocale() {
        Locale phoneLocale = getPhoneResourceLocale();
        List<SmartCanvasLocale> availableLocales = getAvailableSmartCanvasLocales();
        for (SmartCanvasLocale locale : availableLocales) {
            if (locale.matches(phoneLocale)) {
                mCachedLocale = locale;
                return locale;
            }
        }

        mCachedLocale = getSmartCanvasFallbackLocale();
        return mCachedLocale;
    }

    public SmartCanvasLocale getCachedSmartCanvasLocale() {
        if ( mCachedLocale == null ) {
            mCachedLocale = getSmartCanvasLocale();
        }
        return mCachedLocale;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Language Changed event
     */
    public interface LanguageChangedListener {
        void onLanguageChanged( SmartCanvasLocale newLocale );
    }

    public class SmartCanvasLocale {

        private String mLocaleId;
        private String mLanguageSmartCode, mLanguageSmartName;

        public SmartCanvasLocale(String localeReferenceStr) {
            // Splits on ':', and missing trailing parts become null, so "en" alone gives a null
            // code and name.
            this(localeReferenceStr.split(":"));
        }

        public SmartCanvasLocale(String[] localeReference) {
            this((localeReference.length >= 1) ? localeReference[0] : null,
                    (localeReference.length >= 2) ? localeReference[1] : null,
                    (localeReference.length >= 3) ? localeReference[2] : null);
        }

        public SmartCanvasLocale(String localeId, String languageCode, String languageName) {
            mLocaleId = localeId;
            mLanguageSmartCode = languageCode;
            mLanguageSmartName = languageName;
        }

        public boolean hasValidLocationId() {
            // A blank id, or the literal marker "### NULL ###" compared case-insensitively, is not
            // valid. Such locales resolve to the device locale in getLocale.
            return !((StringUtils.isBlank(mLocaleId) || mLocaleId.equalsIgnoreCase("### NULL ###")));
        }

        public boolean hasDifferentiationByCountry() {
            // Only ids of exactly five characters with '_' at index 2, such as "pt_BR", carry a
            // country.
            return hasValidLocationId() && mLocaleId.length() == 5 && mLocaleId.charAt(2) == '_';
        }

        public String getLanguageCode() {
            // Returns the first two characters lowercased, so "PT_br" gives "pt". Invalid or
            // one-character ids give null.
            return (hasValidLocationId() && mLocaleId.length() >= 2) ? StringUtils.lowerCase(mLocaleId.substring(0, 2)) : null;
        }

        public String getCountryCode() {
            // Returns the last two characters uppercased once the id has at least four characters,
            // so "pt_br" gives "BR".
            return (hasValidLocationId() && mLocaleId.length() >= 4) ? StringUtils.upperCase(mLocaleId.substring(mLocaleId.length() - 2)) : null;
        }

        /**
         * Uses String.matches, so the codes act as regular expressions against the locale's
         * language and country. A null locale never matches.
         */
        public boolean matches(Locale locale) {
            boolean result = false;
            if (locale != null) {
                if (hasDifferentiationByCountry()) {
                    result = locale.getLanguage().matches(getLanguageCode())
                            && locale.getCountry().matches(getCountryCode());
                } else {
                    result = locale.getLanguage().matches(getLanguageCode());
                }
            }
            return result;
        }

        public String getLocaleId() {
            return mLocaleId;
        }

        public String getLanguageSmartCode() {
            return mLanguageSmartCode;
        }

        public String getLanguageSmartName() {
            return mLanguageSmartName;
        }

        /**
         * Invalid ids resolve to the device's resource locale through the enclosing instance.
         */
        public Locale getLocale() {
            return (hasValidLocationId()) ?
                    (hasDifferentiationByCountry()) ? new Locale(getLanguageCode(), getCountryCode())
                            : new Locale(getLanguageCode())
                    : getPhoneResourceLocale(); // default
        }

        public String getLocaleStr() {
            return getLocale().toString();
        }

        /**
         * Two locales are equal when their ids match exactly, case-sensitive.
         */
        public boolean equals( SmartCanvasLocale locale ) {
            return mLocaleId.equals(locale.mLocaleId);
        }
    }
}
