/*
 * Shared base for the app's activities that drives language asset downloads, the language chooser,
 * subscription, settings and the in-app review prompt. startAssetDownload runs an
 * AssetDownloadManager whose callbacks show a progress dialog, then on success record the
 * language, make it the learning language and restart the current screen. A restart can carry a
 * flag that makes the next instance open the review flow after a delay. Dialogs are held in fields
 * so onPause can dismiss them and the download callbacks can refresh the chooser.
 */
package com.galtatra.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.galtatra.GaltaTraActivity;
import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.analytics.AnalyticsManager;
import com.galtatra.ui.languagechooser.AssetDownloadDialog;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.languagechooser.LanguageChooserDialog;
import com.galtatra.ui.parentalgate.ParentalGateDialog;
import com.galtatra.ui.settings.SettingsDialog;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.FileUtil;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.NetworkUtil;
import com.galtatra.utils.PermissionManager;
import com.galtatra.utils.SettingsUtil;
import com.galtatra.utils.filedownloader.AssetDownloadManager;
import com.galtatra.utils.filedownloader.DownloadProgress;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    public final static String DIALOG_ASSET_TAG = "asset-languageChooserDialog";
    private final static String RESTART_INTENT_APPREVIEW_KEY = "showAppreview";

    private AssetDownloadDialog assetDownloadDialog;
    protected LanguageChooserDialog languageChooserDialog;
    protected SubscriptionDialog subscriptionDialog;

    /**
     * Chooses the exit path after a successful download: true finishes GaltaTraActivity, false
     * restarts GaltatraFrameActivity.
     */
    public abstract boolean isInGame();

    public void startAssetDownload(final String languageCode) {
        AssetDownloadManager assetDownloadManager = new AssetDownloadManager(this, new AssetDownloadManager.OnAssetDownloadListener() {
            @Override
            public void onAssetDownloadProgress(Context context, DownloadProgress progress) {
                Logger.log(TAG, "download progress " + progress.getProgress());
                showProgress(progress);
            }

            @Override
            public void onAssetDownloadSuccess(Context context) {
                Logger.log(TAG, "Assets download success: " + languageCode);
                // The language is recorded as downloaded before switching to it, so the refreshed
                // chooser already lists it. An install that fails is reported as a failed download.
                if (!FileUtil.saveDownloadedLanguage(BaseActivity.this, languageCode)) {
                    onAssetDownloadFailed(context);
                    return;
                }

                if (assetDownloadDialog != null) {
                    assetDownloadDialog.dismissAllowingStateLoss();
                    assetDownloadDialog = null;
                }

                if (languageChooserDialog != null) {
                    languageChooserDialog.refresh(BaseActivity.this);
                }

                Language language = Language.getLanguageForAssetCode(languageCode);
                GaltaTraApplication.localeManager.setLearningLanguage(language);
                // Records the version of the Language entry for this code against the code just
                // downloaded.
                SettingsUtil.setAssetVersion(languageCode, language.getVersion());

                Logger.log(TAG, "Change learning language from: " + GaltaTraApplication.localeManager.getLearningLanguage().getLangCode() + " to: " + language.getLangCode() + " after download.");

                // The current screen is closed or restarted so it rebuilds with the new learning
                // language.
                if (isInGame()){
                    GaltaTraActivity.getActivity().finish();
                } else {
                    GaltatraFrameActivity.getActivity().restart(false);
                }
            }

            @Override
            public void onAssetDownloadFailed(Context context) {
                if (assetDownloadDialog != null) {
                    assetDownloadDialog.dismissAllowingStateLoss();
                    assetDownloadDialog = null;
                }
                Logger.error(TAG, "Download failed");

                // Check if the activity is alive
                if (!isFinishing()) {
                    // Show the error on the UI thread
                    runOnUiThread(() -> AlertUtil.showError(context.getString(R.string.error),
                                                            context.getString(R.string.noserver_assets), context));
                }
            }

        });
        assetDownloadManager.startDownload(languageCode);
        assetDownloadManager.checkProgress();
    }

    /**
     * Finishes this activity and starts it again with its own launch intent. With showReview true,
     * the intent carries the flag that showAppReviewWindowOnStartIfNeeded reads in the new
     * instance. Once the activity is finishing, further calls do nothing, so repeated calls do not
     * start several copies.
     */
    public void restart(boolean showReview) {
        if (!isFinishing()) {
            Intent intent = getIntent();
            if (showReview) {
                // The extra is added to the intent this activity was launched with, so it stays
                // set for any later restart too.
                intent.putExtra(RESTART_INTENT_APPREVIEW_KEY, true);
            }
            finish();
            startActivity(intent);
        }
    }

    private void showProgress(DownloadProgress progress) {
        // Only the first progress report creates and shows the dialog; later reports just pass the
        // new progress to it.
        if (assetDownloadDialog == null) {
            assetDownloadDialog = new AssetDownloadDialog(BaseActivity.this);
            assetDownloadDialog.setDownloadProgress(progress);
            try {
                assetDownloadDialog.show(getSupportFragmentManager(), DIALOG_ASSET_TAG);
            } catch (IllegalStateException ex) {
                // show throws IllegalStateException once the activity's state is saved. The field
                // is cleared so the next progress report tries to show a fresh dialog.
                Logger.error(TAG, "ERROR_MESSAGE_FRAGMENT_ALREADY_DISMISSED", ex);
                assetDownloadDialog = null;
            }
        } else {
            assetDownloadDialog.setDownloadProgress(progress);
        }
    }

    public void showLanguageChooserDialog(boolean parentalGate) {
        // Each call replaces the chooser in the field, and that field is the one a finished
        // download refreshes.
        languageChooserDialog = new LanguageChooserDialog(this);
        if (parentalGate) {
            ParentalGateDialog.showDialogWithParentalGate(this, languageChooserDialog);
        } else {
            languageChooserDialog.show();
        }
    }

    public void openLanguageChooser(boolean parentalGate) {
        // On API 30 and above the chooser opens without the storage permission. Below that, without
        // it the chooser opens from onRequestPermissionsResult once access is granted, always
        // behind the parental gate.
        if (PermissionManager.checktExternalStoragePermission(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            showLanguageChooserDialog(parentalGate);
        } else {
            PermissionManager.requestExternalStoragePermission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // storage permission request
            case PermissionManager.EXTERNAL_SOTRAGE_REQUEST_CODE: {
                // An empty grantResults means the request was cancelled, so the chooser stays
                // closed, just as it does on a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showLanguageChooserDialog(true);
                }
            }
        }
    }

    public void showSubscription(Context context, String source, boolean parentalGate) {
        // The purchase event is tracked before the network check, so it is also recorded when the
        // offline error is shown.
        AnalyticsManager.getInstance().trackEvent("PURCHASE",
                                                  "purchase_button", "", 0L);
        if (NetworkUtil.isNetworkAvailable(this)) {
            subscriptionDialog = new SubscriptionDialog(context, this, source);
            if (parentalGate) {
                ParentalGateDialog.showDialogWithParentalGate(context, subscriptionDialog);
            } else {
                subscriptionDialog.show();
            }
            // The window is stretched to full screen whether the dialog was shown directly or
            // handed to the parental gate.
            Window window = subscriptionDialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                 ViewGroup.LayoutParams.MATCH_PARENT);
            }
        } else {
            AlertUtil.showError(getString(R.string.nointernet_title),
                                getString(R.string.nointernet_text), this);
        }
    }

    public void showSettings() {
        // Settings always open behind the parental gate.
        ParentalGateDialog.showDialogWithParentalGate(this, new SettingsDialog(this));
    }

    protected void setTrialButtonTitle(Button button) {
        button.setTypeface(LSFontUtil.getFontFromRes(R.raw.comfortaa_bold));
        String defaultTitle = getResources().getString(R.string.gamesetselector_startfreetrial);

        Language language = GaltaTraApplication.localeManager.getMenuLanguage();
        // A title stored for the current menu language takes precedence over the default resource
        // string. Either one is parsed as HTML; for example, <b>Free</b> renders bold.
        String freetrial = SettingsUtil.getTrialButtonTitle(language);
        String title = (freetrial != null) ? freetrial : defaultTitle;
        // FROM_HTML_MODE_LEGACY exists from API 24; older versions use the single-argument
        // overload, which behaves the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            button.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            button.setText(Html.fromHtml(title), TextView.BufferType.SPANNABLE);
        }
    }

    @Override
    protected void onPause() {
        // Each pause closes the progress and chooser dialogs. The in-app helper's onPause here is
        // matched by its onResume below.
        dismissDialogs();
        GaltaTraApplication.getInappHelper().onPause();
        super.onPause();
    }

    private void dismissDialogs() {
        if (assetDownloadDialog != null) {
            assetDownloadDialog.dismissAllowingStateLoss();
            // The next progress report shows a new dialog.
            assetDownloadDialog = null;
        }

        // The chooser is dismissed but kept in the field, so a download finishing later still
        // calls refresh on it.
        if (languageChooserDialog != null) {
            languageChooserDialog.dismiss();
        }
    }

    /**
     * Set by the review request callback and read when the flow launches; it is cleared when the
     * request fails.
     */
    private ReviewInfo reviewInfo = null;

    public void showAppReviewWindow() {
        ReviewManager manager = ReviewManagerFactory.create(this);
        // requestReviewFlow runs asynchronously, so the review window can only launch once its
        // result has arrived.
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(request1 -> {
            if (request1.isSuccessful()) {
                reviewInfo = request1.getResult();
            } else {
                reviewInfo = null;
                Logger.error(TAG, "Failed to receive result from review flow");
            }

            if (reviewInfo != null) {
                // launchReviewFlow is called on the UI thread, with this activity as the host
                // window.
                runOnUiThread(() -> {
                    Task<Void> flow = manager.launchReviewFlow(BaseActivity.this, reviewInfo);
                    flow.addOnCompleteListener(task -> {
                                // When complete no matter the result
                                Logger.log(TAG, "result: " + task);
                            })
                        .addOnFailureListener(exception -> {
                            Logger.error(TAG, "result error: " + exception);
                        });
                });
            }
        });
    }

    protected void showAppReviewWindowOnStartIfNeeded(Intent intent) {
        if(intent != null && intent.getBooleanExtra(RESTART_INTENT_APPREVIEW_KEY, false)) {
            // Posts to a Handler on the calling thread's Looper with a 5000 ms delay, so the
            // review window appears about five seconds after this call.
            new Handler().postDelayed(() -> runOnUiThread(this::showAppReviewWindow), 5000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GaltaTraApplication.getInappHelper().onResume();
    }
}
