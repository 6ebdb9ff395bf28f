/*
 * Runs the landscape start screen: a horizontal carousel of game cards with snap-to-card
 * scrolling, a subscription button, a learning-language button and a settings button. Every
 * horizontal scroll adds its dx to allPixels, and when scrolling stops calculatePositionAndScroll
 * turns that offset into a card index and scrollListToPosition smooth-scrolls the difference so
 * that card is centered. A tap on a card is routed by its position: a try card, a dynamic
 * (third-party) card near the end, a regular game set, or the subscription dialog when the user
 * lacks the full version. Purchase results from the PurchaseCallback methods refresh the button
 * and the list, or restart the screen. allPixels is saved and restored with the instance state, so
 * the snap math keeps working after recreation.
 */
package com.galtatra;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.galtatra.inapp.PurchaseCallback;
import com.galtatra.model.DynamicCard;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.ThirdPartyGameActivity;
import com.galtatra.ui.cardlist.CardListAdapter;
import com.galtatra.ui.cardlist.CardType;
import com.galtatra.ui.cardlist.CenterZoomLayoutManager;
import com.galtatra.ui.cardlist.OnItemTouchListener;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.onboarding.StartDialogStep2;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.DynamicCardUtil;
import com.galtatra.utils.FileUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.NetworkUtil;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.PermissionManager;
import com.galtatra.utils.SettingsUtil;

import java.util.List;

public class GaltatraFrameActivity extends BaseActivity implements PurchaseCallback {
    private static final String TAG = "FrameActivity";
    /**
     * Bundle key under which onSaveInstanceState stores allPixels and onRestoreInstanceState reads
     * it back.
     */
    private static final String BUNDLE_LIST_PIXELS = "allPixels";
    public static final String GAME_ACTIVITY_ORIENTATION_KEY = "orientation";
    /**
     * Request code passed to startActivityForResult when a game set is opened.
     */
    public static final int GAME_ACTIVITY_RESULT = 3125;

    public static final String DIALOG_ASSET_TAG = "asset-languageChooserDialog";

    /**
     * Replaced in onCreate by the asset code of the menu language; "en-US" only holds until then.
     */
    private String languageCode = "en-US";

    /**
     * Set to the most recently created instance in onCreate and returned by getActivity; it stays
     * null until the first onCreate.
     */
    public static GaltatraFrameActivity activity;

    private RecyclerView tilesRecycleView;
    /**
     * When set, onActivityResult hands every result to this object instead of to the base class.
     */
    private StartDialogStep2 facebookCallback;

    /**
     * Width of one card in pixels, from R.dimen.item_width.
     */
    private float itemWidth;
    /**
     * Width of the leading padding item, from R.dimen.padding_item_width; card positions are
     * measured after it.
     */
    private float firstItemWidth;
    /**
     * Running sum of horizontal dx from onScrolled, i.e. the list's scroll offset as this class
     * tracks it; it starts at 0 and is restored from the saved state.
     */
    private float allPixels;
    /**
     * Horizontal inset that centers one card on screen.
     */
    private float padding;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        activity = this;
        setContentView(R.layout.activity_frame);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        final Language language = GaltaTraApplication.localeManager.getMenuLanguage();
        languageCode = language.getAssetCode();

        Button trialButton = findViewById(R.id.trial_button);
        String startFreeTrial = LocaleManager.getString(GaltatraFrameActivity.this, language, R.string.gamesetselector_startfreetrial);
        trialButton.setText(startFreeTrial);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        itemWidth = getResources().getDimension(R.dimen.item_width);
        // Half the space left beside one card, e.g. a 1920-pixel-wide screen and 300-pixel cards
        // give (1920 - 300) / 2 = 810.
        padding = (size.x - itemWidth ) / 2f;
        firstItemWidth = getResources().getDimension(R.dimen.padding_item_width);
        allPixels = 0;

        tilesRecycleView = findViewById(R.id.item_list);

        CenterZoomLayoutManager layoutManager = new CenterZoomLayoutManager(getApplicationContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        tilesRecycleView.setLayoutManager(layoutManager);
        tilesRecycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                synchronized (this) {
                    // Snapping only once the list is idle keeps it from fighting a fling that is
                    // still running.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        calculatePositionAndScroll(recyclerView);
                    }

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Accumulated here because the snap math needs the absolute offset, not the
                // per-event delta.
                allPixels += dx;
            }
        });

        final String learningLanguageAsset = GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode();
        // Only pt-BR at asset version 1 matches; its files are deleted and English becomes the
        // learning language before the cards are loaded.
        if(shouldShowDefaultLanguage(learningLanguageAsset)){
            FileUtil.deleteLanguage(this, learningLanguageAsset);
            GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_ENGLISH);
        }

        final List<DynamicCard> dynamicCardList = DynamicCardUtil.getDynamicCards(GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode());

        final CardListAdapter adapter = new CardListAdapter(this, dynamicCardList);

        tilesRecycleView.setAdapter(adapter);
        tilesRecycleView.addOnItemTouchListener(new OnItemTouchListener(GaltatraFrameActivity.this, new OnItemTouchListener.OnItemClickListenerAdapter() {
            @Override
            public void onItemClick(View v, int position) {
                super.onItemClick(v, position);
                boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();
                // Positions are counted back from itemCount - 2, so the try card sits just before
                // the dynamic cards; e.g. with 12 items and 2 dynamic cards it is position 8.
                // Tapping it switches to English and restarts the screen.
                if (CardType.hasTryCard(GaltaTraApplication.localeManager.getLearningLanguage()) && position == adapter.getItemCount() - 2 - dynamicCardList.size()) {
                    GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_ENGLISH);
                    restart(false);
                    return;
                } else if(!(dynamicCardList.isEmpty()) && adapter.getItemCount() - 2 - position < dynamicCardList.size()) {
                    int index = adapter.getItemCount() - 2 - position;
                    DynamicCard dynamicCard = dynamicCardList.get(index);
                    Log.e(TAG, "thirparty index: " + dynamicCard.getTitle());
                    // A free card always opens; a paid card opens only with the full version,
                    // otherwise the subscription dialog is shown.
                    if(dynamicCard.getCardFree() || !dynamicCard.getCardFree() && isFullVersion){
                        showThirdPartyGame(dynamicCard);
                    }else {
                        showSubscription(v.getContext(),null,true);
                    }
                    return;
                } else if (isFullVersion || position < adapter.getItemCount() / 2){
                    Language learningLanguage = GaltaTraApplication.localeManager.getLearningLanguage();
                    // The card type is read at position - 1, so position 1 maps to the adapter's
                    // first card type; the resulting set number becomes the "set" + n argument of
                    // the game activity.
                    int setToOpen = adapter.getCardType(position - 1).getSetToOpen(learningLanguage);
                    // Drops the landscape lock set in onCreate before the game activity is
                    // started.
                    GaltatraFrameActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    final Intent intent = GaltaTraActivity.showActivity(GaltatraFrameActivity.this, learningLanguage.getAssetCode(), "set" + setToOpen);
                    GaltatraFrameActivity.this.startActivityForResult(intent, GAME_ACTIVITY_RESULT);
                }
                // This check runs after the game-set branch as well, so a user without the full
                // version who taps a card in the second half gets the subscription dialog.
                if(!isFullVersion && position >= adapter.getItemCount() / 2){
                    showSubscription(v.getContext(),null,true);
                }
            }
        }));


        Button subscribeButton = findViewById(R.id.trial_button);
        setTrialButtonTitle(subscribeButton);
        subscribeButton.setOnClickListener(view -> showSubscription(view.getContext(),null,true));

        final boolean fullVersion = GaltaTraApplication.getInappHelper().isFullversion();
        showSubscriptionButton(!fullVersion);

        // Runs only on a fresh start; after recreation the restored allPixels already describes
        // the list position.
        if (savedInstanceState == null) {

            final Handler handler = new Handler();
            handler.postDelayed(() -> runOnUiThread(() -> {
                // Scrolls so the card at position 1, the first card after the padding item, is
                // centered. At most one onboarding flow is chosen, in the order shown.
                scrollListToPosition(tilesRecycleView, 1);
                if (OnboardingUtil.shouldShowLegacy(GaltatraFrameActivity.this)) {
                    OnboardingUtil.showLegacyOnboarding(GaltatraFrameActivity.this);
                } else if (OnboardingUtil.shouldShowSubscriptionOnboarding(GaltatraFrameActivity.this)) {
                    showOnboarding(GaltatraFrameActivity.this);
                } else if (LSUserHandlerUtil.isFirstStart()) {
                    LSUserHandlerUtil.setFirstStartFalse();
                }
            }), 500);
        }

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // On failure the token is only logged, and no device token is stored.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        // Log and store
                        Logger.log("Firebase", "FCM registration token: " + token);
                        LSUserHandlerUtil.setDeviceToken(token);
                    }
                });
        String registerStudentUrl = getIntent().getStringExtra("registerStudentUrlKey");

        // An intent carrying this extra opens the subscription dialog at once, with the extra
        // passed as its second argument.
        if (registerStudentUrl != null) {
            showSubscription(this, registerStudentUrl, true);
        }

        Button languageButton = findViewById(R.id.learning_language_chooser_button);
        Drawable languageFlag = GaltaTraApplication.localeManager.getLearningLanguage().getFlagDrawable(this);
        languageButton.setBackground(languageFlag);
        languageButton.setOnClickListener(l -> {
            // Below Android R, a missing storage permission triggers the permission request, and
            // the language chooser is not opened on that tap.
            if(!PermissionManager.checktExternalStoragePermission(GaltatraFrameActivity.this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                PermissionManager.requestExternalStoragePermission(GaltatraFrameActivity.this);
            } else{
                showLanguageChooserDialog(true);
            }
        });

        Button settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(l -> {
           showSettings();
        });
        showAppReviewWindowOnStartIfNeeded(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Purchases load asynchronously; the callback goes back to the UI thread before touching
        // views.
        GaltaTraApplication.getInappHelper().loadPurchasedItems(() -> runOnUiThread(() -> {
            showSubscriptionButton(!GaltaTraApplication.getInappHelper().isFullversion());

            final RecyclerView recyclerView = findViewById(R.id.item_list);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // Wait until layout before snapping to the nearest card
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first makes the snap run once for each load, not on
                    // every later layout pass.
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    calculatePositionAndScroll(recyclerView);
                    findViewById(android.R.id.content).invalidate();
                }
            });
        }));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the tracked offset so the next snap computes from the list's restored scroll
        // position.
        allPixels = savedInstanceState.getFloat(BUNDLE_LIST_PIXELS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(BUNDLE_LIST_PIXELS, allPixels);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // While a facebookCallback is registered, results such as GAME_ACTIVITY_RESULT do not
        // reach the base class.
        if(facebookCallback != null) {
            facebookCallback.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void calculatePositionAndScroll(RecyclerView recyclerView) {
        // Inverts scrollListToPosition: e.g. with allPixels 850, padding 810, firstItemWidth 200
        // and itemWidth 300, (850 + 810 - 200) / 300 = 4.87 rounds to 5.
        int expectedPosition = Math.round((allPixels + padding - firstItemWidth) / itemWidth);
        // Negative offsets clamp to 0. A position at or past itemCount - 2 is moved back by one.
        if(expectedPosition < 0){
            expectedPosition = 0;
        } else if(expectedPosition >= recyclerView.getAdapter().getItemCount() - 2){
            expectedPosition--;
        }

        scrollListToPosition(recyclerView, expectedPosition);
    }

    private void scrollListToPosition(RecyclerView recyclerView, int pos) {
        // Offset at which card pos is centered; with the numbers above, pos 5 gives 200 + 1500 -
        // 810 = 890, so 890 - 850 = 40 pixels are scrolled.
        float expectedTotalPixels = firstItemWidth + itemWidth * pos - padding;
        float scrollPosition = expectedTotalPixels - allPixels;
        // A zero delta means the card is already centered, so no scroll is started.
        if (scrollPosition != 0f) {
            recyclerView.smoothScrollBy((int) scrollPosition, 0);
        }
    }

    private void showSubscriptionButton(boolean show) {
        findViewById(R.id.trial_button).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses the inherited subscriptionDialog field so onPurchased can dismiss the same dialog
     * later.
     */
    public void showOnboarding(Context context) {
        final String urlToShow = OnboardingUtil.urlToShow();

        if (OnboardingUtil.isFullScreen()) {
            subscriptionDialog = new SubscriptionDialog(context, this, urlToShow, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        } else {
            subscriptionDialog = new SubscriptionDialog(context, this, urlToShow);
        }
        subscriptionDialog.setCloseButtonVisible(OnboardingUtil.showCloseButton());
        subscriptionDialog.show();
        // The layout is set after show() so the dialog window fills the screen in both theme
        // cases.
        subscriptionDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Showing onboarding also counts as the first start being over.
        LSUserHandlerUtil.setFirstStartFalse();
    }

    @Override
    public void onPurchased(String skuId) {
        // The dialog may be closed already or never have been created, hence both checks.
        if(subscriptionDialog != null && subscriptionDialog.isShowing()) {
            subscriptionDialog.dismiss();
        }
        showSubscriptionButton(!GaltaTraApplication.getInappHelper().isFullversion());
        final boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();
        // With the full version the whole screen restarts. Otherwise only the card list is rebuilt
        // from a fresh adapter, nudged by one pixel and redrawn.
        if(isFullVersion) {
            restart(true);
        } else{
            final List<DynamicCard> dynamicCardList = DynamicCardUtil.getDynamicCards(GaltaTraApplication.localeManager.getLearningLanguage().getAssetCode());
            final CardListAdapter adapter = new CardListAdapter(this, dynamicCardList);
            tilesRecycleView.setAdapter(adapter);
            tilesRecycleView.scrollBy(1,0);
            findViewById(R.id.contentRelativeLayout).invalidate();
            this.getWindow().getDecorView().findViewById(android.R.id.content).invalidate();
        }

    }

    @Override
    public void onFail(String reason) {
        // A null reason fails silently, with no alert.
        if(reason != null){
            AlertUtil.showError(getString(R.string.error), reason, this);
        }
    }

    public void setFacebookCallback(StartDialogStep2 facebookCallback) {
        this.facebookCallback = facebookCallback;
    }

    public static GaltatraFrameActivity getActivity() {
        return activity;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped with the chosen locale before it is attached, so this
        // activity's resources resolve in that language.
        final Context context = GaltaTraApplication.localeManager.setLocale(newBase);
        super.attachBaseContext(context);
        Logger.log(TAG, "attachBaseContext");
    }

    public void showThirdPartyGame(DynamicCard dynamicCard) {
        // Without a network only an error titled with nointernet_title and an empty message
        // appears, and the game is not started.
        if(NetworkUtil.isNetworkAvailable(GaltatraFrameActivity.this)) {
            startActivity(ThirdPartyGameActivity.showActivity(GaltatraFrameActivity.this, dynamicCard.getLink(), dynamicCard.getCloseVisible()));
        }else {
            AlertUtil.showError(getString(R.string.nointernet_title),"", GaltatraFrameActivity.this);
        }
    }

    @Override
    public boolean isInGame() {
        return false;
    }

    private boolean shouldShowDefaultLanguage(String learningLanguageAsset) {
        return learningLanguageAsset.equals("pt-BR") && SettingsUtil.getAssetVersion(learningLanguageAsset) == 1;
    }
}
