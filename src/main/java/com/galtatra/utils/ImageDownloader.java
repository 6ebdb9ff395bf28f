/*
 * Downloads an image over an HTTP connection wrapped by Firebase Performance Monitoring and
 * decodes it into a Bitmap. It returns null when the request fails with an IOException.
 */
package com.galtatra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The helper to download the images.
 */
public class ImageDownloader {

    public static Bitmap getBitmapFromURL(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            // A body that BitmapFactory cannot decode also yields null here, without throwing an
            // exception.
            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());

            Log.d("Bitmap", "Image download success (" + url + ").");

            return bitmap;
        } catch (IOException e) {
            Log.e("ImageDownloader", "Image download failed (" + url + ")", e);
            return null;
        }
    }
}
