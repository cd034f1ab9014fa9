/*
 * Builds names and paths for numbered user voice recordings: a slot number becomes a VOICE name, a
 * robot-side transfer name and a local records/ path with the pcm extension. The path, delete and
 * load methods each create a FileManager rooted at the given sound directory and pass it that
 * relative path.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;

import com.w2.utils.FileManager;

public class SoundFileHelper {

    @SuppressWarnings("UnusedDeclaration")
    private static final String TAG = SoundFileHelper.class.getSimpleName();

    private static final String NAME_FORMAT_FOR_AUDIO_RECORD = "VOICE%d";
    private static final String DIRECTORY_FOR_AUDIO_RECORDS = "records/";
    private static final String AUDIO_RECORD_EXTENSION = "pcm";
    private static final String PREFIX_SYSTEM_FILE = "SYST";

    public static String getSoundDirectoryOnRobot() {
        return PREFIX_SYSTEM_FILE;
    }

    public static String getFilenameForUserAudioSlot(int slotNumber) {
        return String.format(NAME_FORMAT_FOR_AUDIO_RECORD, slotNumber);
    }

    /**
     * E.g. slot 3 gives "SYSTVOICE3WA": the system prefix, then the slot name, then a fixed
     * suffix.
     */
    public static String getTransferringFileNameForAudioSlot(int slotNumber) {
        String soundDirectory = getSoundDirectoryOnRobot();
        String audioName = getFilenameForUserAudioSlot(slotNumber);
        return String.format("%s%sWA", soundDirectory, audioName);
    }

    /**
     * E.g. slot 3 gives "records/VOICE3"; FileManager adds the pcm extension.
     */
    private static String getRelativePathToRecord(int slotNumber) {
        String audioRecordName = getFilenameForUserAudioSlot(slotNumber);
        return String.format("%s%s", DIRECTORY_FOR_AUDIO_RECORDS, audioRecordName);
    }

    public static String getFullPathToAudioFile(Context context, String soundDirectory, int slotNumber) {
        FileManager fileManager = new FileManager(context, soundDirectory, false);
        // Creates records/ first, so the returned path points into an existing folder.
        fileManager.createDirectoryIfNotExist(DIRECTORY_FOR_AUDIO_RECORDS);
        return fileManager.fileFullLocation(getRelativePathToRecord(slotNumber), AUDIO_RECORD_EXTENSION);
    }

    public static boolean removeUserRecordForSlot(Context context, String soundDirectory, int slotNumber) {
        FileManager fileManager = new FileManager(context, soundDirectory, false);
        return fileManager.deleteFile(getRelativePathToRecord(slotNumber), AUDIO_RECORD_EXTENSION);
    }

    public static byte[] getContentForRecordWithIndex(Context context, String soundDirectory, int slotNumber) {
        FileManager fileManager = new FileManager(context, soundDirectory, false);
        return fileManager.loadFileAsByteArray(getRelativePathToRecord(slotNumber), AUDIO_RECORD_EXTENSION);
    }
}
