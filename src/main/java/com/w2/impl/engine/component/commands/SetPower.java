/*
 * Command asking the robot to change its power state, serialized to and from JSON.
 */
package com.w2.impl.engine.component.commands;

import com.w2.api.engine.components.RobotCommand;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Power command, sent under the POWER id, e.g. {"state":"RESET_PERIPHERALS"}.
 */
public class SetPower implements RobotCommand {
    private static final String TAG = SetPower.class.getSimpleName();

    private static final String kSTATE = "state";

    public enum State {
        RESET_PERIPHERALS
    }

    private State mState;

    public SetPower(State state) {
        mState = state;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(kSTATE, mState.name());
        return json;
    }

    @Override
    public void parseJson(JSONObject command) throws JSONException {
        // A null object leaves the current state unchanged.
        if (command == null) {
            return;
        }
        try {
            // A missing key throws JSONException from getString. An unknown value such as "SLEEP"
            // raises IllegalArgumentException, which is turned into JSONException, so callers
            // handle only one exception type.
            mState = State.valueOf(command.getString(kSTATE));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown power state: " + command.getString(kSTATE));
        }
    }
}
