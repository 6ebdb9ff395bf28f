/*
 * Fixed list of the languages the app can teach. Each one carries a short language code, an asset
 * code for downloadable content, flag and name resources, a set count, an availability flag and a
 * version number. Two static lookups map a code back to a constant and fall back to English, and
 * getAvailableLanguages filters on the availability flag. toString gives the localized display
 * name.
 */
package com.galtatra.ui.languagechooser;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.galtatra.GaltaTraApplication;
import com.galtatra.R;

import java.util.ArrayList;
import java.util.List;

public enum Language {
    LANGUAGE_ENGLISH   ("en","en-US", R.drawable.flag_en, R.drawable.flag_en_small, 6, R.string.language_en_US, true, 1),
    LANGUAGE_PORTUGAL  ("pt","pt-BR", R.drawable.flag_br, R.drawable.flag_br_small, 6, R.string.language_pt_BR, true, 2),
    LANGUAGE_SPANISH   ("es","es-ES", R.drawable.flag_es, R.drawable.flag_es_small, 6, R.string.language_es_ES, true, 1),
    LANGUAGE_FRENCH    ("fr","fr-FR", R.drawable.flag_fr, R.drawable.flag_fr_small, 6, R.string.language_fr_FR, true, 1),
    LANGUAGE_GERMAN    ("de","de-DE", R.drawable.flag_de, R.drawable.flag_de_small, 6, R.string.language_de_DE, true, 1),
    LANGUAGE_DUTCH     ("nl","nl-NL", R.drawable.flag_nl, R.drawable.flag_nl_small, 3, R.string.language_nl_NL, true, 1),
    /**
     * The asset code is not always built from the language code: Japanese uses ja and jp-JP, so
     * each lookup must be given its own kind of code.
     */
    LANGUAGE_JAPANISH  ("ja","jp-JP", R.drawable.flag_jp, R.drawable.flag_jp_small, 4, R.string.language_jp_JP, true, 1),
    LANGUAGE_SWEDISH   ("sv","se-SE", R.drawable.flag_sw, R.drawable.flag_sw_small, 3, R.string.language_se_SE, true, 1),
    LANGUAGE_NORVEGIAN ("no","nv-NV", R.drawable.flag_no, R.drawable.flag_no_small, 3, R.string.language_nv_NV, true, 1),
    LANGUAGE_DANISH    ("da","dk-DK", R.drawable.flag_da, R.drawable.flag_da_small, 3, R.string.language_dk_DK, true, 1),
    LANGUAGE_FINNISH   ("fi","fi-FI", R.drawable.flag_fi, R.drawable.flag_fi_small, 3, R.string.language_fi_FI, true, 1),
    LANGUAGE_ARABIC    ("ar","sa-SA", R.drawable.flag_sa, R.drawable.flag_sa_small, 2, R.string.language_sa_SA, true, 1);

    private final String langCode;
    private final String assetCode;
    private final int flagResource;
    private final int smallFlagResource;
    private final int numberOfSets;
    private final int stringResource;
    private final boolean available;
    /**
     * 2 for Portuguese and 1 for every other constant.
     */
    private final int version;

    Language(String langCode, String assetCode, int flagResource, int smallFlagResource, int numberOfSets, int stringResource, boolean available, int version) {
        this.langCode = langCode;
        this.assetCode = assetCode;
        this.flagResource = flagResource;
        this.smallFlagResource = smallFlagResource;
        this.numberOfSets = numberOfSets;
        this.stringResource = stringResource;
        this.available = available;
        this.version = version;
    }

    public int getVersion() { return version; }

    public static Language getLangugeForLangCode(String langCode){
        for (Language lang : Language.values()){
            // For example, "ja" returns LANGUAGE_JAPANISH, while "jp-JP" matches no language code
            // and yields English. A null argument also yields English because equals(null) is
            // false.
            if (lang.langCode.equals(langCode)){
                return lang;
            }
        }
        return LANGUAGE_ENGLISH;
    }

    /**
     * Matches on the asset code; unknown codes fall back to English.
     */
    public static Language getLanguageForAssetCode(String assetCode){
        for (Language lang : Language.values()){
            // The scan follows declaration order and returns the first constant whose asset code
            // matches exactly, with case counting.
            if (lang.assetCode.equals(assetCode)){
                return lang;
            }
        }
        return LANGUAGE_ENGLISH;
    }

    public static List<Language> getAvailableLanguages() {
        List<Language> list = new ArrayList<>();
        // Keeps declaration order, and every constant is marked available, so all twelve are
        // returned.
        for (Language lang : Language.values()) {
            if(lang.isAvailable())
                list.add(lang);
        }
        return list;
    }

    @Override
    public String toString() {
        // Looked up on each call through the application context, so the name follows that
        // context's current locale resources.
        return GaltaTraApplication.getContext().getString(getStringResource());
    }

    public Drawable getFlagDrawable(Context context){
        return ContextCompat.getDrawable(context, flagResource);
    }

    public Drawable getSmallFlagDrawable(Context context) { return ContextCompat.getDrawable(context, smallFlagResource); }

    public String getLangCode() {
        return langCode;
    }

    public String getAssetCode() { return assetCode; }

    public int getNumberOfSets() {
        return numberOfSets;
    }

    public int getStringResource() {
        return stringResource;
    }

    public boolean isAvailable() {
        return available;
    }
}
