/*
 * Hosts the full-screen GL view, feeds it settings from the launch intent and the app singletons,
 * and keeps an overlay purchase button turned toward the user as the device rotates. onCreate
 * records itself in two static slots, picks the start orientation and language, unpacks assets
 * into a per-language directory and hands paths, density, full-version flag, set and user name to
 * the view; the view later reveals itself through glViewInitialized. An OrientationEventListener
 * snaps sensor angles by device kind and pushes them to the view and to the button. Purchase
 * results, back presses and user, font and reset requests are forwarded to the view, and each
 * forward is skipped when the view was never found.
 */
package com.galtatra;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.galtatra.inapp.PurchaseCallback;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.AlertUtil;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.DeviceUtil;
import com.galtatra.utils.Logger;
import com.galtatra.utils.OrientationHelper;
import com.galtatra.utils.SettingsUtil;

import java.io.File;

public class GaltaTraActivity extends BaseActivity implements PurchaseCallback {

    public static final String TAG = "LSActivity";
    /**
     * Extra keys written by showActivity and read back in onCreate.
     */
    public static final String STARTING_SET_KEY = "startingSet";
    public static final String STARTING_LANGUAGE_KEY = "startingLanguage";
    public static final String STARTING_ORIENTATION_KEY = "isPortraitKey";
    private GaltaTraGLSurfaceView mGLView;
    private OrientationEventListener mOrientationListener;
    private String mAssetPath;
    private String mPrefsPath;

    /**
     * Angles in degrees that setPurchaseButtonOrientation recognises; only these four exact values
     * move the button.
     */
    enum OrientationEnum {
        PORTRAIT(0), REVERSE_PORTRAIT(180),
        LANDSCAPE(90), REVERSE_LANDSCAPE(270);
        OrientationEnum(int degree){
            this.degree = degree;
        }
        private int degree;
    }

    /**
     * Last snapped angle from a tablet branch, reused when the sensor reports an unknown angle
     * (-1, e.g. while the device lies flat).
     */
    private int lastOrientationInt = 0;
    private Display mDisplay;
    /**
     * Last angle handed to the GL view by the orientation listener and also used to place the
     * purchase button; 0 until the first sensor event.
     */
    public static int orientationForResult;
    /**
     * Kept only when the intent carries no orientation and the device is not a desktop.
     */
    private int startOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SensorEventListener mSensorListener;
    @Nullable
    private static String languagePrefix;
    /**
     * Set by the instance that passed the duplicate-launch check in onCreate and cleared in
     * onDestroy by that same instance.
     */
    private static GaltaTraActivity activity;

    public static GaltaTraActivity getActivity(){
        return activity;
    }

    /**
     * Builds the launch intent. The caller's current screen orientation is stored under
     * STARTING_ORIENTATION_KEY and becomes startOrientation here.
     */
    public static Intent showActivity(Activity ctx, String language, String languageSet) {
        final Intent result = new Intent(ctx, GaltaTraActivity.class);
        result.putExtra(STARTING_SET_KEY, languageSet);
        result.putExtra(STARTING_LANGUAGE_KEY, language);
        result.putExtra(STARTING_ORIENTATION_KEY, OrientationHelper.getScreenOrientation(ctx));
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launcher tap that lands on a task which already has activities below this one finishes
        // the new copy at once, before any static reference or view is set up.
        if(!isTaskRoot()){
            Intent intent = getIntent();
            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intent.getAction())){
                finish();
                return;
            }
        }

        GaltaTraNativeInterface.setActivity(this);
        activity = this;

        // requestWindowFeature must come before setContentView or the platform throws; the flags
        // hide the status bar and keep the display awake while this window is shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(DeviceUtil.isDesktopDevice(this)){
            setContentView(R.layout.activity_galtatra_chromebook);
        } else {
            setContentView(R.layout.activity_galtatra);
        }

        // Priority: the caller's orientation from the intent, else portrait on desktops, else the
        // field's reverse-landscape default.
        if (getIntent().hasExtra(STARTING_ORIENTATION_KEY)){
            startOrientation = getIntent().getIntExtra(STARTING_ORIENTATION_KEY, 0);
        }else if ( DeviceUtil.isDesktopDevice(this)){
            startOrientation  = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // The prefix chooses the asset and prefs directories below and is also read statically
        // through getLanguagePrefix.
        if(getIntent().hasExtra(STARTING_LANGUAGE_KEY)) {
            languagePrefix = getIntent().getStringExtra(STARTING_LANGUAGE_KEY);
        } else {
            languagePrefix = "en-US";
        }

        // Registered before mGLView is assigned, which is why the listener callback checks it for
        // null.
        setupOrientationListener();
        mAssetPath = AssetUnpacker.getAssetPath(this, getLanguagePrefix());
        mPrefsPath = AssetUnpacker.getPrefsPath(this, getLanguagePrefix());
        // Any failure here is only logged; if it happens before findViewById, mGLView stays null
        // and the null checks elsewhere turn later calls into no-ops.
        try {
            AssetUnpacker.unpackAssets(getAssets(), new File(mAssetPath));
            final File prefsDir = new File(mPrefsPath);
            // Creates missing parent directories as well; an existing directory leaves this a
            // no-op.
            prefsDir.mkdirs();

            float density = getResources().getDisplayMetrics().density;
            boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();
            // The set name falls back to "set1" when the caller supplied none.
            final String languageSetData = getIntent().hasExtra(STARTING_SET_KEY) ? getIntent().getStringExtra(STARTING_SET_KEY) : "set1";

            final Language languageItem = GaltaTraApplication.localeManager.getLearningLanguage();

            mGLView = findViewById(R.id.glSurfaceView);
            // The user name is "user" followed by the selected number, e.g. "user2".
            mGLView.setParams(this,mAssetPath, mPrefsPath, density, isFullVersion,
                    startOrientation, languageSetData , getLanguagePrefix(),
                    languageItem.getNumberOfSets(), "user" + SettingsUtil.getSelectedUserNumber(languageItem));
            // The button angle is the opposite of the orientation's name: a landscape start uses
            // 270 and a reverse-landscape start uses 90, the angles the listener reports in those
            // postures; a portrait start keeps the layout from XML.
            if(startOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setPurchaseButtonOrientation(OrientationEnum.REVERSE_LANDSCAPE.degree);
            } else if(startOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                setPurchaseButtonOrientation(OrientationEnum.LANDSCAPE.degree);
            }
        } catch (Exception e) {
            Logger.error("GaltaTraActivity", "Can't unpack assets from APK", e);
        }

        final Button trialButton = findViewById(R.id.trial_button);
        setTrialButtonTitle(trialButton);
        trialButton.setOnClickListener(v -> showSubscription(this, null, true));
        showAppReviewWindowOnStartIfNeeded(getIntent());

        // Runs last so it overrides any orientation requested earlier; onPurchased also skips its
        // portrait request on Windows.
        if(DeviceUtil.isWindows()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    /**
     * Posts its work to the UI thread, so the view may call it from another thread; the purchase
     * button appears only when not full version, and desktops get an initial angle 0 because the
     * listener never updates the view there.
     */
    public void glViewInitialized() {
        runOnUiThread(() -> {
            if (!GaltaTraApplication.getInappHelper().isFullversion()){
                findViewById(R.id.rotate).setVisibility(View.VISIBLE);
            }
            mGLView.setVisibility(View.VISIBLE);
            if(DeviceUtil.isDesktopDevice(GaltaTraActivity.this)){
                mGLView.onOrientationChanged(0);
            }
            findViewById(R.id.loading_progress).setVisibility(View.GONE);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Guarded because the view is null when asset setup failed before it was found.
        if (mGLView != null) {
            mGLView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGLView != null) {
            mGLView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears both static references so that neither this class nor native code keeps a
        // destroyed activity alive; a duplicate closed in onCreate never set them.
        if (activity == this) {
            activity = null;
            //to remove reference to this activation available from native
            GaltaTraNativeInterface.setActivity(null);
        }
        // Releasing the listeners stops sensor events reaching a destroyed activity.
        if (mGLView != null) {
            mGLView.onDestroy();
        }
        if (mOrientationListener != null){
            mOrientationListener.disable();
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale of the application's LocaleManager so this
        // activity's resources use that language; the application's attachBaseContext has created
        // the manager before any activity attaches.
        newBase = GaltaTraApplication.localeManager.setLocale(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onPurchased(@NonNull String inappID) {
        // Closes an open subscription dialog and then requests portrait, except on Windows where
        // landscape is kept.
        if (subscriptionDialog != null) {
            if (subscriptionDialog.isShowing()) {
                subscriptionDialog.dismiss();
                if(!DeviceUtil.isWindows()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        }
        // Without a view, the button and view updates below are skipped entirely.
        if (mGLView == null){
            return;
        }
        if (GaltaTraApplication.getInappHelper().isFullversion()){
            findViewById(R.id.rotate).setVisibility(View.GONE);
            mGLView.setmIsFullVersion(true);
            // The review window appears 10000 ms after a full-version result; runOnUiThread keeps
            // the dialog on the UI thread whichever thread runs the delayed task.
            new Handler().postDelayed(() -> runOnUiThread(() -> {
                showAppReviewWindow();
            }), 10000);
        } else {
            findViewById(R.id.rotate).setVisibility(View.VISIBLE);
            mGLView.setmIsFullVersion(false);
        }
        mGLView.onPurchased();
        showTrialButton(!GaltaTraApplication.getInappHelper().isFullversion());
    }

    @Override
    public void onFail(@Nullable String reason) {
        // A null reason shows nothing; only a given reason becomes an error alert.
        if(reason != null) {
            AlertUtil.showError(getString(R.string.error), reason, GaltaTraActivity.this);
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so back never closes the activity here; the view handles it, and
        // presses are dropped while touch is disabled or the view is missing.
        if (mGLView == null || !mGLView.isTouchEnabled()){
            return;
        }
        mGLView.onBackPressed();
    }

    /**
     * Angles reach the view by device class: desktops never update it from here, portrait-default
     * tablets snap to quarter turns, landscape-default tablets shift and round to tens, and other
     * devices pass the raw angle.
     */
    private void setupOrientationListener() {
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (mGLView != null) {
                    if (!DeviceUtil.isDesktopDevice(GaltaTraActivity.this)) {
                        if ((DeviceUtil.isTabletDevice(GaltaTraActivity.this) &&
                                DeviceUtil.getDeviceDefaultOrientation(GaltaTraActivity.this) == Configuration.ORIENTATION_PORTRAIT)) {
                            // Unknown (-1) reuses the last snapped value; otherwise 30 → 0, 50 →
                            // 90, 200 → 180, 300 → 270, and 0 itself matches no branch and stays
                            // 0.
                            if (orientation < 0) {
                                orientation = lastOrientationInt;
                            } else if ((orientation > 0 && orientation < 45) || orientation >= 315) {
                                orientation = 0;
                            } else if (orientation >= 45 && orientation <= 135) {
                                orientation = 90;
                            } else if (orientation > 135 && orientation <= 225) {
                                orientation = 180;
                            } else if (orientation > 225 && orientation < 315) {
                                orientation = 270;
                            }
                            lastOrientationInt = orientation;
                            GaltaTraActivity.orientationForResult = orientation;
                            mGLView.onOrientationChanged(orientation);
                        } else if ((DeviceUtil.isTabletDevice(GaltaTraActivity.this) &&
                                DeviceUtil.getDeviceDefaultOrientation(GaltaTraActivity.this) == Configuration.ORIENTATION_LANDSCAPE)) {
                            // A negative angle keeps the previous quarter: last in (250, 340)
                            // gives 270, in (160, 250) gives 180, above 340 gives 360; readings
                            // 0–39 also become 360, and anything else passes through unchanged.
                            if (orientation < 0 && lastOrientationInt > 250 && lastOrientationInt < 340) {
                                orientation = 270;
                            } else if (orientation < 0 && lastOrientationInt < 250 && lastOrientationInt > 160) {
                                orientation = 180;
                            } else if ((orientation >= 0 && orientation < 40) || (orientation < 0 && lastOrientationInt > 340)) {
                                orientation = 360;
                            }
                            lastOrientationInt = orientation;
                            // Shifted back by 90, rounded to tens and clamped to 0..360: 360 →
                            // 270, 270 → 180, 180 → 90, a raw 137 → 50, an unresolved -1 → -90 →
                            // 0.
                            GaltaTraActivity.orientationForResult = Math.max(0, Math.min(360, Math.round((orientation - 90) / 10f) * 10));
                            mGLView.onOrientationChanged(GaltaTraActivity.orientationForResult);
                        } else {
                            GaltaTraActivity.orientationForResult = orientation;
                            mGLView.onOrientationChanged(orientation);
                        }
                    }
                }
                // Runs even with a null view or on desktops; the method itself returns on desktops
                // and ignores angles other than the four exact quarters.
                setPurchaseButtonOrientation(GaltaTraActivity.orientationForResult);
            }
        };
        // On desktops an accelerometer listener is also registered at game rate; onDestroy
        // unregisters it.
        if(DeviceUtil.isDesktopDevice(this)) {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(final SensorEvent event) {

                    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            mSensorManager.registerListener(mSensorListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        // Enabled only when the device can report orientation; otherwise no angles arrive and the
        // button keeps its start placement.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * Each call builds fresh params so rules from the previous orientation do not carry over: 90
     * pins the button to the right edge, 0 to the bottom, 180 to the top, 270 to the left, each
     * with a 20-pixel margin, and RotateLayout turns its content by the same angle.
     */
    private void setPurchaseButtonOrientation(int orientation){
        //do not need this for desktops
        if(DeviceUtil.isDesktopDevice(GaltaTraActivity.this)){
            return;
        }
        final RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final RotateLayout rotateButton = findViewById(R.id.rotate);
        if(orientation == OrientationEnum.LANDSCAPE.degree){
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            relativeParams.setMargins(0, 0, 20, 0);
        }else if(orientation == OrientationEnum.PORTRAIT.degree){
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            relativeParams.setMargins(0, 0, 0, 20);
        }else if(orientation == OrientationEnum.REVERSE_PORTRAIT.degree){
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            relativeParams.setMargins(0, 20, 0, 0);
        }
        else if(orientation == OrientationEnum.REVERSE_LANDSCAPE.degree){
            relativeParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            relativeParams.setMargins(20, 0, 0, 0);
        }
        else {
            // Any other angle leaves the button's layout and rotation unchanged.
            return;
        }

        rotateButton.setLayoutParams(relativeParams);
        rotateButton.setAngle(orientation);
    }

    public void openSite(final String url){
        // Does nothing once the activity is finishing; when no app handles the VIEW intent a short
        // toast replaces the crash from the exception.
        if (isFinishing()){
            return;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "There are no browser applications installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public void showTrialButton(boolean isShow){
        // Works on the static activity, not this instance, and skips when none is alive or it is
        // finishing.
        runOnUiThread(() -> {
            if (activity == null || activity.isFinishing()) return;
            activity.findViewById(R.id.rotate).setVisibility(isShow ? View.VISIBLE : View.GONE);
                }
        );
    }

    /**
     * Null until the first onCreate runs; onDestroy does not clear it, so the last value remains
     * afterwards.
     */
    @Nullable
    public static String getLanguagePrefix() {
        return languagePrefix;
    }

    @Override
    public boolean isInGame() {
        return true;
    }

    /**
     * Ignored when asset setup failed before the view was found.
     */
    public void userSelected(String userName){
        if (mGLView != null){
            mGLView.userSelected(userName);
        }
    }

    public void fontSelected(String fontName){
        if (mGLView != null){
            mGLView.fontSelected(fontName);
        }
    }

    public void resetGame() {
        if (mGLView != null){
            mGLView.resetGame();
        }
    }
}
