/*
 * Loads named animation JSON from assets and memoizes each parsed array, so later requests for the
 * same name return the same JSONArray instance. A single eager instance is shared. Because the
 * lookup is synchronized, two threads asking for one name at once parse it only once.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;

import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Robot animations (a JSON array of command-set objects) read from assets/animations/<name>.json
 * and kept in memory after the first load.
 */
public class AnimationCache {
    private static final String TAG = "AnimationCache";
    private static final String ANIMATION_FOLDER = "animations/";

    private static final AnimationCache sInstance = new AnimationCache();

    private final Map<String, JSONArray> mAnimations = new HashMap<>();

    public static AnimationCache getInstance() {
        return sInstance;
    }

    /**
     * Returns null when the asset is missing or not a JSON array.
     */
    public synchronized JSONArray getAnimationFromCacheOrLoadFromFile(Context context, String name) {
        JSONArray animation = mAnimations.get(name);
        if (animation != null) {
            return animation;
        }
        try {
            animation = new JSONArray(WWUtil.loadJsonStringFromAssets(context, ANIMATION_FOLDER + name + ".json"));
            // Only successful parses are cached, so a missing or broken asset is retried, and
            // logged again, on every call.
            mAnimations.put(name, animation);
        } catch (IOException | JSONException e) {
            LoggingHelper.e(e, TAG, "Could not load animation %s", name);
        }
        return animation;
    }
}
