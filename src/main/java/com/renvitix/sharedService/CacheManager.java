/*
 * Keeps string key/value pairs grouped by a component and service pair, holds them in memory and
 * mirrors them to a JSON file in the app's external files directory. init() must run first: it
 * builds the in-memory history and loads any saved file, and until then setCache and getVal only
 * log and return. Every change serializes the whole history through toJson and rewrites the file,
 * while reads come from memory only.
 */
package com.renvitix.sharedService;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheManager {
    private static final String TAG = "CacheManager";

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * A JSONException is logged and nothing is written, so memory and disk can differ until the
     * next successful save.
     */
    private void saveCacheFile() {
        try {
            wwSaveLoadManager.save(cacheHistory.toJson().toString(), cacheFile);
        } catch (JSONException e) {
            Log.w(TAG, "JSON serialization error", e);
        }
    }

    //get cache, set cache, clear certain component cache, clear all cache
    //set cache
    public void setCache(String component, String service, String key, String val) {
        if (cacheHistory == null) {
            Log.e(TAG, "perm history is null");
            return;
        }
        // Adds or overwrites one key inside the pair's entry and leaves the pair's other keys as
        // they are.
        cacheHistory.put(component, service, key, val);

        Log.i(TAG, "save to cache component:" + component + ", service: " + service + ", key:" + key + ", val: " + val);
        saveCacheFile();
    }

    public void setCache(String component, String service, HashMap<String, String> dictVals) {
        if (cacheHistory == null) {
            Log.e(TAG, "perm history is null");
            return;
        }
        // Replaces the pair's whole entry with dictVals rather than merging, so keys missing from
        // dictVals are dropped.
        cacheHistory.put(component, service, dictVals);
        saveCacheFile();
    }

    //clear cache
    public void clearCache(String component, String service, String key) {
        if (cacheHistory != null) {
            // Removes every key stored for the component and service pair, then saves.
            cacheHistory.remove(component, service);
            saveCacheFile();
        }
    }

    public void clearAllCache() {
        // Replaces the history with an empty one and writes that empty state to the file.
        cacheHistory = new CacheHistory();
        saveCacheFile();
    }

    //get cache
    public String getVal(String component, String service, String key) {
        if (cacheHistory == null) {
            Log.w(TAG, "Trying to get cache while the cache history is null");
            return null;
        }
        // Returns null when either the pair or the key has no entry.
        return cacheHistory.getVal(component, service, key);
    }

    

    /**
     * In-memory store. The outer map is keyed by the joined component_service name, and each value
     * maps keys to strings.
     */
    private class CacheHistory {
        private static final String COMPONENT_SERVICE = "component_service";
        private static final String VALUES = "values";
        private static final String CACHES = "caches";

        public Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

        private String combinedComponentServiceName(String component, String service) {
            // Joins the two parts with an underscore, so component "robot" and service "audio"
            // give "robot_audio". Because either part may itself contain '_', the pairs ("a_b",
            // "c") and ("a", "b_c") resolve to the same entry.
            return component + "_" + service;
        }

        public String getVal( String component, String service, String key) {
            String name = combinedComponentServiceName(component, service);
            if (!map.containsKey(name)) {
                Log.d(TAG, "No cached data exist for component: " + component + " and service: " + service);
                return null;
            }

            if (!map.get(name).containsKey(key)) {
                Log.d(TAG, "No key found: " + key);
                return null;
            }

            return map.get(name).get(key);
        }

        public void remove(String component, String service) {
            String name = combinedComponentServiceName(component, service);
            if (map.containsKey(name)) {
                map.remove(name);
                Log.i(TAG, "Clear cache for component: " + component + ", service: " + service);
            }
        }

        public void put(String component, String service, String key, String val) {
            String name = combinedComponentServiceName(component,service);
            // Creates the inner map the first time a pair is used. The null check below covers an
            // entry stored as null through the dictionary put.
            if (!map.containsKey(name)) {
                map.put(name, new HashMap<String, String>());
            }
            HashMap<String, String> orgVals = (HashMap<String, String>) map.get(name);
            if (orgVals == null) {
                orgVals = new HashMap<String, String>();
            }

            orgVals.put(key, val);
            map.put(name, orgVals);
        }

        public void put(String component, String service, HashMap<String, String> dictVals) {
            String name = combinedComponentServiceName(component, service);
            map.put(name, dictVals);
        }

        /**
         * Produces {"caches": [{"component_service": name, "values": {key: val}}]} with one array
         * element per pair; fromJson reads back this same shape.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray caches = new JSONArray();

            for (String componentServiceName : map.keySet()) {
                final JSONObject cache = new JSONObject();
                cache.put(COMPONENT_SERVICE, componentServiceName);

                Map<String, String> mValues = map.get(componentServiceName);
                final JSONObject values = new JSONObject();
                for(String key : mValues.keySet()) {
                    String val = mValues.get(key);
                    values.put(key, val);
                }

                cache.put(VALUES, values);
                caches.put(cache);
            }
            json.put(CACHES, caches);
            return json;
        }

        public void fromJson(JSONObject json) throws JSONException {
            if ( json == null ) {
                return;
            }
            // The map is cleared before parsing, so if a later element throws, the entries read so
            // far stay and the rest are lost; for example, a bad third element leaves only the
            // first two.
            map.clear();
            JSONArray cachesJson = json.getJSONArray(CACHES);
            for (int i = 0; i < cachesJson.length(); i++) {
                final JSONObject c = cachesJson.getJSONObject(i);

                String component_service = c.getString(COMPONENT_SERVICE);
                JSONObject values = c.getJSONObject(VALUES);
                Map<String, String> mValues = new HashMap<>();
                final Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    mValues.put(key, values.getString(key));
                }
                map.put(component_service, mValues);
            }
        }

    }

    private static CacheManager instance;
    private Context context;
    private File cacheFile;
    private static final String CACHE_FILENAME = "WWCache.json";
    private CacheHistory cacheHistory;

    public void init(Context context) {
        Log.i(TAG, "CacheManager init");
        this.context = context;
        cacheFile = new File(this.context.getExternalFilesDir(null).getPath(), CACHE_FILENAME);

        final String serializedCache = wwSaveLoadManager.load(cacheFile);
        // A null load starts an empty history. Invalid JSON leaves the history holding whatever
        // fromJson parsed before it failed, which may be nothing.
        if (serializedCache != null) {
            cacheHistory = new CacheHistory();
            try {
                final JSONObject json = new JSONObject(serializedCache);
                cacheHistory.fromJson(json);
            } catch (JSONException e) {
                Log.w(TAG, "Invalid JSON", e);
            }
        } else {
            cacheHistory = new CacheHistory();
        }
    }
}
