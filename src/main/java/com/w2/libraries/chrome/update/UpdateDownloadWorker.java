/*
 * Fetches up to three update artifacts one at a time with an async HTTP client, then saves them to
 * the firmware resource cache once every requested file is on disk. startDownload cancels any
 * running download and creates a Download that walks its URL array, skipping nulls; each success
 * stores the file and starts the next request from the callback. The outer mDownload field marks
 * the current download, and callbacks from a download that is no longer current delete their file
 * and stop, so cancellation and restarts win over late responses. init must run before
 * startDownload, since it creates the client.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.logging.LoggingHelper;

import cz.msebera.android.httpclient.Header;

import java.io.File;

/**
 * Downloads a build's artifacts (Dash firmware, Dot firmware, resources.wwz) one after another to
 * temporary files, then hands them to FirmwareResourceCache.setCache on a background thread.
 */
public class UpdateDownloadWorker {
    private static final String TAG = "UpdateDownloadWorker";

    private final Context mContext;
    private final FirmwareResourceCache mCache;
    private AsyncHttpClient mClient;
    /**
     * The download in progress; null when there is none or it was cancelled.
     */
    private Download mDownload;

    public UpdateDownloadWorker(Context context, FirmwareResourceCache cache) {
        mContext = context;
        mCache = cache;
    }

    public void init() {
        mClient = new AsyncHttpClient();
    }

    /**
     * Any URL may be null; setCache then keeps the cached copy of that artifact.
     */
    public void startDownload(FirmwareResourceVersionInfo info, String dashUrl, String dotUrl,
                              String resourceUrl) {
        // Cancelling first ensures at most one Download is current and deletes the previous one's
        // temp files.
        cancelDownload();
        mDownload = new Download(info, new String[] {dashUrl, dotUrl, resourceUrl});
        mDownload.next();
    }

    public void cancelDownload() {
        if (mDownload != null) {
            LoggingHelper.i(TAG, "Cancelling the update download");
            // A response that still arrives after cancel(true) is discarded by the mDownload check
            // in the callbacks.
            mDownload.mRequest.cancel(true);
            mDownload.deleteFiles();
            mDownload = null;
        }
    }

    private class Download {
        private final FirmwareResourceVersionInfo mInfo;
        private final String[] mUrls;
        private final File[] mFiles;
        /**
         * Index of the artifact being fetched, shared by mUrls and mFiles. It only moves forward.
         */
        private int mIndex = 0;
        private RequestHandle mRequest;

        Download(FirmwareResourceVersionInfo info, String[] urls) {
            mInfo = info;
            mUrls = urls;
            mFiles = new File[urls.length];
        }

        void next() {
            // Null URLs are skipped and leave a null slot in mFiles. For example, {dash, null,
            // res} fetches into mFiles[0], leaves mFiles[1] null and fetches into mFiles[2].
            while (mIndex < mUrls.length && mUrls[mIndex] == null) {
                mIndex++;
            }
            if (mIndex == mUrls.length) {
                // Cleared before commit, so a later cancelDownload cannot delete files that
                // setCache is about to read.
                mDownload = null;
                commit();
                return;
            }

            LoggingHelper.i(TAG, "Downloading %s", mUrls[mIndex]);
            mRequest = mClient.get(mUrls[mIndex], new FileAsyncHttpResponseHandler(mContext) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    // A cancelled or replaced download deletes its new temp file instead of
                    // storing it.
                    if (mDownload != Download.this) {
                        file.delete();
                        return;
                    }
                    mFiles[mIndex] = file;
                    mIndex++;
                    // The next request is issued from this callback, so each artifact starts only
                    // after the previous one has finished.
                    next();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      File file) {
                    LoggingHelper.e(throwable, TAG, "Error downloading %s, statusCode: %d",
                            mUrls[mIndex], statusCode);
                    file.delete();
                    // One failure abandons the whole download: fetched files are deleted and
                    // nothing is committed. The deletion runs only while this download is current,
                    // because cancelDownload already deleted a replaced download's files.
                    if (mDownload == Download.this) {
                        deleteFiles();
                        mDownload = null;
                    }
                }
            });
        }

        void deleteFiles() {
            for (File file : mFiles) {
                if (file != null) {
                    file.delete();
                }
            }
        }

        /**
         * setCache waits for the cache's init and copies files, so it runs off the main thread.
         * It deletes the downloaded files itself.
         */
        private void commit() {
            new Thread() {
                @Override
                public void run() {
                    LoggingHelper.i(TAG, "Saving downloaded update %s to the cache",
                            mInfo.getBuildVersion());
                    try {
                        // mFiles keeps the URL order given to startDownload, so each argument
                        // matches the URL in the same position, and a skipped URL passes null.
                        mCache.setCache(mInfo, mFiles[0], mFiles[1], null, mFiles[2]);
                    } catch (InterruptedException e) {
                        LoggingHelper.e(e, TAG, "Interrupted while saving the downloaded update");
                    }
                }
            }.start();
        }
    }
}
