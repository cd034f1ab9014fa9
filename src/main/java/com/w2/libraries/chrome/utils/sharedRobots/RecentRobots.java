/*
 * Converts a map from robot type to a list of robot ids to and from a JSONObject whose keys are
 * the enum constant names. fromJson builds a fresh instance key by key, and toJson writes each
 * entry back, so a round trip keeps every known type and the order of its ids.
 */
package com.w2.libraries.chrome.utils.sharedRobots;

import com.w2.api.engine.constants.RobotType;
import com.w2.logging.LoggingHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ids of recently connected robots, grouped by robot type. Its JSON is an object keyed by type
 * name, e.g. {"DASH":[12,34],"DOT":[56]}.
 */
public class RecentRobots extends HashMap<RobotType, List<Integer>> {
    private static final String TAG = RecentRobots.class.getSimpleName();

    public RecentRobots() {
    }

    /**
     * @return the robots in json; an empty set for null or an empty object. Unknown type names are
     * skipped.
     */
    public static RecentRobots fromJson(JSONObject json) throws JSONException {
        RecentRobots recentRobots = new RecentRobots();
        if (json == null) {
            return recentRobots;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final RobotType robotType;
            try {
                // valueOf needs the exact constant name, case included, so a key such as "dash" is
                // skipped like an unknown type.
                robotType = RobotType.valueOf(key);
            } catch (IllegalArgumentException e) {
                LoggingHelper.w(TAG, "Skipping unknown robot type %s", key);
                continue;
            }

            // A value that is not an array, or an element that is not a number, throws
            // JSONException out of fromJson, and the partly built result is dropped.
            final JSONArray ids = json.getJSONArray(key);
            final List<Integer> robotIds = new LinkedList<Integer>();
            for (int i = 0; i < ids.length(); i++) {
                robotIds.add(ids.getInt(i));
            }
            recentRobots.put(robotType, robotIds);
        }
        return recentRobots;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Entries are written in HashMap iteration order, so the key order of the output is not
        // fixed.
        for (Map.Entry<RobotType, List<Integer>> entry : entrySet()) {
            final JSONArray ids = new JSONArray();
            for (Integer id : entry.getValue()) {
                ids.put(id);
            }
            try {
                json.put(entry.getKey().name(), ids);
            } catch (JSONException e) {
                LoggingHelper.logException(e);
            }
        }
        return json;
    }
}
