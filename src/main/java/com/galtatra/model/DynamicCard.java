package com.galtatra.model;

/**
 * A card sent by the backend (see DynamicCardUtil), read with Gson from the saved JSON.
 */
public class DynamicCard {

    /**
     * Gson fills these fields by reflection. Their names are the JSON keys, so renaming a field
     * leaves it unset.
     */
    private String title;
    private String subtitle;
    private String img;
    private String link;
    private String language;
    /**
     * When a key is missing, strings stay null and these booleans stay false.
     */
    private boolean cardFree;
    private boolean closeVisible;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getImg() {
        return img;
    }

    public String getLink() {
        return link;
    }

    public String getLanguage() {
        return language;
    }

    public boolean getCardFree() {
        return cardFree;
    }

    public boolean getCloseVisible() {
        return closeVisible;
    }
}
