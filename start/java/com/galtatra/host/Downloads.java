// The host's part of Android's DownloadManager, which Robolectric's ShadowDownloadManager only records:
// the system's download service fetching each enqueued request's URI (with its headers) into the
// request's destination (for AssetDownloadManager: <assetCode>.zip in the public Downloads folder) and
// reporting its progress and then how it ended, so the app's polling carries on (HostDownloadManager
// answers the byte counts).
package com.galtatra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Pair;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Downloads {

    /**
     * Fetches each request not fetched yet, leaving it running with all its bytes (or failed); a
     * second call marks the running ones successful.
     */
    public static void fetch(Context context) throws IOException {
        ShadowDownloadManager manager = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            if (request.getStatus() == DownloadManager.STATUS_RUNNING) {
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            }
            if (request.getStatus() != 0) {
                continue;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                request.setStatus(DownloadManager.STATUS_FAILED);
                continue;
            }
            try (InputStream in = connection.getInputStream()) {
                long size = Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                request.setTotalSize(size);
                request.setBytesSoFar(size);
            }
            request.setStatus(DownloadManager.STATUS_RUNNING);
        }
    }
}
