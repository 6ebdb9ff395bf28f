/*
 * Holds process-wide singletons. attachBaseContext runs first and creates the LocaleManager that
 * wraps the base context; onCreate then initializes Firebase, stores the application context,
 * builds the credential store and in-app helper, starts a background check when online, sets up
 * analytics and copies the remote "app" parameters into settings. The static getters return null
 * until onCreate has run.
 */
package com.galtatra;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.galtatra.analytics.AnalyticsManager;
import com.galtatra.inapp.InappHelper;
import com.galtatra.inapp.InappManager;
import com.galtatra.ui.subscription.CredentialStore;
import com.galtatra.ui.subscription.TeacherManager;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.NetworkUtil;
import com.galtatra.utils.SettingsUtil;
import com.welvelin.android.configuration.appconfig.AppConfig;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GaltaTraApplication extends MultiDexApplication {

    @SuppressWarnings("hiding")
    private static final String TAG = "LSApplication";

    /**
     * Assigned once in onCreate and shared through the static getters below.
     */
    private static InappManager IAB_HELPER;
    private static Context context;
    private static CredentialStore credentialStore;

    public static LocaleManager localeManager;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);

        setContext(getApplicationContext());
        credentialStore = new CredentialStore(this);
        IAB_HELPER = new InappHelper();
        // The check runs only if a network is available at startup; nothing here repeats it when
        // the network comes up later.
        boolean isNetworkConnected = NetworkUtil.isNetworkAvailable(this);
        if(isNetworkConnected) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(() -> TeacherManager.checkOnStart());
            // The submitted check still runs; the worker thread ends after it.
            executor.shutdown();
        }
        AnalyticsManager.getInstance().initializeTracker(this);
        // The "app" parameters become config strings, e.g. "trialButtonTitle-<asset code>".
        AppConfig.getInstance().check(this, BuildConfig.APPLICATION_ID, BuildConfig.BUILD_TYPE, result -> {
            // A result without an "app" group saves nothing; each value is stored as its
            // String.valueOf text, so a null value is saved as "null".
            Map<String, Object> app = result.getParameters().get("app");
            if (app != null) {
                for (Map.Entry<String, Object> parameter : app.entrySet()) {
                    SettingsUtil.saveConfigString(parameter.getKey(), String.valueOf(parameter.getValue()));
                }
            }
        });
    }

    public static void setContext(Context context){
        // Stores the application context, which lives as long as the process.
        GaltaTraApplication.context = context;
    }

    public static Context getContext(){
        return context;
    }

    public static InappManager getInappHelper() {
        return IAB_HELPER;
    }

    public static CredentialStore getCredentialStore() {
        return credentialStore;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The manager is assigned before super.attachBaseContext, so it exists before onCreate and
        // before any activity attaches; the base context is replaced by one carrying the manager's
        // locale.
        super.attachBaseContext((GaltaTraApplication.localeManager = new LocaleManager(base)).setLocale(base));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the manager's locale to the application after every configuration change.
        GaltaTraApplication.localeManager.setLocale(this);
        Logger.log(TAG, "onConfigurationChanged: " + newConfig.locale.getLanguage());
    }
}
