/*
 * Immutable holder that pairs a firmware image's bytes with its path and build description. It
 * stores the references as given, and getFirmware returns the same array, so callers share it.
 */
package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

/**
 * A firmware image read from the cache, with its path and the build it belongs to.
 */
public class CachedFirmware {
    private final FirmwareResourceVersionInfo mVersionInfo;
    private final byte[] mFirmware;
    private final String mFirmwarePath;

    public CachedFirmware(FirmwareResourceVersionInfo versionInfo, byte[] firmware, String path) {
        mVersionInfo = versionInfo;
        mFirmware = firmware;
        mFirmwarePath = path;
    }

    public FirmwareResourceVersionInfo getVersionInfo() {
        return mVersionInfo;
    }

    public byte[] getFirmware() {
        return mFirmware;
    }

    public String getFirmwarePath() {
        return mFirmwarePath;
    }
}
