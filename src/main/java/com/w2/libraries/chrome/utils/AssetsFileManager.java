/*
 * Implements the file-manager interface as a read-only view over the APK's bundled assets,
 * optionally scoped to a subfolder. Reads turn a name and optional extension into an asset path
 * under the root folder, open it through the context's AssetManager and read it fully; the string
 * and JSON loaders build on the byte loader. Write, delete and File-returning operations throw
 * UnsupportedOperationException, and read failures come back as empty results rather than
 * exceptions, except when JSON parsing fails.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.w2.logging.LoggingHelper;
import com.w2.utils.FileManagerInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsFileManager implements FileManagerInterface {

    private static final String TAG = AssetsFileManager.class.getSimpleName();

    /**
     * Held weakly, so the caller must keep the context alive; once it is collected, get() returns
     * null and any asset access throws.
     */
    private WeakReference<Context> _applicationContext;
    private String _rootDirectory;
    private static final String kAssetBase = "/android_asset/";

    public AssetsFileManager(Context context, String rootDirectory) {
        _applicationContext = new WeakReference<>(context);
        _rootDirectory = rootDirectory;
    }

    /**
     * An empty root means names resolve directly against the asset root.
     */
    public AssetsFileManager(Context context) {
        _applicationContext = new WeakReference<>(context);
        _rootDirectory = "";
    }

    /**
     * {@link FileManagerInterface}
     */

    @Override
    public String[] getAllFileNames() {
        String[] files_name = new String[0];
        try {
            // An IOException leaves the empty array as the result.
            files_name = getAssetManager().list(_rootDirectory);
        } catch (IOException ignore) {}
        return files_name;
    }

    @Override
    public File getFileWithName(String filename, String extension) throws IOException {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public byte[] loadFileAsByteArray(String filename, String extension) {
        byte[] content = new byte[0];

        try {
            // A missing asset is logged and yields a zero-length array; getContentOfFile closes
            // the stream after reading.
            content = getContentOfFile(getAssetManager().open(convertToFileName(filename, extension)));
        } catch (IOException e) {
            LoggingHelper.logException(e);
        }

        return content;
    }

    @Override
    public String loadFileAsString(String filename, String extension) {
        // Decodes with the platform default charset.
        return new String(loadFileAsByteArray(filename, extension));
    }

    @Override
    public JSONObject loadFileAsJson(String filename, String extension) throws JSONException {
        // A missing file produces an empty string, which JSONObject rejects with JSONException.
        return new JSONObject(loadFileAsString(filename, extension));
    }

    @Override
    public boolean isFileExist(String filename, String extension) {
        try {
            // Existence is tested by opening and at once closing the asset; any open failure
            // counts as absent.
            getAssetManager().open(convertToFileName(filename, extension)).close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    @Override
    public void saveContentToFile(String filename, String extension, String content) throws IOException {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public void saveContentToFile(String filename, String extension, byte[] content) throws IOException {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public boolean deleteFile(String filename, String extension) {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public void deleteEntireFolder() {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public String getPath() {
        // E.g. a root of "sounds" gives "/android_asset/sounds".
        return kAssetBase + _rootDirectory;
    }

    /**
     * Private methods
     */

    private byte[] getContentOfFile(InputStream stream) {

        if(stream == null){
            return null;
        }

        byte[] dataArray = new byte[0];
        try {

            // The buffer is sized from available() and filled by readFully; if reading throws, the
            // partly filled array is still returned.
            dataArray = new byte[stream.available()];
            WWUtil.readFully(stream, dataArray);
            stream.close();

        } catch (FileNotFoundException e) {
            LoggingHelper.e(TAG, "File is not found exception");
        } catch (IOException e) {
            LoggingHelper.e(TAG, "File reading exception");
        }
        return dataArray;
    }

    private String convertToFileName(String filename, String extension) {
        String fullFileName;
        if (!TextUtils.isEmpty(extension)) {
            fullFileName = String.format("%s.%s", filename, extension);
        } else {
            fullFileName = filename;
        }

        // E.g. root "data", name "intro" and extension "json" give "data/intro.json"; an empty
        // extension gives "data/intro", and an empty root gives "intro.json".
        return _rootDirectory.length() > 0 ? String.format("%s/%s", _rootDirectory, fullFileName) : fullFileName;
    }

    private AssetManager getAssetManager() {
        return _applicationContext.get().getAssets();
    }
}
