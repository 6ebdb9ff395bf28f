/*
 * Shows a web page full screen in landscape and lets either the page or a close button finish the
 * activity. showActivity only builds the launch intent with the URL and back-button extras; the
 * caller starts it, and onCreate reads those extras back. The page can call Android.closeWebview()
 * from JavaScript to close the screen.
 */
package com.galtatra.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.galtatra.R;
import com.galtatra.ui.subscription.LSWebViewClient;

public class ThirdPartyGameActivity extends AppCompatActivity {
    private static final String URL_KEY = "urlKey";
    private static final String SHOW_BACK_KEY = "backKey";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing extra defaults to true, so the close button shows unless the caller asked
        // otherwise.
        boolean showBackButton = intent.getBooleanExtra(SHOW_BACK_KEY, true);
        String url = intent.getStringExtra(URL_KEY);

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_third_party_game);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new LSWebViewClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE fetches every resource from the network instead of the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        JavaScriptInterface anInterface = new JavaScriptInterface(this);
        // Exposes the object to page scripts as window.Android; only methods marked
        // @JavascriptInterface can be called.
        webView.addJavascriptInterface(anInterface, "Android");
        webView.loadUrl(url);

        Button btnClose = findViewById(R.id.closeButton);
        int visibility = showBackButton ? View.VISIBLE : View.GONE;
        btnClose.setVisibility(visibility);
        btnClose.setOnClickListener(v -> {
            finish();
        });
    }

    private static class JavaScriptInterface {
        private static final String TAG = "JavaScriptInterface";
        final AppCompatActivity activity;

        public JavaScriptInterface(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Page script calls this on a WebView background thread, not the UI thread.
         */
        @JavascriptInterface
        public void closeWebview() {
            activity.finish();
        }
    }

    public static Intent showActivity(Activity activity, String url, boolean showBackButton) {
        Intent intent = new Intent(activity, ThirdPartyGameActivity.class);
        intent.putExtra(SHOW_BACK_KEY, showBackButton);
        intent.putExtra(URL_KEY, url);
        return intent;
    }
}
