/*
 * Defines the wire format shared with the robots: GATT service and characteristic identifiers, the
 * JSON keys for the info, command and file characteristics, and the byte layout of the
 * advertisement's manufacturer data. Each static parser checks the data length before reading its
 * bytes, so short data yields UNKNOWN, null, false or -1 rather than an exception.
 * RobotManagerImpl uses typeFromAdvertisement and isUnconfigured to filter and classify scan
 * results, and the version and locale parsers read the remaining bytes. The class has only
 * constants and static methods, and its private constructor prevents instances.
 */
package com.w2.impl.engine.robots;

import com.w2.api.engine.constants.RobotType;
import com.w2.impl.engine.constants.RobotTypeInternal;

import java.util.UUID;

/**
 * The Bluetooth LE protocol between the app and a robot.
 * <ul>
 * <li>Advertisement: the complete local name is the robot's name; manufacturer specific data under
 * {@link #MANUFACTURER_ID} is the robot type code, the flags {@link #FLAG_DFU} and
 * {@link #FLAG_UNCONFIGURED}, the firmware version (major, minor, patch), the resource version and
 * the locale (UTF-8, the rest of the data), so that update needs are known before connecting.</li>
 * <li>GATT service {@link #SERVICE_UUID} with three characteristics:
 * {@link #INFO_CHARACTERISTIC_UUID} (read; UTF-8 JSON with the INFO_* keys),
 * {@link #COMMAND_CHARACTERISTIC_UUID} (write; UTF-8 JSON: a command set, a reboot command
 * {"reboot":"dfu"|"app"}, or a configure command {"name":..,"personality":..}) and
 * {@link #FILE_CHARACTERISTIC_UUID} (write; first a UTF-8 JSON header {"name":..,"destination":..,
 * "size":..}, then the file's bytes in chunks of at most {@link #FILE_CHUNK_SIZE}).</li>
 * </ul>
 */
public final class RobotProtocol {

    public static final UUID SERVICE_UUID = UUID.fromString("5ee1a000-0c0e-4a7c-9b1d-7f3e2a6c0b10");
    public static final UUID INFO_CHARACTERISTIC_UUID = UUID.fromString("5ee1a001-0c0e-4a7c-9b1d-7f3e2a6c0b10");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("5ee1a002-0c0e-4a7c-9b1d-7f3e2a6c0b10");
    public static final UUID FILE_CHARACTERISTIC_UUID = UUID.fromString("5ee1a003-0c0e-4a7c-9b1d-7f3e2a6c0b10");

    /** Company id of the manufacturer specific data (0xFFFF: the id for tests and development). */
    public static final int MANUFACTURER_ID = 0xFFFF;

    /** Robot type codes, the first byte of the manufacturer data. */
    public static final int TYPE_CODE_DASH = 1;
    public static final int TYPE_CODE_DOT = 2;
    public static final int TYPE_CODE_CUE = 3;

    /** Flags, the second byte of the manufacturer data. */
    public static final int FLAG_DFU = 0x01;
    public static final int FLAG_UNCONFIGURED = 0x02;

    /** Info characteristic JSON keys. */
    public static final String INFO_NAME = "name";
    public static final String INFO_FIRMWARE_VERSION = "firmwareVersion";
    public static final String INFO_LOCALE = "locale";
    public static final String INFO_RESOURCE_VERSION = "resourceVersion";
    public static final String INFO_PERSONALITY_COLOR = "personalityColor";
    public static final String INFO_PERSONALITY_ANIMATION = "personalityAnimation";
    public static final String INFO_BATTERY = "battery";
    public static final String INFO_RECORDING_MAX_DURATION = "recordingMaxDuration";

    /** Command characteristic JSON keys and values besides command sets. */
    public static final String COMMAND_REBOOT = "reboot";
    public static final String REBOOT_DFU = "dfu";
    public static final String REBOOT_APP = "app";
    public static final String CONFIGURE_NAME = "name";
    public static final String CONFIGURE_PERSONALITY = "personality";

    /** File characteristic header keys. */
    public static final String FILE_NAME = "name";
    public static final String FILE_DESTINATION = "destination";
    public static final String FILE_SIZE = "size";

    /** Largest value written to a characteristic at once (the ATT attribute limit). */
    public static final int FILE_CHUNK_SIZE = 512;

    private RobotProtocol() {
    }

    /**
     * Maps a public robot type to the code advertised in byte 0. Any other type gives 0, which
     * typeFromAdvertisement treats as unknown.
     */
    public static int typeCode(RobotType robotType) {
        switch (robotType) {
            case DASH:
                return TYPE_CODE_DASH;
            case DOT:
                return TYPE_CODE_DOT;
            case CUE:
                return TYPE_CODE_CUE;
            default:
                return 0;
        }
    }

    /**
     * @param data the manufacturer data of an advertisement
     * @return the robot type it announces, UNKNOWN when the data is not a robot's.
     */
    public static RobotTypeInternal typeFromAdvertisement(byte[] data) {
        // Both the type byte and the flag byte must be present; shorter data, or a code other than
        // 1 to 3, is not a robot's. Example: {2, 0x01} gives RobotTypeInternal.from(DOT, true),
        // and {2, 0x00} gives from(DOT, false).
        if (data == null || data.length < 2) {
            return RobotTypeInternal.UNKNOWN;
        }
        final boolean dfu = (data[1] & FLAG_DFU) != 0;
        switch (data[0]) {
            case TYPE_CODE_DASH:
                return RobotTypeInternal.from(RobotType.DASH, dfu);
            case TYPE_CODE_DOT:
                return RobotTypeInternal.from(RobotType.DOT, dfu);
            case TYPE_CODE_CUE:
                return RobotTypeInternal.from(RobotType.CUE, dfu);
            default:
                return RobotTypeInternal.UNKNOWN;
        }
    }

    /**
     * @return "x.y.z" from the manufacturer data, or null when it has no version.
     */
    public static String firmwareVersionFromAdvertisement(byte[] data) {
        if (data == null || data.length < 5) {
            return null;
        }
        // Each byte is masked with 0xFF so that values above 127 read as unsigned. Example: bytes
        // 1, 200, 3 give "1.200.3" instead of "1.-56.3".
        return (data[2] & 0xFF) + "." + (data[3] & 0xFF) + "." + (data[4] & 0xFF);
    }

    /**
     * @return the resource version from the manufacturer data, or -1 when it has none.
     */
    public static int resourceVersionFromAdvertisement(byte[] data) {
        // Byte 5 is read unsigned, so a real version lies in 0 to 255 and can never clash with -1.
        return data == null || data.length < 6 ? -1 : data[5] & 0xFF;
    }

    /**
     * @return the locale from the manufacturer data, or null when it has none.
     */
    public static String localeFromAdvertisement(byte[] data) {
        // The locale starts at byte 6 and runs to the end of the data. Exactly six bytes means
        // there is no locale, which yields null rather than an empty string.
        if (data == null || data.length < 7) {
            return null;
        }
        return new String(data, 6, data.length - 6, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static boolean isUnconfigured(byte[] data) {
        // Reads the same flag byte as typeFromAdvertisement; data too short to hold that byte
        // counts as configured.
        return data != null && data.length >= 2 && (data[1] & FLAG_UNCONFIGURED) != 0;
    }
}
