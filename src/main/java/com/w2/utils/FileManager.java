/*
 * Resolves every (name, extension) pair through toFile to one path under the root chosen at
 * construction, then reads, writes, tests or deletes that single file with java.io. Reading goes
 * from bytes to UTF-8 text to JSON, and each layer returns null when the layer below found no
 * file. Writing creates missing parent directories first and then overwrites the file. Nothing
 * changes after construction, so one instance can serve any number of files.
 */
package com.w2.utils;

import android.content.Context;
import android.text.TextUtils;

import com.w2.logging.LoggingHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read/write FileManagerInterface over the app's files dir (internal, or external when asked),
 * inside an optional root subdirectory. Names may contain subdirectories, e.g. "records/VOICE3".
 */
public class FileManager implements FileManagerInterface {

    private static final String TAG = FileManager.class.getSimpleName();

    /**
     * Fixed at construction; every path below is resolved against it.
     */
    private final File _rootDirectory;

    public FileManager(Context context) {
        this(context, null, false);
    }

    /**
     * @param rootDirectory subdirectory of the files dir; null or "" uses the files dir itself
     * @param useExternalStorage true for getExternalFilesDir(null), false for getFilesDir()
     */
    public FileManager(Context context, String rootDirectory, boolean useExternalStorage) {
        File base = useExternalStorage ? context.getExternalFilesDir(null) : context.getFilesDir();
        // Example: rootDirectory "records" gives <files>/records, while null or "" gives <files>
        // itself.
        _rootDirectory = TextUtils.isEmpty(rootDirectory) ? base : new File(base, rootDirectory);
    }

    public void createDirectoryIfNotExist(String relativeDirectory) {
        File directory = new File(_rootDirectory, relativeDirectory);
        // An existing directory is accepted first, and mkdirs creates every missing level. A
        // failure is only logged, so callers cannot assume the directory exists afterwards.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LoggingHelper.e(TAG, "Could not create directory %s", directory);
        }
    }

    public String fileFullLocation(String filename, String extension) {
        // Only the path is built; the file need not exist.
        return toFile(filename, extension).getAbsolutePath();
    }

    @Override
    public String[] getAllFileNames() {
        // list() returns null when the root is missing or is not a directory, and that becomes an
        // empty array. The names are direct children only, subdirectories included, with their
        // extensions.
        String[] names = _rootDirectory.list();
        return names == null ? new String[0] : names;
    }

    @Override
    public File getFileWithName(String filename, String extension) throws IOException {
        File file = toFile(filename, extension);
        // Unlike the load methods, a missing file is an exception here rather than null.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        return file;
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    @Override
    public byte[] loadFileAsByteArray(String filename, String extension) {
        File file = toFile(filename, extension);
        // isFile also turns away a directory of that name, giving null.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 8192 bytes at a time until read returns -1, so a file of any size is read
            // whole.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure is logged and becomes null, the same result as a missing file.
            LoggingHelper.logException(e);
            return null;
        }
    }

    /**
     * UTF-8 text of the file, or null when it is missing.
     */
    @Override
    public String loadFileAsString(String filename, String extension) {
        byte[] content = loadFileAsByteArray(filename, extension);
        // Always decodes as UTF-8, matching the encoding saveContentToFile(String) writes.
        return content == null ? null : new String(content, StandardCharsets.UTF_8);
    }

    /**
     * Returns null when the file is missing; throws JSONException when it is not a JSON object.
     */
    @Override
    public JSONObject loadFileAsJson(String filename, String extension) throws JSONException {
        String content = loadFileAsString(filename, extension);
        // An empty file gives "", which JSONObject rejects, so that case throws instead of
        // returning null.
        return content == null ? null : new JSONObject(content);
    }

    @Override
    public boolean isFileExist(String filename, String extension) {
        // exists() is also true for a directory of that name, unlike the check in
        // loadFileAsByteArray.
        return toFile(filename, extension).exists();
    }

    @Override
    public void saveContentToFile(String filename, String extension, String content) throws IOException {
        // Encoded as UTF-8 so that loadFileAsString reads the same text back.
        saveContentToFile(filename, extension, content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces the file, creating missing parent directories.
     */
    @Override
    public void saveContentToFile(String filename, String extension, byte[] content) throws IOException {
        File file = toFile(filename, extension);
        File parent = file.getParentFile();
        // For a plain name the parent is the root; for "records/VOICE3" it is root/records. mkdirs
        // makes every missing level, and a failure throws before any file is opened.
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create directory " + parent);
        }
        // FileOutputStream truncates an existing file, so the old content is fully replaced;
        // try-with-resources closes the stream even if write throws.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    @Override
    public boolean deleteFile(String filename, String extension) {
        // False when the file is missing or is a non-empty directory.
        return toFile(filename, extension).delete();
    }

    /**
     * Deletes the root directory and everything in it.
     */
    @Override
    public void deleteEntireFolder() {
        // Removes the root itself too; a later save recreates it through mkdirs.
        deleteRecursively(_rootDirectory);
    }

    @Override
    public String getPath() {
        return _rootDirectory.getAbsolutePath();
    }

    private void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Children are deleted first because File.delete fails on a non-empty directory;
        // individual failures are ignored.
        file.delete();
    }

    /**
     * ("beep", "wav") gives root/beep.wav; an empty or null extension gives root/beep.
     */
    private File toFile(String filename, String extension) {
        // A name that already holds a dot keeps it: ("a.b", "c") gives root/a.b.c. A '/' in the
        // name points into a subdirectory of the root.
        String name = TextUtils.isEmpty(extension) ? filename : filename + "." + extension;
        return new File(_rootDirectory, name);
    }
}
