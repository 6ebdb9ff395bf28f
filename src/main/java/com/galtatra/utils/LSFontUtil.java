package com.galtatra.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;

import com.galtatra.GaltaTraApplication;
import com.galtatra.ui.languagechooser.Language;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LSFontUtil {

    private static final String TAG = "LSFontUtil";

    private static final String FONT_NAME_KEY = "LSFontUtilSavedFontName";

    /**
     * Copies the raw font resource to a temporary file and loads the Typeface from that file.
     * This allows resource folders to be used for font files.
     *
     * @param fontRes to be used for loading.
     * @return Typeface with successfully loaded font, or null.
     */
    public static Typeface getFontFromRes(int fontRes) {
        // load up the font from the file
        InputStream is = null;

        // A missing resource gives null.
        try {
            is = GaltaTraApplication.getContext().getResources().openRawResource(fontRes);
        } catch (Resources.NotFoundException e) {
            Log.e(TAG, "Could not find font in resources!");
            return null;
        }

        // A timestamp in the name keeps concurrent loads from sharing a temp file.
        String outPath = GaltaTraApplication.getContext().getCacheDir() + "/tmp" + System.currentTimeMillis() + ".raw";

        // copy the font from the file to the tmp folder; both streams close, also after an error
        try (InputStream in = is;
             BufferedOutputStream boutput = new BufferedOutputStream(new FileOutputStream(outPath))) {
            // The buffer size is only an estimate of the remaining bytes; the loop reads until
            // read returns 0 or -1.
            byte[] buffer = new byte[in.available()];

            int l = 0;
            while ((l = in.read(buffer)) > 0) { //now read the font in
                boutput.write(buffer, 0, l);
            }

        } catch (IOException e1) {
            Log.e(TAG, "Error reading in font!");
            new File(outPath).delete();
            return null;
        }

        // Create the Typeface from the tmp font file
        Typeface newTypeface = Typeface.createFromFile(outPath);

        // The file can be removed once the Typeface is created from it.
        new File(outPath).delete();

        Log.d(TAG, "Successfully loaded font.");

        return newTypeface;
    }

    /**
     * Saves the font name to the SharedPreferences.
     *
     * @param fontName to be saved.
     * @param language of the font
     * @param user the user profile, e.g. "user1"
     */
    public static void saveFontName(String fontName, String language, String user)
    {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Fonts are stored per language and user, e.g. key suffix "-nl-NL-user1" for those inputs.
        editor.putString(FONT_NAME_KEY + "-" + language + "-" + user, fontName);

        // commit writes synchronously so loadFontName sees the value at once.
        editor.commit();
    }

    public static String loadFontName(String language, String user)
    {
        SharedPreferences prefs = GaltaTraApplication.getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // loading the stored font name that may or may not exist
        String fontName = prefs.getString(FONT_NAME_KEY + "-" + language + "-" + user, "");

        // check if the font still exists
        List<String> fontList = getFonts(GaltaTraApplication.getContext(), Language.getLanguageForAssetCode(language));
        // A stored name not among the installed fonts, including the empty default, is replaced by
        // the first font found and saved.
        if(!fontList.isEmpty() && !fontList.contains(fontName)) {
            saveFontName(fontList.get(0), language, user);
            return fontList.get(0);
        }
        return fontName;
    }

    /**
     * Gets the fonts available for the given language.
     *
     * @param context Application's Context.
     * @param currentLanguage Currently selected learning language.
     * @return List<String> of the fonts.
     */
    public static List<String> getFonts(Context context, Language currentLanguage) {
        List<String> fontsList = new ArrayList<String>();

        String fontsPath = AssetUnpacker.getAssetPath(context, currentLanguage.getAssetCode());
        fontsPath += "/fnt";

        File fontFolder = new File(fontsPath);
        if(!fontFolder.exists()){

            return fontsList;
        }

        // List order depends on the file system, so the first font is not guaranteed stable.
        File[] fontDirectories = fontFolder.listFiles();

        for(File fontFile: fontDirectories){

            // zz_logo is never listed, ls only for Dutch, and zb is left out for the listed
            // languages.
            if( !(fontFile.getName().equals("zz_logo"))
                    && (!fontFile.getName().equals("ls") || currentLanguage.equals(Language.LANGUAGE_DUTCH))
            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_FRENCH.getAssetCode()) && fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_ARABIC.getAssetCode()) && fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_PORTUGAL.getAssetCode())
                       && fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_SWEDISH.getAssetCode()) && fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_GERMAN.getAssetCode())
                       && fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_DUTCH.getAssetCode()) && fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_JAPANISH.getAssetCode()) &&
                       fontFile.getName().equals("zb"))

            && !(currentLanguage.getAssetCode().equals(Language.LANGUAGE_SPANISH.getAssetCode()) && fontFile.getName().equals("zb")))
            {
                fontsList.add(fontFile.getName());
            }
        }

        return fontsList;
    }
}
