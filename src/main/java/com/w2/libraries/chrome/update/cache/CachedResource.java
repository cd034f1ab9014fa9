/*
 * Immutable pair of an update JSON string and the directory its relative file names resolve
 * against; the two getters match the arguments of ResourceUpdateOperationList.parseJsonData.
 */
package com.w2.libraries.chrome.update.cache;

import com.w2.libraries.chrome.update.FirmwareResourceVersionInfo;

import java.io.File;

/**
 * A robot type's resource update JSON (<Type>Update.json) and the folder its files are in.
 * FirmwareResourceCache also passes the build's version info; nothing reads it, so it is not kept.
 */
public class CachedResource {
    private final String mResource;
    private final File mBaseDir;

    public CachedResource(FirmwareResourceVersionInfo versionInfo, String resourceJson, File baseDir) {
        mResource = resourceJson;
        mBaseDir = baseDir;
    }

    public String getResource() {
        return mResource;
    }

    public File getBaseDir() {
        return mBaseDir;
    }
}
