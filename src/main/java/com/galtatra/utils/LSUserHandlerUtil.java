/*
 * Reads and writes a few user values in the app-wide private "preferences" file, reached through
 * the application context: a saved email, a first-start flag, a device token and an optional
 * in-app state flag, plus a standalone email format check. Each setter opens an editor and calls
 * apply, so the getters see the new value at once while the disk write happens in the background.
 * Getters fall back to a default when a key was never written.
 */
package com.galtatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.galtatra.GaltaTraApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LSUserHandlerUtil {

    private static final String USER_EMAIL_KEY = "userEmailKey";
    private static final String USER_FIRST_START_KEY = "userFirstStartKey";
    private static final String USER_DEVICE_TOKEN_KEY = "deviceTokenKey";
    private static final String USER_DEBUG_PARAMS = "userDebugParams";

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    public static boolean validate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(emailStr);
        return matcher.find();
    }

    public static String getSavedUserEmail() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return sharedPref.getString(USER_EMAIL_KEY, "");
    }

    public static void saveUserEmail(String email) {
        SharedPreferences.Editor sharedPrefEditor = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit();
        sharedPrefEditor.putString(USER_EMAIL_KEY, email);
        sharedPrefEditor.apply();
    }

    public static boolean isFirstStart() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install reports a first start until setFirstStartFalse has
        // been called once.
        return sharedPref.getBoolean(USER_FIRST_START_KEY, true);
    }

    public static void setFirstStartFalse() {
        SharedPreferences.Editor sharedPrefEditor = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit();
        sharedPrefEditor.putBoolean(USER_FIRST_START_KEY, false);
        sharedPrefEditor.apply();
    }

    public static void setDeviceToken(String deviceToken) {
        SharedPreferences.Editor sharedPrefEditor = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit();
        sharedPrefEditor.putString(USER_DEVICE_TOKEN_KEY, deviceToken);
        sharedPrefEditor.apply();
    }

    public static String getDeviceToken() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no token has been stored.
        return sharedPref.getString(USER_DEVICE_TOKEN_KEY, "");
    }

    public static void saveCurrentInappState(boolean shouldEnable) {

        SharedPreferences.Editor sharedPrefEditor = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit();
        sharedPrefEditor.putBoolean(USER_DEBUG_PARAMS, shouldEnable);
        sharedPrefEditor.apply();
    }

    @Nullable
    public static Boolean getSavedInappState() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // The contains check separates "never saved" (null) from a saved false, because getBoolean
        // alone returns the default in both cases.
        if (sharedPref.contains(USER_DEBUG_PARAMS)) {
            return sharedPref.getBoolean(USER_DEBUG_PARAMS, false);
        }

        return null;
    }

}
