/*
 * Holds a single launcher power value, sent and read under the JSON key "cm_s". The value
 * constructor clamps it to [0, 1]; setPower and parseJson store it as given.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LauncherFling implements RobotCommand {
	private static final String TAG = "LauncherFling";

	private static final String kPower = "cm_s";
	
	private double _power = 0.0;
	
	private final double kMaxPower = 1.0;
	private final double kMinPower = 0.0;
	
	public LauncherFling() throws APIException {
	}
	
	public LauncherFling(double power) {
		// Example: 1.5 becomes 1.0 and -0.3 becomes 0.0.
		if (power > kMaxPower) {
			power = kMaxPower;
		}
		if (power < kMinPower) {
			power = kMinPower;
		}
		_power = power;
	}
	
	public double getPower() {
		return _power;
	}

	public void setPower(double power) {
		_power = power;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put(kPower, _power);
		return json;
	}

	@Override
	public void parseJson(JSONObject command) throws JSONException {
		if (command == null)
			return;
		
		double power;
		// A missing key sets the power to 0.
		power = command.has(kPower) ? command.getDouble(kPower) : 0;
		
		setPower(power);
	}
}
