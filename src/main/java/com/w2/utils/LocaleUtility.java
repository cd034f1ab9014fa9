/*
 * Reduces either the forced language or the default locale's language to its first subtag in lower
 * case. It falls back to "en" when nothing is left. Audio uses the same result as text.
 */
package com.w2.utils;

import android.text.TextUtils;

import java.util.Locale;

/**
 * Canonical language codes ("en", "fr") for text and robot audio. A forced language set with
 * setForceLang overrides the device locale.
 */
public class LocaleUtility {

    private static final String kDEFAULT_LANGUAGE = "en";
    /** What a robot reports as its locale when it has none. */
    private static final String kUNKNOWN_LANGUAGE = "unknown";

    /**
     * A single static value shared by the whole process and read on every call.
     */
    private static String sForceLang = null;

    /**
     * "fr", "fr-FR" or "fr_FR" forces "fr"; null or "" goes back to the device locale.
     */
    public static void setForceLang(String lang) {
        sForceLang = lang;
    }

    public static String getCanonicalTextLanguage() {
        String lang = TextUtils.isEmpty(sForceLang) ? Locale.getDefault().getLanguage() : sForceLang;
        // Splits on '-' or '_' and keeps the first part: "FR_fr" gives "fr" and "pt-BR" gives
        // "pt".
        String code = lang.split("[-_]")[0].toLowerCase(Locale.US);
        // An empty first part, such as from a forced "-x", falls back to "en".
        return code.isEmpty() ? kDEFAULT_LANGUAGE : code;
    }

    /**
     * The robot's audio uses the same language as the app's text.
     */
    public static String getCanonicalAudioLanguage() {
        return getCanonicalTextLanguage();
    }

    public static String getUnknownLanguageString() {
        return kUNKNOWN_LANGUAGE;
    }
}
