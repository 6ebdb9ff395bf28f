package com.galtatra.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galtatra.ui.BaseActivity;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Memory cache of downloaded images by URL; a miss downloads the image in the background and sets
 * it on the UI thread. The map is only touched on the UI thread.
 */
public class BitmapCache {

    private final Map<String, Bitmap> bitmaps = new HashMap<>();

    /**
     * Two loads of the same URL made before the first finishes both download; the last result is
     * the one kept.
     */
    public void loadBitmap(String url, ImageView imageView) {
        Bitmap cached = bitmaps.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // The task is tied to the BaseActivity that holds the image view.
        new AsyncTask<String, Bitmap>(getActivity(imageView.getContext())) {
            @Override
            protected Bitmap doInBackground(String... params) throws Exception {
                return ImageDownloader.getBitmapFromURL(new URL(params[0]));
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A failed download returns null and is not cached, so the next load for that URL
                // tries again.
                if (bitmap != null) {
                    bitmaps.put(url, bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.execute(url);
    }

    private static BaseActivity getActivity(Context context) {
        // Unwraps wrappers such as ContextThemeWrapper. A view that is not inside a BaseActivity
        // makes the cast throw ClassCastException.
        while (!(context instanceof BaseActivity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (BaseActivity) context;
    }
}
