/*
 * Wraps one build's version description JSON and reads its four top-level fields eagerly. Both
 * factories go through the private constructor, which throws JSONException as soon as any required
 * key is missing or has the wrong type. Per-locale values are looked up on each call and fall back
 * to defaults instead of throwing. The parsed JSONObject is kept so it can be written out again
 * unchanged.
 */
package com.w2.libraries.chrome.update;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A build's buildInfo JSON:
 * {"buildVersion":"1.2.3","resourceBundleVersion":5,"resourceBundleHash":"<md5 of resources.wwz>",
 * "locales":{"en":{"firmwareVersion":"1.2.3","resourceVersion":5}}}.
 */
public class FirmwareResourceVersionInfo {
    private static final String KEY_BUILD_VERSION = "buildVersion";
    private static final String KEY_RESOURCE_BUNDLE_VERSION = "resourceBundleVersion";
    private static final String KEY_RESOURCE_BUNDLE_HASH = "resourceBundleHash";
    private static final String KEY_LOCALES = "locales";
    private static final String KEY_FIRMWARE_VERSION = "firmwareVersion";
    private static final String KEY_RESOURCE_VERSION = "resourceVersion";

    private final JSONObject mJson;
    private final String mBuildVersion;
    private final int mResourceBundleVersion;
    private final String mResourceBundleHash;
    private final JSONObject mLocales;

    /**
     * Reading every required field here makes each getter a plain field read that cannot fail.
     */
    private FirmwareResourceVersionInfo(JSONObject json) throws JSONException {
        mJson = json;
        mBuildVersion = json.getString(KEY_BUILD_VERSION);
        // org.json's getInt also coerces a numeric string such as "5" to 5.
        mResourceBundleVersion = json.getInt(KEY_RESOURCE_BUNDLE_VERSION);
        mResourceBundleHash = json.getString(KEY_RESOURCE_BUNDLE_HASH);
        mLocales = json.getJSONObject(KEY_LOCALES);
    }

    public static FirmwareResourceVersionInfo parseJsonObject(JSONObject json) throws JSONException {
        return new FirmwareResourceVersionInfo(json);
    }

    public static FirmwareResourceVersionInfo parseJsonData(String data) throws JSONException {
        // A malformed string fails in the JSONObject constructor, before any field is read.
        return new FirmwareResourceVersionInfo(new JSONObject(data));
    }

    /**
     * The parsed JSON, as written to the cache's buildInfo.json. The cache's callers catch
     * JSONException around it.
     */
    public JSONObject getJson() throws JSONException {
        return mJson;
    }

    public String getBuildVersion() {
        return mBuildVersion;
    }

    public int getResourceBundleVersion() {
        return mResourceBundleVersion;
    }

    public String getResourceBundleHash() {
        return mResourceBundleHash;
    }

    /**
     * Returns "0.0.0" for a locale the build does not list.
     */
    public String getFWVersionForLocale(String locale) {
        // optJSONObject gives null for a missing locale or a non-object value, so both yield
        // "0.0.0". With only "en" listed, "fr" gives "0.0.0", which FirmwareVersion ranks below
        // any version with a non-zero part.
        final JSONObject entry = mLocales.optJSONObject(locale);
        return entry == null ? "0.0.0" : entry.optString(KEY_FIRMWARE_VERSION, "0.0.0");
    }

    /**
     * Returns 0 for a locale the build does not list.
     */
    public int getResourceVersionForLocale(String locale) {
        final JSONObject entry = mLocales.optJSONObject(locale);
        // A listed locale without resourceVersion also gives 0, so callers cannot tell it apart
        // from an unlisted locale.
        return entry == null ? 0 : entry.optInt(KEY_RESOURCE_VERSION, 0);
    }
}
