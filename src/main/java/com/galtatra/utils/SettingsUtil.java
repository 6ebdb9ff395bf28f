/*
 * Stores per-language settings and config strings in the app-wide private "preferences" file,
 * reached through the application context. Per-language keys are a base name, a dash and the
 * language's asset code, so each language keeps its own value. All asset versions live together as
 * one JSON object under a single key, which is read and rewritten whole on every update. Font
 * choices are passed to LSFontUtil, keyed by asset code and user.
 */
package com.galtatra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galtatra.GaltaTraApplication;
import com.galtatra.ui.languagechooser.Language;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SettingsUtil {

    private static final String SELECTED_USER_NUMBER = "selectedUserNumber";
    private static final String ASSET_VERSIONS_KEY = "assetVersions";

    public static void setSelectedUserNumber(Language language, int selectedUserNumber) {
        SharedPreferences.Editor sharedPrefEditor = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        sharedPrefEditor.putInt(SELECTED_USER_NUMBER + "-" + language.getAssetCode(), selectedUserNumber);
        sharedPrefEditor.apply();
    }

    public static int getSelectedUserNumber(Language language) {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Returns 1 when nothing has been saved for this language's asset code.
        return sharedPref.getInt(SELECTED_USER_NUMBER + "-" + language.getAssetCode(), 1);
    }

    public static String getTrialButtonTitle(Language language) {
        // Reads the key "trialButtonTitle-<assetCode>", which is null unless saveConfigString
        // stored it.
        return getSavedConfig("trialButtonTitle" +  "-" + language.getAssetCode());
    }

    public static void saveConfigString(String key, String value) {
        // Null values are ignored, so an earlier saved value stays in place.
        if (value == null) return;
        SharedPreferences.Editor sharedEditor = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
        sharedEditor.putString(key, value);
        // commit writes synchronously, unlike the apply used by the other setters here.
        sharedEditor.commit();
    }

    public static String getSavedConfig(String key) {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return sharedPref.getString(key, null);
    }

    public static void setSelectedFont(Language language, String fontName, String user ) {
        LSFontUtil.saveFontName(fontName, language.getAssetCode(), user);
    }

    public static String getSelectedFont(Language language, String user) {
        return LSFontUtil.loadFontName(language.getAssetCode(), user);
    }

    private static Map<String, Integer> getAssetVersions() {
        SharedPreferences sharedPref = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The TypeToken makes Gson produce Integer values instead of the Double it uses for
        // untyped numbers. With nothing saved, the "{}" default yields an empty map.
        return new Gson().fromJson(sharedPref.getString(ASSET_VERSIONS_KEY, "{}"),
                new TypeToken<HashMap<String, Integer>>() {
                }.getType());
    }

    public static void setAssetVersion(String assetName, Integer assetVersion) {
        // Read-modify-write: with {"fonts":3} stored, setAssetVersion("audio", 2) writes back
        // {"fonts":3,"audio":2}.
        Map<String, Integer> assetVersions = getAssetVersions();
        assetVersions.put(assetName, assetVersion);
        GaltaTraApplication.getContext()
                .getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .edit()
                .putString(ASSET_VERSIONS_KEY, new Gson().toJson(assetVersions))
                .apply();
    }

    public static int getAssetVersion(String assetName) {
        // Assets that were never recorded report version 1.
        return Objects.requireNonNullElse(getAssetVersions().get(assetName), 1);
    }
}
