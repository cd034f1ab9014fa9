/*
 * Contract that FileManager implements. Every method except getAllFileNames, deleteEntireFolder
 * and getPath addresses one file by name plus extension, resolved under the store's single root.
 */
package com.w2.utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A file store keyed by (name, extension) under one root directory. An empty extension means the
 * file name has no dot.
 */
public interface FileManagerInterface {

    String[] getAllFileNames();

    /**
     * In FileManager a missing file throws FileNotFoundException here, while the load methods
     * return null.
     */
    File getFileWithName(String filename, String extension) throws IOException;

    byte[] loadFileAsByteArray(String filename, String extension);

    String loadFileAsString(String filename, String extension);

    JSONObject loadFileAsJson(String filename, String extension) throws JSONException;

    boolean isFileExist(String filename, String extension);

    void saveContentToFile(String filename, String extension, String content) throws IOException;

    void saveContentToFile(String filename, String extension, byte[] content) throws IOException;

    boolean deleteFile(String filename, String extension);

    void deleteEntireFolder();

    String getPath();
}
