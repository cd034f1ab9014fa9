/*
 * Contract for a command that writes itself to JSON and reads its own fields back from JSON.
 */
package com.w2.api.engine.components;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One robot command that travels as JSON inside a command set.
 */
public interface RobotCommand {

    JSONObject toJson() throws JSONException;

    void parseJson(JSONObject command) throws JSONException;
}
