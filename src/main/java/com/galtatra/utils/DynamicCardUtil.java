package com.galtatra.utils;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.galtatra.GaltaTraApplication;
import com.galtatra.model.DynamicCard;

import java.util.ArrayList;
import java.util.List;

public class DynamicCardUtil {

    private static final String TAG = "DynamicCardUtil";
    private static final String SAVED_CARDS_KEY = "DynamicCardsKey";

    /**
     * Read at class load, so the application context must already be set before this class is
     * first used.
     */
    static final SharedPreferences SHARED_PREFERENCES = PreferenceManager.getDefaultSharedPreferences(GaltaTraApplication.getContext());
    static final Gson GSON = new Gson();

    /**
     * Saves the dynamic cards in shared preferences
     *
     * @param dynamicCards Json array containing the cards
     */
    public static void saveDynamicCards(JsonArray dynamicCards)
    {
        SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();
        // A null array clears the saved cards rather than storing "null".
        if (dynamicCards != null) {
            editor.putString(SAVED_CARDS_KEY, dynamicCards.toString());
        }
        else {
            editor.remove(SAVED_CARDS_KEY);
        }

        editor.apply();
    }

    /**
     * Gets the dynamic cards from shared preferences for the specified language
     *
     * @param language Language of the dynamic cards
     * @return List containing the DynamicCard objects
     */
    public static List<DynamicCard> getDynamicCards(String language) {
        // Defaults to an empty JSON array, so nothing saved yields an empty list.
        String json = SHARED_PREFERENCES.getString(SAVED_CARDS_KEY, "[]");

        DynamicCard[] dynamicCardArray = GSON.fromJson(json, DynamicCard[].class);

        List<DynamicCard> dynamicCards = new ArrayList<>();

        for (DynamicCard dynamicCard : dynamicCardArray) {

            // A card whose language is null makes this throw.
            if (dynamicCard.getLanguage().equals(language)) {
                dynamicCards.add(dynamicCard);
            }
        }
        return dynamicCards;
    }
}
