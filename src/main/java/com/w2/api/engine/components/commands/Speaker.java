/*
 * Builds and parses the JSON command that plays a sound file at a volume. The file is named by a
 * 4-character directory and a 1 to 14 character name, sent together as "DIR/NAME". The setters
 * normalise both parts: they trim and uppercase, report names that are too long through
 * APIException, and pad names that are too short with leading 'X'. The volume is clamped to [0,
 * 1]. parseJson splits the "file" string at fixed positions and sends both parts back through the
 * same setters.
 */
package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;

public final class Speaker implements RobotCommand {
	// files name
	public static final String SOUNDFILE_AIRPLANE = "AIRPORTJET";
	public static final String SOUNDFILE_BEEP = "BOT_CUTE_0";
	public static final String SOUNDFILE_BOAT = "TUGBOAT_01";
	public static final String SOUNDFILE_BRAGGING = "BRAGGING1A";
	public static final String SOUNDFILE_BUZZ = "US_LIPBUZZ";
	public static final String SOUNDFILE_BYE = "BO_V7_VARI";
	public static final String SOUNDFILE_CAT = "FX_CAT_01";
	public static final String SOUNDFILE_CONFUSED = "CONFUSED_1";
	public static final String SOUNDFILE_COOL = "COOL";
	public static final String SOUNDFILE_CROCODILE = "CROCODILE";
	public static final String SOUNDFILE_DINOSAUR = "DINOSAUR_3";
	public static final String SOUNDFILE_DOG = "FX_DOG_02";
	public static final String SOUNDFILE_ELEPHANT = "ELEPHANT_0";
	public static final String SOUNDFILE_GIGGLE = "HAPPYLAUGH";
	public static final String SOUNDFILE_GOAT = "FX_03_GOAT";
	public static final String SOUNDFILE_GOBBLE = "GOBBLE_001";
	public static final String SOUNDFILE_GRUNT = "HEAVYOBJEC";
	public static final String SOUNDFILE_HAHA = "HAPPYLAUGH";
	public static final String SOUNDFILE_HELICOPTER = "HELICOPTER";
	public static final String SOUNDFILE_HI = "DASH_HI_VO";
	public static final String SOUNDFILE_HORN = "TRUCKHORN";
	public static final String SOUNDFILE_HORSE = "HORSEWHIN3";
	public static final String SOUNDFILE_HUH = "CURIOUS-04";
	public static final String SOUNDFILE_LASERS = "OT_CUTE_03";
	public static final String SOUNDFILE_LETS_GO = "LETS_GO";
	public static final String SOUNDFILE_LION = "FX_LION_01";
	public static final String SOUNDFILE_OKAY = "BO_OKAY-03";
	public static final String SOUNDFILE_OOH = "HAVINGFUN1";
	public static final String SOUNDFILE_SIGH = "BO_V7_YAWN";
	public static final String SOUNDFILE_SIREN = "X_SIREN_02";
	public static final String SOUNDFILE_SNORING = "SNORING";
	public static final String SOUNDFILE_SPEED_BOOST = "SHORTBOOST";
	public static final String SOUNDFILE_SQUEAK = "OT_CUTE_04";
	public static final String SOUNDFILE_SURPRISED = "SURPRISE02";
	public static final String SOUNDFILE_TAH_DAH = "TAH_DAH_01";
	public static final String SOUNDFILE_TRAIN = "TRAIN_WHIS";
	public static final String SOUNDFILE_TRUMPET = "TRUMPET_01";
	public static final String SOUNDFILE_UH_HUH = "YAUHHUH";
	public static final String SOUNDFILE_UH_OH = "WHUH_OH_20";
	public static final String SOUNDFILE_WAH = "DASH_WHAA1";
	public static final String SOUNDFILE_WEE = "EXCITED-01";
	public static final String SOUNDFILE_WEEHEE = "WHEEYEEYEE";
	public static final String SOUNDFILE_WOOHOO = "EXCITED-02";
	public static final String SOUNDFILE_WOW = "DASH_WOW_3";
	public static final String SOUNDFILE_YAWN = "TIRED_YAWN";
	public static final String SOUNDFILE_ENGINE_REV = "ENGINE_REV";
	public static final String SOUNDFILE_TIRE_SQUEAL = "TIRESQUEAL";
	public static final String SOUNDFILE_YIPPE = "YIPPEE";
	
	// commands keys
	private static final String COMMAND_VALUE_SOUND_VOLUME = "volume";
	private static final String COMMAND_VALUE_FILE = "file";

	// default values
	private static final double DEFAULT_SOUND_VOLUME = 1.0;

	// sound settings
	private static final int SOUND_DIR_LENGTH = 4;
	private static final int SOUND_FILE_MIN_LENGTH = 1;
	private static final int SOUND_FILE_MAX_LENGTH = 14;
	private static final String SOUND_SYSTEM_DIR = "SYST";

	private static final String TAG = Speaker.class.getSimpleName();

	// private fields
	private String mDirectory;
	private String mFileName;
	private double mVolume;

	/**
	 * Null directory and file name normalise to empty strings, so toJson sends file "" at volume
	 * 0.
	 */
	public Speaker() throws APIException {
		this(null, null, 0);
	}

	/**
	 * Creates a command for the specified sound with the specified volume
	 * 
	 * @param _fileName
	 *            - the name of the sound file (without directory and without
	 *            file extension) 1 - 14 characters
	 * @param _directory
	 *            - the name of the directory where the sound file resides,
	 *            4 characters long
	 * @param _volume
	 *            volume between 0 and 1
	 * @throws APIException
	 */
	public Speaker(String _fileName, String _directory, double _volume) throws APIException {

		// Volume is set first because it cannot throw, so it is stored even when a name is
		// rejected.
		setVolume(_volume);
		setDirectory(_directory);
		setFileName(_fileName);
	}

	public Speaker(String _fileName, String _directory) throws APIException {
		this(_fileName, _directory, DEFAULT_SOUND_VOLUME);
	}

	/**
	 * Uses the SYST directory at full volume.
	 */
	public Speaker(String _fileName) throws APIException {
		this(_fileName, SOUND_SYSTEM_DIR, DEFAULT_SOUND_VOLUME);
	}

	public Speaker(String _fileName, double _volume) throws APIException {
		this(_fileName, SOUND_SYSTEM_DIR, _volume);
	}

	public double getVolume() {
		return mVolume;
	}

	public void setVolume(double volume) {
		mVolume = Math.max(0, Math.min(1, volume));
	}

	public String getDirectory() {
		return mDirectory;
	}

	public void setDirectory(String _directory) throws APIException {
		mDirectory = normalizedDirectoryName(_directory);
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String _fileName) throws APIException {
		mFileName = normalizeFileName(_fileName);
	}

	private String normalizeFileName(String filename) throws APIException {
		// Null becomes an empty name, and toJson then sends file "".
		if (filename == null)
			return "";

		String normalized = filename.trim();
		normalized = normalized.toUpperCase();

		// Length is checked after trimming and uppercasing, so " cool " counts as 4 characters.
		if (normalized.length() > SOUND_FILE_MAX_LENGTH) {
			APIException.throwException(APIException.ErrorCode.SOUND_FILENAME_TOO_LONG,
					"The sound file name \"%s\" is too long, maximum %d characters are supported", filename,
					SOUND_FILE_MAX_LENGTH);
			normalized = filename.substring(0, SOUND_FILE_MAX_LENGTH);
		}

		if (normalized.length() < SOUND_FILE_MIN_LENGTH) {
			// Pads on the left with 'X' up to the minimum length: an all-blank name becomes "X".
			normalized = new String(new char[SOUND_FILE_MIN_LENGTH - normalized.length()]).replace("\0", "X") + normalized;
		}

		return normalized;
	}

	private String normalizedDirectoryName(String directoryName) throws APIException {
		// Null becomes an empty directory, and toJson then sends file "".
		if (directoryName == null)
			return "";

		String normalized = directoryName.trim();
		normalized = normalized.toUpperCase();

		if (normalized.length() > SOUND_DIR_LENGTH) {
			APIException.throwException(APIException.ErrorCode.SOUND_DIRECTORYNAME_TOO_LONG,
					"The sound directory name \"%s\" is too long, maximum %d characters are " + "supported",
					directoryName, SOUND_DIR_LENGTH);
			normalized = directoryName.substring(0, SOUND_DIR_LENGTH);
		}

		if (normalized.length() < SOUND_DIR_LENGTH) {
			// Short names are padded on the left with 'X': "ab" becomes "XXAB".
			normalized = new String(new char[SOUND_DIR_LENGTH - normalized.length()]).replace("\0", "X")
					+ normalized;
		}

		return normalized;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		// If either part is empty the file is sent as "". Otherwise directory and name are joined
		// with a separator, so "SYST" + "COOL" gives "SYST/COOL", the form parseJson reads.
		if (mDirectory == null || mDirectory.length() == 0 || mFileName == null || mFileName.length() == 0) {
			json.put(COMMAND_VALUE_FILE, "");
		} else {
			json.put(COMMAND_VALUE_FILE, mDirectory + "/" + mFileName);
		}

		json.put(COMMAND_VALUE_SOUND_VOLUME, mVolume);

		return json;
	}

	@Override
	public void parseJson(JSONObject command) throws JSONException {

		if (command == null)
			return;

		// default report parameters
		double volume = DEFAULT_SOUND_VOLUME;
		String directory = null;
		String filename = null;

		// fill report parameters
		volume = command.has(COMMAND_VALUE_SOUND_VOLUME) ? command.getDouble(COMMAND_VALUE_SOUND_VOLUME)
				: DEFAULT_SOUND_VOLUME;
		final String fileInfo = command.has(COMMAND_VALUE_FILE) ? command.getString(COMMAND_VALUE_FILE) : null;

		// An empty or missing "file" leaves directory and filename null, and the setters turn them
		// into empty strings.
		if (fileInfo != null && fileInfo.length() != 0) {
			directory = parseDirectoryName(fileInfo);
			filename = parseFileName(fileInfo);
		}

		try {
			// apply the retrieved parameters to this object

			setVolume(volume);
			setDirectory(directory);
			setFileName(filename);

			return;
		} catch (APIException e) {
			// Wraps the APIException so callers see a JSONException with the description as
			// message and the original as cause.
			JSONException je = new JSONException(e.getDescription());
			je.initCause(e);
			throw je;
		}
	}

	private static String parseFileName(String fileInfo) {
		// example: SYST/FILENAME
		// our directory is the first 4 chars, filename starts at char nr 5
		// we want the filename so we take everything from index 5 to the end
		if (fileInfo.length() <= SOUND_DIR_LENGTH + 1) {
			return null;
		}
		return fileInfo.substring(SOUND_DIR_LENGTH + 1, fileInfo.length());
	}

	private static String parseDirectoryName(String fileInfo) {
		// example: SYST/FILENAME
		// our directory is the first 4 chars
		// we want that so we take everything from index 0 to 4
		if (fileInfo.length() < SOUND_DIR_LENGTH) {
			return null;
		}
		return fileInfo.substring(0, SOUND_DIR_LENGTH);
	}
}
