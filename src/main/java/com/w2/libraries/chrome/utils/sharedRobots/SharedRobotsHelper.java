/*
 * Persists recently connected robots as JSON in one file, keyed by robot type, with a list of
 * robot ids per type. The reading paths load and parse the file on each call and fall back to an
 * empty RecentRobots when parsing fails or yields null. Every write goes through saveRecentRobots,
 * which reuses one cached FileManager.
 */
package com.w2.libraries.chrome.utils.sharedRobots;

import android.content.Context;

import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.signal.WWSignal;
import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharedRobotsHelper {
    private static final String TAG = SharedRobotsHelper.class.getSimpleName();
    private static final String kRECENT_ROBOTS_FILE_NAME = ".recentlyConnectedRobotsV2";
    private static FileManager kFileManager = null;

    /**
     * Rebuilds the whole saved set from the given robots alone, so any earlier entries are
     * replaced; two robots of one type with ids 4 and 7 yield that type mapped to [4, 7].
     */
    private static void saveConnectedRobotsWithList(Context context, List<Robot> robots) {
        RecentRobots recentlyConnectedRobots = new RecentRobots();

        // Build the list of robot ids per robot type
        for (Robot robot : robots) {
            List<Integer> recentIds = recentlyConnectedRobots.get(robot.getRobotType());
            if (recentIds == null) {
                // Build id list for type
                recentIds = new LinkedList<Integer>();
            }
            recentIds.add(robot.getRobotId());
            // Putting the list back is harmless when it already existed, since it is the same list
            // object.
            recentlyConnectedRobots.put(robot.getRobotType(), recentIds);
        }
        saveRecentRobots(context, recentlyConnectedRobots);
    }

    public static void saveConnctedRobotInfo(Context context, Robot robot, boolean autoConnect) {
        RecentRobots recentRobots = null;
        try {
            FileManager fm = new FileManager(context);
            JSONObject savedRobotsJSON = fm.loadFileAsJson(kRECENT_ROBOTS_FILE_NAME, "");
            recentRobots = RecentRobots.fromJson(savedRobotsJSON);
        } catch (JSONException e) {
            WWSignal.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }
        if (recentRobots == null) {
            recentRobots = new RecentRobots();
        }

        // Remove possibly stale entry
        RobotType robotType = robot.getRobotType();
        // The type's previous entry is dropped in every case, so only one id per type is ever kept
        // by this method.
        if (recentRobots.containsKey(robotType)) {
            // We've connected this one before
            recentRobots.remove(robotType);
        }

        List<Integer> robotList = new LinkedList<Integer>();
        robotList.add(robot.getRobotId());
        // With autoConnect false the type ends up absent from the file, so canAutoConnect will
        // never pick any robot of that type.
        if (autoConnect) {
            recentRobots.put(robotType, robotList);
        }
        saveRecentRobots(context, recentRobots);
    }

    /**
     * Synchronized on the class, the same lock saveRecentRobots holds, so a read here never
     * overlaps a write made through these methods.
     */
    public synchronized static RecentRobots getSavedRobots(Context context) {
        RecentRobots recentRobots = null;
        try {
            FileManager fm = new FileManager(context);
            JSONObject savedRobotsJSON = fm.loadFileAsJson(kRECENT_ROBOTS_FILE_NAME, "");
            recentRobots = RecentRobots.fromJson(savedRobotsJSON);
        } catch (JSONException e) {
            WWSignal.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }
        if (recentRobots == null) {
            // No saved robots yet
            recentRobots = new RecentRobots();
        }
        return recentRobots;
    }

    // Persist state to disk
    private static synchronized void saveRecentRobots(Context context, RecentRobots recentRobots) {
        try {
            // Created lazily from the context of the first save and reused for all later saves.
            if (kFileManager == null) {
                kFileManager = new FileManager(context);
            }
            kFileManager.saveContentToFile(kRECENT_ROBOTS_FILE_NAME, "", recentRobots.toJson().toString());
        } catch (IOException e) {
            WWSignal.onError("AutoReconnectException", e.getMessage(), e);
            LoggingHelper.logException(e);
        }
    }
}
