/*
 * Tests the settings dialog reached from the menu through the parental gate, reusing
 * ParentalGateTest's helpers. The menu and the open dialog are kept in fields, so openSettings
 * starts the menu only once per test and click always acts on the dialog opened last. The cases
 * cover several things: the profile highlight and font choice kept per learning language, the
 * reset of a profile's progress folder, the menu language with its restart, and the support, shop
 * and learning-language buttons.
 */
package com.galtatra;

import static com.galtatra.ParentalGateTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.languagechooser.LanguageChooserDialog;
import com.galtatra.ui.settings.LSTypeface;
import com.galtatra.ui.settings.SettingsDialog;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.SettingsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Stays null until the first openSettings starts the menu. A test that needs a certain locale
     * or intent sets it first.
     */
    private GaltatraFrameActivity menu;
    private Dialog settings;

    @Test
    public void profilesKeepTheirHighlightAndFontPerLanguageAndResetRemovesTheProgress() throws Exception {
        LanguageChooserTest.install();
        // user2's progress is a progress folder under the en-US prefs path. It is created here so
        // that reset has something to remove.
        File progress = new File(AssetUnpacker.getPrefsPath(RuntimeEnvironment.getApplication(), "en-US"), "user2");
        assertTrue(new File(progress, "progress").mkdirs());
        openSettings();
        assertHighlight(1);

        click(R.id.user2Button);
        assertHighlight(2);
        Spinner fonts = settings.findViewById(R.id.menuTypefaceSpinner);
        int first = fonts.getSelectedItemPosition();
        // Picks the next font position and wraps at the end. The assert guards against a spinner
        // with a single entry, where other would equal first.
        int other = (first + 1) % fonts.getCount();
        assertTrue(other != first);
        fonts.setSelection(other);
        // Lets the spinner's selection listener run before the profile switches.
        idle(100);
        click(R.id.user1Button);
        // Switching profiles reloads each profile's own font, so user1 keeps the original and
        // user2 keeps the changed one.
        assertEquals(first, fonts.getSelectedItemPosition());
        click(R.id.user2Button);
        assertEquals(other, fonts.getSelectedItemPosition());
        // The spinner entry and SettingsUtil must agree on the font saved for user2 in English.
        assertEquals(((LSTypeface) fonts.getSelectedItem()).getTypeface(), SettingsUtil.getSelectedFont(Language.LANGUAGE_ENGLISH, "user2"));

        click(R.id.reset);
        assertFalse(progress.exists());

        // The selected profile is kept per learning language. German still highlights user1, and
        // going back to English restores user2.
        GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_GERMAN);
        openSettings();
        assertHighlight(1);
        GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_ENGLISH);
        openSettings();
        assertHighlight(2);
    }

    @Test
    @Config(qualifiers = "sv")
    public void aSwedishDeviceGetsTheSwedishMenu() {
        menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        // The sv qualifier sets the device locale, and the app is expected to take Swedish from it
        // as the menu language.
        assertEquals(Language.LANGUAGE_SWEDISH, GaltaTraApplication.localeManager.getMenuLanguage());
        assertEquals("sv", Locale.getDefault().getLanguage());
        openSettings();
        assertEquals("Inställningar", ((TextView) settings.findViewById(R.id.title_textview)).getText().toString());
    }

    @Test
    public void theMenuLanguageChangesTheAppStringsAndRestartsTheMenu() {
        openSettings();
        Spinner languages = settings.findViewById(R.id.menuLanguageSpinner);
        // Selects German by its index in the available-language list. The listener runs once the
        // looper is idled.
        languages.setSelection(Language.getAvailableLanguages().indexOf(Language.LANGUAGE_GERMAN));
        idle(100);
        assertFalse(settings.isShowing());
        // Changing the menu language closes settings and finishes the menu, which then starts a
        // new copy of itself.
        assertTrue(menu.isFinishing());
        assertEquals(Language.LANGUAGE_GERMAN, GaltaTraApplication.localeManager.getMenuLanguage());
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(GaltatraFrameActivity.class.getName(), next.getComponent().getClassName());

        // The new menu is built from the recorded intent. It gets 2 s of looper time so start-up
        // work finishes before its translated texts are read.
        menu = Robolectric.buildActivity(GaltatraFrameActivity.class, next).setup().get();
        idle(2000);
        assertEquals("Gratis testen", ((Button) menu.findViewById(R.id.trial_button)).getText().toString());
        openSettings();
        assertEquals("Einstellungen", ((TextView) settings.findViewById(R.id.title_textview)).getText().toString());
    }

    @Test
    public void supportShopAndLearningLanguageButtonsLeadOn() {
        openSettings();
        click(R.id.support_button);
        Intent browser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Support opens a VIEW intent for the support page and closes settings.
        assertEquals("http://www.app-support.example/support", browser.getDataString());
        assertFalse(settings.isShowing());

        openSettings();
        click(R.id.shop_button);
        assertFalse(settings.isShowing());
        Dialog shop = ShadowDialog.getLatestDialog();
        assertTrue(shop instanceof SubscriptionDialog && shop.isShowing());

        // From API 30 the chooser opens without the storage permission (settings were behind the gate).
        openSettings();
        click(R.id.learningLanguageButton);
        assertNull(shadowOf(menu).getLastRequestedPermission());
        assertTrue(ShadowDialog.getLatestDialog() instanceof LanguageChooserDialog);
    }

    /**
     * Opens settings through the gate each time. Only the first call in a test starts the menu.
     */
    private void openSettings() {
        if (menu == null) {
            menu = ParentalGateTest.startMenu();
        }
        menu.findViewById(R.id.settings_button).performClick();
        settings = ParentalGateTest.passGate();
        assertTrue(settings instanceof SettingsDialog);
    }

    /**
     * Clicks in the settings dialog and gives 100 ms of looper time, so delayed effects such as a
     * new dialog or a deleted folder are in place.
     */
    private void click(int id) {
        settings.findViewById(id).performClick();
        idle(100);
    }

    /**
     * For the given 1-based user, that profile's button must show its active drawable and the
     * other two their plain ones. For example, user 2 expects kid1, kid2_active and kid3.
     */
    private void assertHighlight(int user) {
        int[] ids = {R.id.user1Button, R.id.user2Button, R.id.user3Button};
        int[] plain = {R.drawable.kid1, R.drawable.kid2, R.drawable.kid3};
        int[] active = {R.drawable.kid1_active, R.drawable.kid2_active, R.drawable.kid3_active};
        for (int i = 0; i < 3; i++) {
            int res = shadowOf(settings.findViewById(ids[i]).getBackground()).getCreatedFromResId();
            assertEquals(i + 1 == user ? active[i] : plain[i], res);
        }
    }
}
