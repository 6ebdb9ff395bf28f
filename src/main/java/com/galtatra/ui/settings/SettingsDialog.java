/*
 * Builds the settings dialog: three child-profile buttons, a learning-language button, a
 * menu-language spinner, a typeface spinner, and reset, support and shop buttons, with labels in
 * the current menu language. The selected profile number and its per-language font are read from
 * and written back to SettingsUtil, and the profile choice decides which font the typeface spinner
 * shows and saves. Behaviour forks on whether the host context is a GaltaTraActivity. There,
 * profile, font and reset changes go straight to that activity; elsewhere, reset deletes progress
 * files and a menu-language change restarts the frame activity. Every close path runs through the
 * overridden dismiss.
 */
package com.galtatra.ui.settings;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.galtatra.GaltaTraActivity;
import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.DeviceUtil;
import com.galtatra.utils.FileUtil;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LocaleManager;
import com.galtatra.utils.Logger;
import com.galtatra.utils.SettingsUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends AppCompatDialog {

    private static final String TAG = "SettingsDialog";
    private static final String SUPPORT_URL = "http://www.app-support.example/support";
    /**
     * The host passed to the constructor. It must be an Activity for the label lookups, and the
     * learning-language and shop buttons also cast it to BaseActivity.
     */
    private Context context;

    private Spinner typefaceSpinner;

    private List<LSTypeface> typefaceList;
    /**
     * Each flag swallows the first onItemSelected call of its spinner, which the initial selection
     * triggers, so only later changes take effect.
     */
    private boolean languagesLoaded = false;
    private boolean fontsLoaded = false;
    private Button user1Button;
    private Button user2Button;
    private Button user3Button;
    /**
     * A 1-based profile index that is replaced from SettingsUtil during initLayout. It is joined
     * as "user" plus the number, e.g. 2 gives "user2", to key the saved fonts.
     */
    private int selectedUserNumber = 1;

    public SettingsDialog(Context parent) {
        super(parent);
        initLayout(parent);
    }

    public SettingsDialog(Context context, int theme) {
        super(context, theme);
        initLayout(context);
    }

    protected SettingsDialog(Context context, boolean cancelable,
                             DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initLayout(context);
    }

    /**
     * Runs from every constructor. typefaceList must be filled before the typeface adapter is
     * built from it, and the selected profile must be loaded before the initial font lookup.
     */
    private void initLayout(final Context context) {
        this.context = context;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_settings);
        final Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);

        final Language menuLanguage = GaltaTraApplication.localeManager.getMenuLanguage();
        final Language learningLanguage = GaltaTraApplication.localeManager.getLearningLanguage();

        typefaceList = new ArrayList<>();

        // The spinner offers only the fonts LSFontUtil returns for the learning language.
        List<String> fontList = LSFontUtil.getFonts(context, learningLanguage);

        for (String font : fontList){
            LSTypeface typeface = new LSTypeface(font, learningLanguage);
            typefaceList.add(typeface);
        }

        selectedUserNumber = SettingsUtil.getSelectedUserNumber(learningLanguage);

        user1Button = findViewById(R.id.user1Button);
        // Each profile button stores its number both here and in SettingsUtil, tells the game
        // activity when hosted there, moves the typeface spinner to that profile's saved font, and
        // redraws the highlights.
        user1Button.setOnClickListener
            (
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedUserNumber = 1;
                        SettingsUtil.setSelectedUserNumber(learningLanguage, 1);
                        if(isInGaltatra()) {
                            GaltaTraActivity.getActivity().userSelected("user1");
                        }
                        // If this moves the spinner, its listener fires and writes the shown font
                        // under the new profile; that is the saved font or, when the saved one is
                        // not in the list, the first entry.
                        selectFontForUser(learningLanguage, "user1");
                        updateUserSelection();
                    }
            }
        );


        // Same steps as the first profile button, for profile 2.
        user2Button = findViewById(R.id.user2Button);
        user2Button.setOnClickListener
            (
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedUserNumber = 2;
                        SettingsUtil.setSelectedUserNumber(learningLanguage, 2);
                        if(isInGaltatra()) {
                            GaltaTraActivity.getActivity().userSelected("user2");
                        }
                        selectFontForUser(learningLanguage, "user2");
                        updateUserSelection();
                    }
            }
        );

        // Same steps as the first profile button, for profile 3.
        user3Button = findViewById(R.id.user3Button);
        user3Button.setOnClickListener
            (
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedUserNumber = 3;
                        SettingsUtil.setSelectedUserNumber(learningLanguage, 3);
                        if(isInGaltatra()) {
                            GaltaTraActivity.getActivity().userSelected("user3");
                        }
                        selectFontForUser(learningLanguage, "user3");
                        updateUserSelection();
                    }
            }
        );

        // Draws the initial highlight for the profile loaded above.
        updateUserSelection();

        findViewById(R.id.closeButton).setOnClickListener(
            new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            }
        );

        // Opening the chooser needs the host to be a BaseActivity; the dialog closes afterwards.
        findViewById(R.id.learningLanguageButton).setOnClickListener(
            new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity) SettingsDialog.this.context).openLanguageChooser(false);
                    dismiss();
                }
            }
        );

        findViewById(R.id.support_button).setOnClickListener(
            new Button.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the browser intent, so it closes even when no
                    // activity can open the URL and the error is only logged.
                    try {
                        dismiss();
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL));
                        SettingsDialog.this.context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Support button - error", e);
                    }
                }
            }
        );

        findViewById(R.id.shop_button).setOnClickListener(
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                    ((BaseActivity) context).showSubscription(SettingsDialog.this.context, null, false);
                }
            }
        );

        // The learning-language name is resolved with the context's own locale, while the labels
        // below go through LocaleManager with the menu language.
        final String learningLanguageName = context.getString(learningLanguage.getStringResource());

        ((Button) findViewById(R.id.learningLanguageButton)).setText(learningLanguageName);

        ((Button) findViewById(R.id.reset))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.reset_game));

        ((Button) findViewById(R.id.support_button))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.support));

        ((Button) findViewById(R.id.shop_button))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.shop));

        ((TextView) findViewById(R.id.title_textview))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.settings));

        ((TextView) findViewById(R.id.language_textview))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.language));

        ((TextView) findViewById(R.id.menu_lang_textview))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.app_language));

        ((TextView) findViewById(R.id.learning_language_textview))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.asset_language));

        ((TextView) findViewById(R.id.menu_typeface_textview))
            .setText(LocaleManager.getString((Activity) context, menuLanguage, R.string.LSTypeface));

    //
    // LISTENER FOR MENU LANGUAGE CHANGE
    //
        final Spinner menuLanguageSpinner = findViewById(R.id.menuLanguageSpinner);
        // Language.getAvailableLanguages() feeds the adapter, the initial index and the listener's
        // lookup, so positions match as long as it returns the same order each time.
        final MenuLanguagesAdapter adapter =
                new MenuLanguagesAdapter(
                        context,
                        R.layout.spinner_item,
                        Language.getAvailableLanguages()
                );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        menuLanguageSpinner.setAdapter(adapter);
        menuLanguageSpinner.setSelection(Language.getAvailableLanguages().indexOf(GaltaTraApplication.localeManager.getMenuLanguage()));

        menuLanguageSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    // The first callback comes from the initial selection and only arms the flag.
                    // A later pick applies the new menu locale, logs it and closes the dialog.
                    if (languagesLoaded == true) {
                        Language newLanguage = Language.getAvailableLanguages().get(position);
                        setNewLocale(newLanguage, false);
                        Logger.log(TAG, "Change menu language to: " + newLanguage.getLangCode());
                        dismiss();
                    } else {
                        languagesLoaded = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            }
        );

        typefaceSpinner = findViewById(R.id.menuTypefaceSpinner);
        final TypefaceAdapter typefaceAdapter =
                new TypefaceAdapter(
                        context,
                        R.layout.spinner_item,
                        typefaceList
                );

        typefaceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        typefaceSpinner.setAdapter(typefaceAdapter);

        // Shows the font saved for the current profile. LSTypeface equality compares font names
        // only, and a name not in the list falls back to the first entry.
        LSTypeface setFont = new LSTypeface(SettingsUtil.getSelectedFont(learningLanguage, "user"+selectedUserNumber), learningLanguage);
        int position = typefaceList.indexOf(setFont);

        if (position == -1) position = 0;

        typefaceSpinner.setSelection(position);

        typefaceSpinner.setOnItemSelectedListener
            (
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Later picks save the chosen font under "user" plus selectedUserNumber
                        // for the learning language and, inside the game, apply it at once.
                        if (fontsLoaded) {
                            String selectedFont = typefaceList.get(position).getTypeface();
                            String selectedUser = "user" + selectedUserNumber;

                            SettingsUtil.setSelectedFont(learningLanguage, selectedFont, selectedUser);

                            if (isInGaltatra()) {
                                GaltaTraActivity.getActivity().fontSelected(selectedFont);
                            }
                        } else {
                            fontsLoaded = true;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        findViewById(R.id.reset).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside the game, reset deletes the progress files of the profile stored in
                    // SettingsUtil and leaves the dialog open. Inside the game, the game activity
                    // resets and the dialog closes.
                    if (!isInGaltatra()) {
                        // Returning from menu or launcher activity
                        int user = SettingsUtil.getSelectedUserNumber(learningLanguage);
                        FileUtil.removeProgressFiles(context, user);
                    } else {
                        // Returning from Galtatra activity
                        GaltaTraActivity.getActivity().resetGame();
                        dismiss();
                    }
                }
            }
        );

        // Runs last, once every view it restyles has been bound.
        setFontFaces();

    }

    /**
     * The same lookup as the initial font selection, used when the profile changes. setSelection
     * re-fires the typeface listener only if the position actually changes.
     */
    private void selectFontForUser(Language learningLanguage, String user){
        String font = SettingsUtil.getSelectedFont(learningLanguage, user);
        LSTypeface setFont = new LSTypeface(font, learningLanguage);
        int position = typefaceList.indexOf(setFont);

        if (position == -1) position = 0;

        typefaceSpinner.setSelection(position);
    }


	/**
	 * Saves the new menu locale. Outside the game, it starts GaltatraFrameActivity in a cleared
	 * new task and restarts it so the menus reload in that language. With exit true, the process
	 * ends instead of the dialog being dismissed; the caller here passes false. It returns true in
	 * every case.
	 */
	private boolean setNewLocale(Language language, boolean exit) {

        GaltaTraApplication.localeManager.setNewMenuLocale(context, language);

        if (!isInGaltatra()) {
            // Returning from menu or launcher activity; refresh activity
            Intent intent = new Intent(context, GaltatraFrameActivity.class);
            GaltatraFrameActivity.getActivity().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            GaltatraFrameActivity.getActivity().restart(false);
        }

        if (exit) {
            System.exit(0);
        } else {
            dismiss();
        }

        return true;
    }

    /**
     * Applies the bundled Comfortaa bold font to the profile buttons, the other buttons and three
     * headings.
     */
    private void setFontFaces() {
        Typeface font = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);

        ((Button) findViewById(R.id.user1Button)).setTypeface(font);
        ((Button) findViewById(R.id.user2Button)).setTypeface(font);
        ((Button) findViewById(R.id.user3Button)).setTypeface(font);
        ((Button) findViewById(R.id.support_button)).setTypeface(font);
        ((Button) findViewById(R.id.reset)).setTypeface(font);
        ((Button) findViewById(R.id.shop_button)).setTypeface(font);
        ((Button) findViewById(R.id.learningLanguageButton)).setTypeface(font);
        ((TextView) findViewById(R.id.title_textview)).setTypeface(font);
        ((TextView) findViewById(R.id.language_textview)).setTypeface(font);
        ((TextView) findViewById(R.id.menu_lang_textview)).setTypeface(font);
    }

    /**
     * Resets all three profile buttons to their plain drawable, then swaps in the active drawable
     * for selectedUserNumber; a value outside 1 to 3 leaves none highlighted.
     */
    private void updateUserSelection() {

        // Set all buttons inactive
        user1Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid1));
        user2Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid2));
        user3Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid3));

        // Set selected button active
        switch (selectedUserNumber) {
            case 1:
                user1Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid1_active));
                break;
            case 2:
                user2Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid2_active));
                break;
            case 3:
                user3Button.setBackground(getContext().getResources().getDrawable(R.drawable.kid3_active));
                break;
        }
    }

    /**
     * Every close runs here. A GaltaTraActivity host is set back to portrait unless
     * DeviceUtil.isWindows() is true, then the soft keyboard is hidden before the dialog closes.
     */
    public void dismiss() {
        if(context instanceof GaltaTraActivity){
            if (!DeviceUtil.isWindows()) {
                ((GaltaTraActivity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // Hides keyboard if showing
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

        super.dismiss();
    }


    /**
     * True when the game activity hosts the dialog; the handlers use it to choose between in-game
     * and menu behaviour.
     */
    private boolean isInGaltatra() {
        return (this.context instanceof GaltaTraActivity);
    }

}
