/*
 * Callbacks that a language list raises to switch, download or delete a language.
 */
package com.galtatra.ui.languagechooser;

public interface AdapterClickListener {
    void changeLanguageClicked(Language language);
    void downloadLanguageClicked(Language language);
    void deleteLanguageClicked(Language language);
}
