/*
 * A dialog offering three subscription plans. Its layout, optional web page and button listeners
 * are built once in the constructor. Price text is refreshed in onStart every time the dialog is
 * shown. Each plan button starts a purchase of its SKU through the shared in-app helper, with the
 * owning activity as the purchase callback, so the result reaches the activity rather than the
 * dialog.
 */
package com.galtatra.ui.subscription;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.BuildConfig;
import com.galtatra.GaltaTraApplication;
import com.galtatra.R;
import com.galtatra.inapp.InappHelper;
import com.galtatra.inapp.Price;
import com.galtatra.inapp.PurchaseCallback;
import com.galtatra.ui.BaseActivity;
import com.galtatra.utils.LSFontUtil;

/**
 * Subscription plans (monthly, quarterly, yearly) with their prices once billing has them, and
 * optionally a web page above them. A plan starts the purchase; the activity gets the result.
 */
public class SubscriptionDialog extends AppCompatDialog {

    private final BaseActivity activity;

    public SubscriptionDialog(Context context, BaseActivity activity, String url) {
        super(context);
        this.activity = activity;
        initView(url);
    }

    public SubscriptionDialog(Context context, BaseActivity activity, String url, int theme) {
        super(context, theme);
        this.activity = activity;
        initView(url);
    }

    private void initView(String url) {
        // A window feature must be requested before setContentView, so this call has to stay
        // first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_subscription);

        findViewById(R.id.closeButton).setOnClickListener(v -> dismiss());

        WebView webView = findViewById(R.id.webView);
        // A null or empty URL hides the web area and leaves only the plan buttons. Any other URL
        // is loaded with LSWebViewClient, so links outside http and https leave the dialog's page.
        if (TextUtils.isEmpty(url)) {
            webView.setVisibility(View.GONE);
        } else {
            webView.setWebViewClient(new LSWebViewClient(activity));
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url);
        }

        // One typeface is loaded and shared by all three plan buttons.
        Typeface tf = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);
        // The SKUs come from the build configuration; each button buys exactly one of them.
        initPlan(R.id.monthly_button, BuildConfig.SKU_ID_MONTHLY, tf);
        initPlan(R.id.quarterly_button, BuildConfig.SKU_ID_QUATERLY, tf);
        initPlan(R.id.yearly_button, BuildConfig.SKU_ID_ANNUAL, tf);
    }

    private void initPlan(int buttonId, String sku, Typeface tf) {
        Button button = findViewById(buttonId);
        button.setTypeface(tf);
        // Both activities are purchase callbacks; the result goes to onPurchased or onFail.
        button.setOnClickListener(v -> GaltaTraApplication.getInappHelper().buy(activity, sku, (PurchaseCallback) activity));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Prices are read on each show, since billing may load them after the dialog was made.
        showPlan(R.id.monthly_button, R.string.subscription_monthly, InappHelper.getMonthPrice());
        showPlan(R.id.quarterly_button, R.string.subscription_quarterly, InappHelper.getQuaterPrice());
        showPlan(R.id.yearly_button, R.string.subscription_yearly, InappHelper.getYearPrice());
    }

    private void showPlan(int buttonId, int labelId, Price price) {
        String text = getContext().getString(labelId);
        // A null price, or one that normalizes to an empty string, leaves just the label.
        // Otherwise the price goes on a second line, giving, for example, the monthly label
        // followed by a line break and the monthly price.
        String priceText = price != null ? price.normalizePrice() : "";
        ((Button) findViewById(buttonId)).setText(priceText.isEmpty() ? text : text + "\n" + priceText);
    }

    public void setCloseButtonVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden close button takes no space in the layout.
        findViewById(R.id.closeButton).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
