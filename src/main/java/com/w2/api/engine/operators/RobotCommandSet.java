/*
 * Collects typed commands keyed by command id and turns them into the single JSON object that
 * RobotImpl writes to the robot.
 */
package com.w2.api.engine.operators;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.logging.LoggingHelper;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One batch of commands, at most one per command id, sent together with Robot.sendCommandSet.
 * Its JSON is an object keyed by command id name, e.g. {"EYE_RING":{...},"SPEAKER":{...}}.
 */
public class RobotCommandSet {
    private static final String TAG = RobotCommandSet.class.getSimpleName();

    /**
     * The EnumMap keeps one entry per id, so a set can never hold two eye-ring commands at once.
     */
    private final Map<RobotCommandIdInternal, RobotCommand> mCommands =
            new EnumMap<RobotCommandIdInternal, RobotCommand>(RobotCommandIdInternal.class);

    /**
     * Returns a new set on each call, so callers can add to it without affecting any other caller.
     */
    public static RobotCommandSet emptySet() {
        return new RobotCommandSet();
    }

    public void addCommandEyeRing(EyeRing eyeRing) {
        addCommand(RobotCommandIdInternal.EYE_RING, eyeRing);
    }

    public void addCommandSound(Speaker speaker) {
        addCommand(RobotCommandIdInternal.SPEAKER, speaker);
    }

    /**
     * A command with an id already in the set replaces the earlier one.
     */
    public void addCommand(RobotCommandIdInternal id, RobotCommand command) {
        mCommands.put(id, command);
    }

    /**
     * A command whose JSON cannot be built is logged and left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (Map.Entry<RobotCommandIdInternal, RobotCommand> entry : mCommands.entrySet()) {
            try {
                // Each command's own toJson output is nested under its id name; an empty set
                // yields {}.
                json.put(entry.getKey().name(), entry.getValue().toJson());
            } catch (JSONException e) {
                // The failure is logged and the command skipped rather than thrown, so one bad
                // command does not stop the rest of the set from being sent.
                LoggingHelper.e(e, TAG, "Could not convert command %s to JSON", entry.getKey().name());
            }
        }
        return json;
    }
}
