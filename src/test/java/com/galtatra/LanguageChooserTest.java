/*
 * Robolectric tests of the language chooser dialog, opened through the parental gate either from
 * the menu's flag button or from the game's settings. install first puts language assets on disk
 * the way the app itself would. The tests then check the row order, when the delete button shows,
 * and what picking, deleting or picking offline does. Each test sets the chooser field before
 * calling rows, row or assertRow, which all read it.
 */
package com.galtatra;

import static com.galtatra.ParentalGateTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.host.HostApplication;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.languagechooser.LanguageChooserDialog;
import com.galtatra.utils.AssetUnpacker;
import com.galtatra.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanguageChooserTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private LanguageChooserDialog chooser;

    @Test
    public void flagButtonListsDownloadedLanguagesThenTheRestAndSwitchingRestartsTheMenu() throws Exception {
        install("de-DE");
        GaltatraFrameActivity menu = ParentalGateTest.startMenu();
        menu.findViewById(R.id.learning_language_chooser_button).performClick();
        chooser = (LanguageChooserDialog) ParentalGateTest.passGate();

        // One row for each language, plus one text row between the downloaded languages and the
        // rest.
        assertEquals(Language.values().length + 1, rows().getAdapter().getItemCount());
        // English sits first and has no delete button.
        assertRow(0, Language.LANGUAGE_ENGLISH, View.GONE);
        // German is downloaded and not active, so it can be deleted.
        assertRow(1, Language.LANGUAGE_GERMAN, View.VISIBLE);
        // The separator row is a plain TextView.
        assertTrue(row(2) instanceof TextView && row(2).getVisibility() == View.VISIBLE);
        // Portugal comes first among the languages not yet downloaded; it has no delete button,
        // which assertRow counts as GONE.
        assertRow(3, Language.LANGUAGE_PORTUGAL, View.GONE);

        // Choosing German makes it the learning language, closes the chooser, and restarts the
        // menu.
        row(1).findViewById(R.id.language_chooser_button).performClick();
        assertEquals(Language.LANGUAGE_GERMAN, GaltaTraApplication.localeManager.getLearningLanguage());
        assertFalse(chooser.isShowing());
        assertTrue(menu.isFinishing());
        assertEquals(GaltatraFrameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteIsOfferedForOthersThanTheActiveAndEnglishAsksFirstAndOfflineShowsTheError() throws Exception {
        install("es-ES", "de-DE");
        // German is made active before the menu opens, so the chooser must hide German's delete
        // button.
        GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_GERMAN);
        GaltatraFrameActivity menu = ParentalGateTest.startMenu();
        menu.findViewById(R.id.learning_language_chooser_button).performClick();
        chooser = (LanguageChooserDialog) ParentalGateTest.passGate();
        assertRow(0, Language.LANGUAGE_ENGLISH, View.GONE);
        assertRow(1, Language.LANGUAGE_SPANISH, View.VISIBLE);
        assertRow(2, Language.LANGUAGE_GERMAN, View.GONE);

        // Delete first asks for confirmation, with the delete_language_asset message.
        row(1).findViewById(R.id.delete_button).performClick();
        idle(100);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_language_asset), shadowOf(question).getMessage().toString());
        File spanish = new File(AssetUnpacker.getAssetPath(app, "es-ES"));
        assertTrue(spanish.isDirectory());
        // Confirming removes Spanish's asset folder, while the chooser stays open and reorders its
        // rows.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(spanish.exists());
        assertTrue(chooser.isShowing());
        // German moves up to row 1, and Spanish drops to row 4, among the languages not
        // downloaded.
        assertRow(1, Language.LANGUAGE_GERMAN, View.GONE);
        assertRow(4, Language.LANGUAGE_SPANISH, View.GONE);

        ((HostApplication) app).setNetworkAvailable(false);
        // With the network reported unavailable, choosing a language that isn't on the device
        // shows the no-internet error.
        row(4).findViewById(R.id.language_chooser_button).performClick();
        idle(100);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.nointernet_title), shadowOf(error).getTitle().toString());
    }

    @Test
    public void inTheGameScreenSwitchingFinishesItAndNothingCanBeDeleted() throws Exception {
        install("de-DE");
        GaltatraFrameActivity menu = ParentalGateTest.startMenu();
        // The game is started directly with the intent that showActivity builds for en-US and
        // set6.
        GaltaTraActivity game = Robolectric.buildActivity(GaltaTraActivity.class,
                GaltaTraActivity.showActivity(menu, "en-US", "set6")).setup().get();
        GaltaTraNativeInterface.showSettings();
        // The learning-language button in the game's settings opens the chooser.
        ParentalGateTest.passGate().findViewById(R.id.learningLanguageButton).performClick();
        idle(100);
        chooser = (LanguageChooserDialog) ShadowDialog.getLatestDialog();
        // Inside the game even German, which is not active here, shows no delete button.
        assertRow(1, Language.LANGUAGE_GERMAN, View.GONE);
        row(1).findViewById(R.id.language_chooser_button).performClick();
        assertEquals(Language.LANGUAGE_GERMAN, GaltaTraApplication.localeManager.getLearningLanguage());
        // Choosing a language while in the game finishes the game and leaves the menu running.
        assertTrue(game.isFinishing());
        assertFalse(menu.isFinishing());
    }

    /** English as the game screen unpacks it; the others as a finished download leaves them. */
    static void install(String... assetCodes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's bundled assets are unpacked into the English asset folder.
        AssetUnpacker.unpackAssets(app.getAssets(), new File(AssetUnpacker.getAssetPath(app, "en-US")));
        for (String code : assetCodes) {
            // Each language gets a zip, named by its code, in the public downloads folder.
            File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), code + ".zip");
            zip.getParentFile().mkdirs();
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
                // The archive holds only a version.info entry containing a single newline.
                out.putNextEntry(new ZipEntry("version.info"));
                out.write('\n');
            }
            // saveDownloadedLanguage then takes the zip from the downloads folder.
            FileUtil.saveDownloadedLanguage(app, code);
        }
    }

    private RecyclerView rows() {
        // Idles first, so the recycler has laid out any rows changed by the last click.
        idle(100);
        return chooser.findViewById(R.id.local_languages_rv);
    }

    private View row(int position) {
        return rows().getLayoutManager().findViewByPosition(position);
    }

    private void assertRow(int position, Language language, int deleteVisibility) {
        View row = row(position);
        assertEquals(app.getString(language.getStringResource()),
                ((TextView) row.findViewById(R.id.language_chooser_button)).getText().toString());
        View delete = row.findViewById(R.id.delete_button);
        // A row with no delete button counts as GONE.
        assertEquals(deleteVisibility, delete == null ? View.GONE : delete.getVisibility());
    }
}
