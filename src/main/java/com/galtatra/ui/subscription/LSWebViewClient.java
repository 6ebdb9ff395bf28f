/*
 * Both forms of shouldOverrideUrlLoading go through handleUrl: the request-based one used on newer
 * Android and the string-based deprecated one used on older versions. Returning false lets the
 * WebView load the page itself, while returning true means the link was handed to another app.
 */
package com.galtatra.ui.subscription;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galtatra.utils.Logger;

/**
 * Keeps http and https pages in the WebView; any other link (mailto:, market: ...) goes to the
 * system.
 */
public class LSWebViewClient extends WebViewClient {
    private static final String TAG = "LSWebViewClient";

    private final Activity activity;

    public LSWebViewClient(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrl(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(Uri.parse(url));
    }

    private boolean handleUrl(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "No activity for " + uri, e);
        }
        // The link counts as handled even when no app could open it, so the WebView never tries to
        // load a scheme it cannot show.
        return true;
    }
}
