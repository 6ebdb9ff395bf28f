/*
 * Downloads a language's asset zip through the system DownloadManager and reports the outcome by
 * polling. startDownload builds the request from the language's asset version and enqueues it,
 * keeping the id in a static field. checkProgress then has to be called to start a loop that
 * re-queries that id 500 ms after each non-final status and passes progress, success or failure to
 * the listener. Polling also ends silently when the query row or a needed column is missing.
 */
package com.galtatra.utils.filedownloader;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.galtatra.R;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.Logger;

public class AssetDownloadManager {

    private static final String TAG = "AssetDownloadManager";

    private static final String ZIP_FILES_SERVER_URL = "https://media.assets.example/android/";

    private final Context context;
    private final OnAssetDownloadListener onAssetDownloadListener;

    /**
     * Static, so every instance shares it; -1 means nothing has been enqueued and makes
     * checkProgress return at once. Each startDownload overwrites it, so only the latest download
     * is polled.
     */
    private static long downloadId = -1L;

    public AssetDownloadManager(Context context, OnAssetDownloadListener onAssetDownloadListener) {
        this.context = context;
        this.onAssetDownloadListener = onAssetDownloadListener;
    }

    /**
     * When the request cannot be built, failure is reported and nothing is enqueued. Polling does
     * not start here; checkProgress has to be called separately.
     */
    public void startDownload(String language) {
        DownloadManager.Request request = createRequestToDownload(language);
        if (request == null) {
            onAssetDownloadListener.onAssetDownloadFailed(context);
            return;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            downloadId = downloadManager.enqueue(request);
        } catch (SecurityException e) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            downloadId = downloadManager.enqueue(request);
        }
    }

    //create a download request to download file through DownloadManager
    private DownloadManager.Request createRequestToDownload(String language) {
        // The asset version picks the URL layout: version 1 files sit directly under the base,
        // other versions under a v<version> folder. For example, language en at version 3 gives
        // v3/android-en.zip under the base.
        int assetsVersion = Language.getLanguageForAssetCode(language).getVersion();
        Uri fileUri;
        if (assetsVersion == 1) {
            fileUri = Uri.parse(ZIP_FILES_SERVER_URL + "android-" + language + ".zip");
        } else {
            fileUri = Uri.parse(ZIP_FILES_SERVER_URL + "v" + assetsVersion + "/android-" + language + ".zip");
        }
        Logger.log(TAG, "Download from: " + fileUri);
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(fileUri);
            request.addRequestHeader("Accept", "application/zip");
            request.addRequestHeader("Cache-Control", "no-cache");
            request.setTitle(context.getString(R.string.downloading_assets));
            request.setDescription(context.getString(R.string.please_wait));
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Saves to the public Downloads directory as <language>.zip. An IllegalStateException
            // while building the request, such as one from this call, makes the method return
            // null, which startDownload reports as a failure.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, language + ".zip");
        } catch (IllegalStateException e) {
            return null;
        }
        return request;
    }

    public void checkProgress() {
        if (downloadId == -1L) {
            return;
        }

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            // A failing query reports failure and schedules no retry.
            cursor = downloadManager.query(query);
        } catch (RuntimeException e) {
            onAssetDownloadListener.onAssetDownloadFailed(context);
            return;
        }

        // No row for the id, or a missing status column below, ends polling without any callback.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        if (columnIndex < 0) {
            cursor.close();
            return;
        }
        int status = cursor.getInt(columnIndex);
        switch (status) {
            case DownloadManager.STATUS_PENDING:
                cursor.close();
                break;
            case DownloadManager.STATUS_PAUSED:
            case DownloadManager.STATUS_RUNNING:
                final int bytesIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                final int totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                if (bytesIndex < 0 || totalIndex < 0) {
                    cursor.close();
                    return;
                }
                int bytes_downloaded = cursor.getInt(bytesIndex);
                int bytes_total = cursor.getInt(totalIndex);
                // The total is 0 or unknown before the server sends a length; polling goes on
                // without a progress report.
                if (bytes_total == 0) {
                    cursor.close();
                    break;
                }
                cursor.close();
                DownloadProgress downloadProgress = new DownloadProgress();
                downloadProgress.setCurrentFileSize(bytes_downloaded);
                downloadProgress.setTotalFileSize(bytes_total);
                // Multiplying by 100.0 computes in double, so bytes*100 cannot overflow int, and
                // the cast truncates: 999 of 1000 bytes gives 99, not 100.
                int progress = (int) (bytes_downloaded * 100.0 / bytes_total);
                downloadProgress.setProgress(progress);
                onAssetDownloadListener.onAssetDownloadProgress(context, downloadProgress);
                break;
            // Failure and success return before the reschedule, so either one ends the loop after
            // a single callback.
            case DownloadManager.STATUS_FAILED:
                cursor.close();
                onAssetDownloadListener.onAssetDownloadFailed(context);
                return;
            case DownloadManager.STATUS_SUCCESSFUL:
                cursor.close();
                onAssetDownloadListener.onAssetDownloadSuccess(context);
                return;
        }
        // Reschedules on a Handler bound to the calling thread's Looper, so checkProgress must
        // first be called from a thread that has one, such as the main thread.
        new Handler().postDelayed(this::checkProgress, 500L);
    }


    /**
     * Callbacks from startDownload and checkProgress, each given the manager's context; success
     * and failure are final, while progress may repeat as long as the download runs or pauses with
     * a known total size.
     */
    public interface OnAssetDownloadListener {
        void onAssetDownloadSuccess(Context context);

        void onAssetDownloadProgress(Context context, DownloadProgress downloadProgress);

        void onAssetDownloadFailed(Context context);
    }
}
