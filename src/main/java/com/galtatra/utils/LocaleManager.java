/*
 * Keeps two language choices in the default shared preferences, a menu language and a learning
 * language, and applies the menu language to Android contexts. On construction, if no menu
 * language is stored, the system locale's language is mapped to a supported Language and
 * persisted. Callers wrap a context with setLocale or setNewMenuLocale and then use the returned
 * context, which carries a copied configuration with the chosen locale. As a side effect the
 * process-wide default Locale also changes. Static helpers resolve a single string or dimension in
 * another language without touching the activity's own configuration.
 */
package com.galtatra.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.DimenRes;
import androidx.annotation.StringRes;
import androidx.preference.PreferenceManager;

import com.galtatra.ui.languagechooser.Language;

import java.util.List;
import java.util.Locale;

public class LocaleManager {

    private static final String LANGUAGE_KEY = "language_key";
    private static final String LEARNING_LANGUAGE_KEY = "menu_language_key";
    private static final String TAG = "LocaleManager";

    private final SharedPreferences prefs;

    public LocaleManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Only the first construction on a device stores a value, and the saved choice is left
        // alone afterwards.
        if(prefs.getString(LANGUAGE_KEY, null) == null) {
            setDefaultLanguage(context);
        }
    }

    public Context setLocale(Context c) {
        return updateResources(c, getMenuLanguage().getLangCode());
    }

    public Context setNewMenuLocale(Context c, Language language) {
        // Persisted before the resources are updated, so later setLocale calls reuse this choice.
        persistLanguage(language.getLangCode());
        return updateResources(c, language.getLangCode());
    }

    public Language getMenuLanguage() {
        return Language.getLangugeForLangCode(prefs.getString(LANGUAGE_KEY, Language.LANGUAGE_ENGLISH.getLangCode()));
    }

    public synchronized Language getLearningLanguage() {
        return Language.getLangugeForLangCode(prefs.getString(LEARNING_LANGUAGE_KEY, Language.LANGUAGE_ENGLISH.getLangCode()));
    }

    public synchronized void setLearningLanguage(Language language) {
        SharedPreferences.Editor  editor = prefs.edit();
        editor.putString(LEARNING_LANGUAGE_KEY, language.getLangCode());
        // commit writes synchronously, so the new learning language is on disk before the method
        // returns.
        editor.commit();
    }

    @SuppressLint("ApplySharedPref")
    private void persistLanguage(String language) {
        prefs.edit().putString(LANGUAGE_KEY, language).commit();
    }

    private Context updateResources(Context context, String language) {
        // Locale.setDefault changes the default for the whole process, not just the returned
        // context. The configuration is copied, so the passed context's own resources stay
        // unchanged.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static Locale getMenuLocale(Resources res) {
        Configuration config = res.getConfiguration();
        // API 24 and later expose a locale list, and the first entry is taken. Older versions only
        // have the single config.locale field.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? config.getLocales().get(0) : config.locale;
    }

    private void setDefaultLanguage(Context context) {
        // Only the bare language code is compared, so "de-AT" and "de-DE" both select German, "nb"
        // and "no" both map to Norwegian, and any unlisted code falls back to English. The Context
        // returned by setNewMenuLocale is dropped here, so only the persisted value and the
        // default-locale change remain.
        String defaultLang = Locale.getDefault().getLanguage();

        switch (defaultLang) {
            case "de":
                setNewMenuLocale(context, Language.LANGUAGE_GERMAN);
                break;
            case "en":
                setNewMenuLocale(context, Language.LANGUAGE_ENGLISH);
                break;
            case "ja":
                setNewMenuLocale(context, Language.LANGUAGE_JAPANISH);
                break;
            case "fr":
                setNewMenuLocale(context, Language.LANGUAGE_FRENCH);
                break;
            case "pt":
                setNewMenuLocale(context, Language.LANGUAGE_PORTUGAL);
                break;
            case "nl":
                setNewMenuLocale(context, Language.LANGUAGE_DUTCH);
                break;
            case "nb":
            case "no":
                setNewMenuLocale(context, Language.LANGUAGE_NORVEGIAN);
                break;
            case "sv":
                setNewMenuLocale(context, Language.LANGUAGE_SWEDISH);
                break;
            case "da":
                setNewMenuLocale(context, Language.LANGUAGE_DANISH);
                break;
            case "fi":
                setNewMenuLocale(context, Language.LANGUAGE_FINNISH);
                break;
            case "ar":
                setNewMenuLocale(context, Language.LANGUAGE_ARABIC);
                break;
            case "es":
                setNewMenuLocale(context, Language.LANGUAGE_SPANISH);
                break;
            default:
                setNewMenuLocale(context, Language.LANGUAGE_ENGLISH);
                break;
        }
    }

    public static boolean isLanguageDownloaded(Context context, String langCode) {
        return FileUtil.isLanguageFolderExist(context, langCode);
    }

    public static List<Language> getAvailableLanguages() {
        return Language.getAvailableLanguages();
    }

    public static String getString(Activity activity, Language language, @StringRes int resId) {
        Configuration conf = activity.getResources().getConfiguration();
        Configuration localConf = new Configuration(conf);
        // Only this copy gets the language's locale, so the activity's configuration stays as it
        // was. A fresh configuration context is built on every call.
        localConf.locale = new Locale(language.getLangCode());

        return activity.createConfigurationContext(localConf).getResources().getString(resId);
    }

    public static float getDimens(Activity activity, Language language, @DimenRes int resId) {
        Configuration conf = activity.getResources().getConfiguration();
        Configuration localConf = new Configuration(conf);
        localConf.locale = new Locale(language.getLangCode());

        return activity.createConfigurationContext(localConf).getResources().getDimension(resId);
    }
}
