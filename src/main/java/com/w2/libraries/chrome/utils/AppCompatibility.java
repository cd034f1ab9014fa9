/*
 * Loads a JSON compatibility descriptor from the app's bundled assets and answers questions about
 * it: whether the app is localized and, per language key, the minimum robot firmware version
 * string and the minimum robot resource version number. init must run before getInstance, which
 * otherwise returns null, and each init replaces the shared instance with a freshly read one.
 * Every reader falls back to a default (false, "0.0.0" or 0) and logs an error when the file is
 * missing, can't be parsed or lacks the key, so callers never see an exception from it.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppCompatibility {

    static private String TAG = AppCompatibility.class.getSimpleName();
    static private String kCompatibilityFolder = "compatibility/";
    static private String kCompatibilityFile = "appCompatibility.json";
    static private String kAppIsLocalized = "appIsLocalized";
    static private String kAppMinimumRobotFWVersions = "appMinimumRobotFWVersions";
    static private String kAppMinimumRobotResourceVersions = "appMinimumRobotResourceVersions";

    /**
     * Stays null when the asset can't be read or parsed; every getter checks this first and
     * returns its default.
     */
    private JSONObject appCompatibilityJSON;

    static private AppCompatibility instance = null;

    static public AppCompatibility getInstance() {
        return instance;
    }

    static public void init(Context context) {

        instance = new AppCompatibility(context);
    }

    /**
     * Reads the whole asset into an array sized by available(), decodes it as UTF-8 and then
     * parses it; an I/O failure returns early, so the parse step never runs on an unset string.
     */
    private AppCompatibility(Context context) {

        appCompatibilityJSON = null;
        AssetManager am = context.getApplicationContext().getAssets();
        InputStream isr = null;
        String jsonString;
        try {

            // Resolves to the asset path compatibility/appCompatibility.json.
            isr = am.open(kCompatibilityFolder + kCompatibilityFile);
            byte[] dataArray = new byte[isr.available()];
            WWUtil.readFully(isr, dataArray);
            isr.close();
            jsonString = new String(dataArray, "UTF-8");
        } catch (IOException e) {
            LoggingHelper.e(TAG, "could not open compatibility info. " + e.toString());
            return;
        }

        try {
            appCompatibilityJSON = new JSONObject(jsonString);
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "could not parse json for app compatibility. " + e.toString());
        }
    }
    public boolean getAppIsLocalized() {

        if (appCompatibilityJSON == null) {
            Boolean _default = false;
            LoggingHelper.e(TAG, "getAppIsLocalized(): using " + _default);
            return _default;
        }
        boolean ret = false;
        try {
            ret = appCompatibilityJSON.getBoolean(kAppIsLocalized);
        } catch (JSONException e) {
            LoggingHelper.e(TAG, "could not parse json. using " + ret);
        }
        return ret;
    }

    /**
     * Reads a nested object keyed by language, e.g. {"appMinimumRobotFWVersions": {"en": "1.2.0"}}
     * gives "1.2.0" for "en", while an absent section or an absent "fr" key gives "0.0.0".
     */
    public String getAppMinimumRobotFWVersionForLanguage(String language) {

        if (appCompatibilityJSON == null) {
            String _default = "0.0.0";
            LoggingHelper.e(TAG, "getAppMinimumRobotFWVersionForLanguage: no JSON. using " + _default);
            return _default;
        }
        JSONObject localeJSON = null;
        try {
            localeJSON = appCompatibilityJSON.getJSONObject(kAppMinimumRobotFWVersions);
        } catch (JSONException e) {
            String _default = "0.0.0";
            LoggingHelper.e(TAG, "getAppMinimumRobotFWVersionForLanguage: could not parse json. using " + _default);
            return _default;
        }
        String ret = "0.0.0";
        try {
            ret = localeJSON.getString(language);
        } catch (JSONException e) {
            String _default = "0.0.0";
            LoggingHelper.e(TAG, "getAppMinimumRobotFWVersionForLanguage: could not find language " + language + " using " + _default);
        }
        return ret;
    }

    /**
     * Same two-level lookup as the firmware version but read as an int, e.g.
     * {"appMinimumRobotResourceVersions": {"en": 4}} gives 4 for "en"; a missing level at either
     * depth gives 0.
     */
    public int getAppMinimumRobotResourceVersionForLanguage(String language) {

        if (appCompatibilityJSON == null) {
            int _default = 0;
            LoggingHelper.e(TAG, "getAppMinimumRobotResourceVersionForLanguage: no JSON. using " + _default);
            return _default;
        }
        JSONObject localeJSON = null;
        try {
            localeJSON = appCompatibilityJSON.getJSONObject(kAppMinimumRobotResourceVersions);
        } catch (JSONException e) {
            int _default = 0;
            LoggingHelper.e(TAG, "getAppMinimumRobotResourceVersionForLanguage: could not parse json. using " + _default);
            return _default;
        }
        int ret = 0;
        try {
            ret = localeJSON.getInt(language);
        } catch (JSONException e) {
            int _default = 0;
            LoggingHelper.e(TAG, "getAppMinimumRobotResourceVersionForLanguage: could not find language " + language + " using " + _default);
        }
        return ret;
    }
}
