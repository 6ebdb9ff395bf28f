/*
 * Fetches one URL on a background worker and buffers the whole response body in memory. The
 * connection goes through the Firebase performance wrapper so the request is measured. Any status
 * of 400 or above, or any IOException, including a malformed URL, yields null instead of a body.
 */
package com.galtatra.ui.subscription;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs one URL and returns the body, or null on an error status or an I/O failure.
 */
public class DownloadFile extends AsyncTask<String, Void, ByteArrayOutputStream> {

    private static final String TAG = "DownloadFile";

    @Override
    protected ByteArrayOutputStream doInBackground(String... urls) {
        try {
            // Only the first URL passed to execute is fetched; any others are ignored.
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(urls[0]).openConnection());
            int code = connection.getResponseCode();
            // A 404 or 500 gives null here, while a 304 or any 2xx falls through and its body is
            // read.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                Log.e(TAG, "Download failed with status " + code);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // The body is copied in chunks of at most 4096 bytes until read returns -1 at end
                // of stream.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            return body;
        } catch (IOException e) {
            Log.e(TAG, "Download failed", e);
            return null;
        }
    }
}
