/*
 * Robolectric tests of downloading a language's assets after it is picked in the chooser. Each
 * Downloads.fetch(app) call is followed by idle500ms so the main looper can react to it. A
 * successful download shows a progress dialog, unpacks the files, switches the learning language
 * and restarts the menu. A download cut short, or one the server cannot supply, leaves no language
 * folder behind. chooseLanguage opens the chooser through the parental gate and clicks the row
 * whose button text matches a string resource.
 */
package com.galtatra;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.host.Downloads;
import com.galtatra.host.HostApplication;
import com.galtatra.ui.BaseActivity;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.DynamicCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LanguageDownloadTest {

    private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();

    /** Opens the chooser from the flag button and taps the language's button there. */
    private static void chooseLanguage(GaltatraFrameActivity menu, int name) {
        menu.findViewById(R.id.learning_language_chooser_button).performClick();
        BackendTest.passParentalGate();
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.local_languages_rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.language_chooser_button);
            // Separator rows have no language button, so null is skipped before the text is
            // compared.
            if (button != null && menu.getString(name).contentEquals(button.getText())) {
                button.performClick();
                return;
            }
        }
        fail(menu.getString(name) + " not in the chooser");
    }

    private static void idle500ms() {
        // idleFor moves the main looper's clock forward 500 ms and runs every task that falls due
        // in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void downloadedLanguageBecomesTheLearningLanguage() throws Exception {
        // The test waits until pt-BR has exactly one dynamic card before the menu is built.
        BackendTest.await(() -> DynamicCardUtil.getDynamicCards("pt-BR").size() == 1);
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        chooseLanguage(menu, R.string.language_pt_BR);
        Downloads.fetch(app);
        idle500ms();
        DialogFragment progress = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(BaseActivity.DIALOG_ASSET_TAG);
        // After the first fetch, the progress dialog shows "100 %".
        assertEquals("100 %", ((TextView) progress.getView().findViewById(R.id.current_progress_holder)).getText().toString());
        Downloads.fetch(app);
        idle500ms();
        // After the second fetch, the progress dialog fragment has been removed.
        assertFalse(progress.isAdded());

        // The downloaded archive was unpacked under the language's folder in the app's files
        // directory.
        assertTrue(new File(app.getFilesDir(), "pt-BR/fnt/print/placeholder.txt").isFile());
        assertEquals(Language.LANGUAGE_PORTUGAL, GaltaTraApplication.localeManager.getLearningLanguage());
        assertTrue(menu.isFinishing());
        // The restarted menu is built from the intent the finishing menu started.
        GaltatraFrameActivity restarted = Robolectric.buildActivity(GaltatraFrameActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // kept (its assets' version recorded): its six sets, the try card and its dynamic card, between the paddings
        assertEquals(Language.LANGUAGE_PORTUGAL, GaltaTraApplication.localeManager.getLearningLanguage());
        assertEquals(6 + 1 + 1 + 2, ((RecyclerView) restarted.findViewById(R.id.item_list)).getAdapter().getItemCount());

        restarted.findViewById(R.id.settings_button).performClick();
        BackendTest.passParentalGate();
        Spinner fonts = ShadowDialog.getLatestDialog().findViewById(R.id.menuTypefaceSpinner);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < fonts.getAdapter().getCount(); i++) {
            names.add(fonts.getAdapter().getItem(i).toString());
        }
        // The font spinner lists exactly the Print and Cursive fonts.
        assertEquals(Set.of("Print", "Cursive"), names);

        // English, never played so not on the device, is downloaded back
        chooseLanguage(restarted, R.string.language_en_US);
        Downloads.fetch(app);
        idle500ms();
        Downloads.fetch(app);
        idle500ms();
        assertTrue(new File(app.getFilesDir(), "en-US/fnt/print/placeholder.txt").isFile());
        assertEquals(Language.LANGUAGE_ENGLISH, GaltaTraApplication.localeManager.getLearningLanguage());
    }

    @Test
    public void downloadWithNoSizeYetThatEndsCutShortLeavesNoLanguage() throws Exception {
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        chooseLanguage(menu, R.string.language_fr_FR);
        // The chooser's click queued the first DownloadManager request, which the test now drives
        // by hand.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0));
        // Running, but the server has sent no length yet
        request.setStatus(DownloadManager.STATUS_RUNNING);
        idle500ms();
        File zip = new File(request.getDestination().getPath());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Builds the archive: folder entries, then a file of 8192 random bytes. Random(1) makes
        // the bytes repeatable from run to run.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("fnt/"));
            out.putNextEntry(new ZipEntry("fnt/print/"));
            out.putNextEntry(new ZipEntry("fnt/print/placeholder.txt"));
            byte[] noise = new byte[8192];
            new Random(1).nextBytes(noise);
            out.write(noise);
        }
        // Only the first 4096 bytes are written, so the zip loses its end, including the central
        // directory that a zip keeps there.
        Files.write(zip.toPath(), Arrays.copyOf(bytes.toByteArray(), 4096));
        // The download is still reported as successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        idle500ms();
        // The broken zip is deleted, and no fr-FR folder is left.
        assertFalse(zip.exists());
        assertFalse(new File(app.getFilesDir(), "fr-FR").exists());
    }

    @Test
    public void languageTheServerLacksShowsTheError() throws Exception {
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        chooseLanguage(menu, R.string.language_es_ES);
        // Spanish is missing on the server, so the fetch ends in the noserver_assets error, no
        // es-ES folder, and English still the learning language.
        Downloads.fetch(app);
        idle500ms();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.noserver_assets), shadowOf(error).getMessage().toString());
        assertFalse(new File(app.getFilesDir(), "es-ES").exists());
        assertEquals(Language.LANGUAGE_ENGLISH, GaltaTraApplication.localeManager.getLearningLanguage());
    }
}
