/*
 * Builds and parses the JSON command for a ring of 12 on/off eye LEDs with a brightness. When
 * animationFile matches one of three built-in animation names, toJson sends that animation's
 * number. Otherwise it sends the bitmap marker and the state of every LED. parseJson only reads
 * the bitmap form: it replaces the LED array and brightness and leaves animationFile as it was.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Preconditions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EyeRing implements RobotCommand {

	// Animation files names
	public static final String EYEANIM_SWIRL_FILE = "swirl";
	public static final String EYEANIM_FULL_BLINK_FILE = "full_blink";
	public static final String EYEANIM_WINK_FILE = "wink";

	/**
	 * Numbers sent under the "animation" key. 0xFFFF (65535) marks a frame given by the per-LED
	 * bitmap instead of a built-in animation.
	 */
	private enum EyeAnimationIndex {
		EYE_ANIM_SWIRL(0),
		EYE_ANIM_FULl_BLINK(1),
		EYE_ANIM_WINK(2),
		EYE_ANIM_BITMAP(0xFFFF);

		EyeAnimationIndex(int value)
	    {
	        this.value = value;
	    }

	    private final int value;

	    public int getValue()
	    {
	        return value;
	    }

	};

	private double brightness;
	/**
	 * Holds LED_COUNT entries when built by this class; the array constructors store the caller's
	 * array itself, so later changes by the caller show through.
	 */
	private boolean leds[];
	private String animationFile;

	private static final String TAG = EyeRing.class.getSimpleName();

	// Json Keys
	private static final String BRIGHTNESS = "brightness";
	private static final String ANIMATION = "animation";
	private static final String LED_INDEX = "index";

	private static final int LED_COUNT = 12;

	public EyeRing() {
		this(0, new boolean[getLedCount()]);
	}

	public EyeRing(boolean[] leds) {
		this.leds = leds;
	}

	public EyeRing(String animationFile) {
		// An unknown name is sent as a bitmap, so the LEDs start off.
		this.leds = new boolean[getLedCount()];
		this.animationFile = animationFile;
	}

	public EyeRing(double _brightness, boolean[] leds) {
		setBrightness(_brightness);
		this.leds = leds;
	}

	public String getAnimationFile() {
		return animationFile;
	}

	public void setAnimationFile(String animationFile) {
		this.animationFile = animationFile;
	}

	public double getBrightness() {
		return brightness;
	}

	public void setBrightness(double _brightness) {
		// Clamps to [0, 1]: 1.7 becomes 1 and -0.2 becomes 0.
		brightness = Math.max(0, Math.min(1, _brightness));
	}

	public void setLedValue(int index, boolean value) {
		// Indexes are zero-based, 0 to 11; anything else fails the precondition.
		Preconditions.checkArgument(index >= 0 && index < getLedCount(), "setting LED value that is out of bounds!");
		leds[index] = value;
	}

	public boolean getLedValue(int index) {
		Preconditions.checkArgument(index >= 0 && index < getLedCount(), "getting LED value that is out of bounds!");
		return leds[index];
	}

	public void setAllLeds(boolean value) {
		Arrays.fill(leds, value);
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// get start animation
		EyeAnimationIndex animation = getEyeAnimationIndex();

		JSONObject json = new JSONObject();
		json.put(ANIMATION, animation.getValue());

		// get brightness
		json.put(BRIGHTNESS, brightness);

		// The LED list is added only for the bitmap case. Example: animationFile "wink" gives
		// {"animation":2,"brightness":…} with no "index" key.
		if (animation == EyeAnimationIndex.EYE_ANIM_BITMAP) {
			JSONArray array = new JSONArray();
			// get led bitmap
			for (int i = 0; i < getLedCount(); i++) {
				array.put(getLedValue(i));
			}
			json.put(LED_INDEX, array);
		}

		return json;
	}

	@Override
	public void parseJson(JSONObject command) throws JSONException {
		boolean[] leds = null;
		double brightness = 0;

		if (command == null)
			return;

		// Without an "index" key the method returns before touching any field, so brightness stays
		// as it was.
		if (command.has(LED_INDEX)) {
			Object indexObject = command.get(LED_INDEX);
			leds = getLedMap(indexObject);
		} else {
			return; // if we don't have bitmap, we have nothing to do.
		}

		// A bitmap without a brightness value is shown at full brightness.
		brightness = 1;
		if (command.has(BRIGHTNESS)) {
			brightness = (command.getDouble(BRIGHTNESS));
		}

		setBrightness(brightness);
		this.leds = leds;
	}

	private static boolean[] getLedMap(Object indexValues) throws JSONException {
		if (indexValues == null) {
			return null;
		}

		boolean[] leds = new boolean[getLedCount()];

		// Array form: element i sets LED i, and LEDs past the array's end stay off.
		if (indexValues instanceof JSONArray) {
			JSONArray jArray = (JSONArray) indexValues;
			for (int i = 0; i < jArray.length(); i++) {
				leds[i] = jArray.getBoolean(i);
			}
		} else if (indexValues instanceof JSONObject) {
			JSONObject jObject = (JSONObject) indexValues;
			JSONArray keys = jObject.names();

			// An empty object has no names, which leaves all LEDs off.
			for (int i = 0; keys != null && i < keys.length(); i++) {
				final String index = keys.getString(i);
				// getBoolean is outside the try, so a non-boolean value throws JSONException out
				// of parseJson; only bad keys are logged and skipped.
				boolean value = jObject.getBoolean(index);
				try {
					int indexInt = Integer.parseInt(index);
					/* Allow for zero-based or one base indexing. */
					indexInt = (indexInt == LED_COUNT) ? 0 : indexInt;
					// Example: {"12":true,"3":false} sets LED 0 on and LED 3 off; "13" or "-1" is
					// logged and ignored.
					if (indexInt >= 0 && indexInt < LED_COUNT)
						leds[indexInt] = value;
					else
						LoggingHelper.e(TAG, "invalid eyering index: " + indexInt);
				} catch (Exception e) {
					LoggingHelper.e(TAG, "bad eyering index value in json: " + index);
				}
			}
		}

		return leds;
	}

	private EyeAnimationIndex getEyeAnimationIndex() {

		// Any name other than the three known files, including null, falls back to the bitmap.
		EyeAnimationIndex animation = EyeAnimationIndex.EYE_ANIM_BITMAP;
		if (animationFile != null) {
			if (animationFile.equals(EYEANIM_FULL_BLINK_FILE)) {
				animation = EyeAnimationIndex.EYE_ANIM_FULl_BLINK;
			} else if (animationFile.equals(EYEANIM_SWIRL_FILE)) {
				animation = EyeAnimationIndex.EYE_ANIM_SWIRL;
			} else if (animationFile.equals(EYEANIM_WINK_FILE)) {
				animation = EyeAnimationIndex.EYE_ANIM_WINK;
			}
		}

		return animation;
	}

	private static int getLedCount() {
		return LED_COUNT;
	}
}
