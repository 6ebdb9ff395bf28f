/*
 * Holds onboarding settings in static fields for the life of the process and decides which
 * onboarding to show. saveOnboardingData turns string flags into booleans, the query methods read
 * them back, and the decisions combine them with the stored first-start flag and network
 * availability. showLegacyOnboarding clears the first-start flag after showing the dialog, so
 * shouldShowLegacy returns false from then on.
 */
package com.galtatra.utils;

import android.content.Context;

import com.galtatra.R;
import com.galtatra.ui.onboarding.StartDialog;

public class OnboardingUtil {

    private static boolean showScreen;
    /**
     * Starts true, unlike the other flags, so the close button is reported until
     * saveOnboardingData is called.
     */
    private static boolean showCloseButton = true;
    private static String urlToShow;
    private static boolean isFullScreen;
    private static boolean isPortrait;

    private OnboardingUtil(){}

    public static void saveOnboardingData(String showScreen, String showCloseButton, String urlToShow, String isFullScreen, String isPortrait) {

        // Only the exact, case-sensitive string "true" gives true, while null, "TRUE" or "1" give
        // false.
        OnboardingUtil.showScreen = "true".equals(showScreen);
        OnboardingUtil.showCloseButton = "true".equals(showCloseButton);
        OnboardingUtil.urlToShow = urlToShow;
        OnboardingUtil.isFullScreen = "true".equals(isFullScreen);
        OnboardingUtil.isPortrait= "true".equals(isPortrait);
    }

    public static boolean showScreen() {
        return showScreen;
    }

    public static boolean showCloseButton() {
        return showCloseButton;
    }

    public static String urlToShow() {
        return urlToShow;
    }

    public static boolean isFullScreen() {
        return isFullScreen;
    }

    public static boolean isPortrait() {
        return isPortrait;
    }

    public static boolean shouldShowLegacy(Context context) {
        return LSUserHandlerUtil.isFirstStart() && !NetworkUtil.isNetworkAvailable(context);
    }

    public static boolean shouldShowSubscriptionOnboarding(Context context) {
        return LSUserHandlerUtil.isFirstStart() && NetworkUtil.isNetworkAvailable(context) && OnboardingUtil.showScreen() || OnboardingUtil.showScreen();
    }

    public static void showLegacyOnboarding(Context context) {
        StartDialog startDialog = new StartDialog(context, R.style.NoActionbarDialog);
        startDialog.show();
        LSUserHandlerUtil.setFirstStartFalse();
    }

}
