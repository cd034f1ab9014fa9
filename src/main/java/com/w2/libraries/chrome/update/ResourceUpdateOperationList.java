/*
 * Parses an update description into ResourceUpdateOperation objects, kept in array order, each
 * pointing at a file under the given base directory. The list is exposed directly for running, and
 * the count and size helpers report the work before it starts. A missing key makes parseJsonData
 * throw JSONException, and no partial list is returned.
 */
package com.w2.libraries.chrome.update;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operations of a <Type>Update.json, {"operations":[{"file":"x.bin","nameOnRobot":"X"}]},
 * with each file relative to the resource folder.
 */
public class ResourceUpdateOperationList {
    private static final String KEY_OPERATIONS = "operations";
    private static final String KEY_FILE = "file";
    private static final String KEY_NAME_ON_ROBOT = "nameOnRobot";

    private final ArrayList<ResourceUpdateOperation> mOperations = new ArrayList<>();

    public static ResourceUpdateOperationList parseJsonData(String json, File baseDir)
            throws JSONException {
        final ResourceUpdateOperationList list = new ResourceUpdateOperationList();
        // A missing or non-array "operations" value throws here. An empty array gives an empty
        // list with count and total size zero.
        final JSONArray operations = new JSONObject(json).getJSONArray(KEY_OPERATIONS);
        for (int i = 0; i < operations.length(); i++) {
            final JSONObject operation = operations.getJSONObject(i);
            // Paths are resolved against baseDir but not checked. A missing file counts as 0 bytes
            // in the size total and fails its operation when read.
            list.mOperations.add(new ResourceUpdateOperation(
                    new File(baseDir, operation.getString(KEY_FILE)),
                    operation.getString(KEY_NAME_ON_ROBOT)));
        }
        return list;
    }

    public ArrayList<ResourceUpdateOperation> getUpdateOperations() {
        return mOperations;
    }

    /**
     * Each operation sends one file.
     */
    public int getFileCountForOperations() {
        return mOperations.size();
    }

    /**
     * Sums the current on-disk lengths, so the total reflects the files as they are when called.
     */
    public int getTotalFileSizeForOperations() {
        int total = 0;
        for (ResourceUpdateOperation operation : mOperations) {
            total += (int) operation.getFile().length();
        }
        return total;
    }
}
