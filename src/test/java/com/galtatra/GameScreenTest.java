/*
 * Robolectric tests that start the game screen from the menu's first card and check what reaches
 * the native engine: launch values, back presses, orientation, pause state, and settings changes.
 * The engine's side is read as text from GaltaTraNativeInterface.engineState() and split into
 * key=value lines by engine. The engine answers off the main thread, so awaitEngine polls with
 * await until the expected value appears and then asserts it. startGame fills the menu and
 * gameIntent fields, so tests that read them must call it first. One further test feeds
 * AssetUnpacker a hand-made asset zip.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.parentalgate.ParentalGateDialog;
import com.galtatra.ui.settings.LSTypeface;
import com.galtatra.ui.settings.SettingsDialog;
import com.galtatra.utils.AssetUnpacker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private GaltatraFrameActivity menu;
    private Intent gameIntent;

    @Test
    public void firstEnglishCardStartsGameAndEngineGetsItsCalls() throws Exception {
        // The accelerometer is registered with the shadow sensor manager before the game starts,
        // so the game has a sensor to listen to and the test can send events to its listeners.
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        ActivityController<GaltaTraActivity> controller = startGame();
        GaltaTraActivity game = controller.get();

        // The first card, at position 1, asks for set6 in en-US.
        assertEquals("set6", gameIntent.getStringExtra(GaltaTraActivity.STARTING_SET_KEY));
        assertEquals("en-US", gameIntent.getStringExtra(GaltaTraActivity.STARTING_LANGUAGE_KEY));
        // The engine must receive the same asset and prefs folders that AssetUnpacker computes for
        // the language.
        assertEquals(AssetUnpacker.getAssetPath(game, "en-US"), engine("assetPath"));
        assertEquals(AssetUnpacker.getPrefsPath(game, "en-US"), engine("prefsPath"));
        assertEquals("set6", engine("set"));
        assertEquals("en-US", engine("language"));
        // Every engine value is text, so the set count is compared as a string.
        assertEquals(String.valueOf(Language.LANGUAGE_ENGLISH.getNumberOfSets()), engine("numberOfSets"));
        assertEquals("user1", engine("user"));
        assertEquals(View.VISIBLE, game.findViewById(R.id.glSurfaceView).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.rotate).getVisibility());

        game.onBackPressed();
        // The back press is forwarded to the engine, which counts it.
        awaitEngine("backPresses", "1");
        // The device turned a quarter to the left: the orientation listener gets 270 degrees.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{9.8f, 0f, 0f}).build());
        awaitEngine("orientation", "270");
        // Pausing and then resuming the activity must reach the engine as a paused flag of 1 and
        // then 0.
        controller.pause();
        awaitEngine("paused", "1");
        controller.resume();
        awaitEngine("paused", "0");
    }

    @Test
    public void aDuplicateLaunchLeavesTheGameAndADesktopGameReleasesItsSensors() throws Exception {
        // The system feature is set before startGame, so the game sees it from the moment it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<GaltaTraActivity> controller = startGame();

        // The launcher relaunches onto the task: the duplicate closes itself at once.
        ActivityController<GaltaTraActivity> duplicate = Robolectric.buildActivity(GaltaTraActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Marking the new activity as not the task root is what makes it a duplicate launch.
        shadowOf(duplicate.get()).setIsTaskRoot(false);
        duplicate.create();
        assertTrue(duplicate.get().isFinishing());
        duplicate.destroy();
        // The first game is still the activity the static getActivity reports.
        assertEquals(controller.get(), GaltaTraActivity.getActivity());
        // Showing settings and passing the gate checks that the surviving game still opens its
        // dialogs.
        GaltaTraNativeInterface.showSettings();
        passGate().dismiss();

        // The sensor listeners stay registered while the game lives and are gone once it is
        // destroyed.
        assertFalse(sensors.getListeners().isEmpty());
        controller.destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void aBlankLineInTheAssetListIsSkipped() throws Exception {
        // A zip whose entries sit under assets/ serves as an APK that AssetManager can read.
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "assets.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/version.info"));
            // The version.info listing names one file per line, with an empty line between the two
            // names.
            out.write("a.txt\n\nb.txt\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("assets/a.txt"));
            // The entries can stay empty, because only their presence as files is checked.
            out.putNextEntry(new ZipEntry("assets/b.txt"));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        File folder = new File(apk.getParentFile(), "unpacked");
        // Both listed files must appear in the folder even though the listing holds a blank line.
        AssetUnpacker.unpackAssets(assets, folder);
        assertTrue(new File(folder, "a.txt").isFile());
        assertTrue(new File(folder, "b.txt").isFile());
    }

    @Test
    public void inGameSettingsChangeProfileFontAndResetThroughTheView() throws Exception {
        startGame();
        GaltaTraNativeInterface.showSettings();
        SettingsDialog settings = (SettingsDialog) passGate();

        // The user2 button switches the engine to the second profile.
        settings.findViewById(R.id.user2Button).performClick();
        awaitEngine("user", "user2");
        Spinner fonts = settings.findViewById(R.id.menuTypefaceSpinner);
        // Picks the next font and wraps at the end: with 2 fonts and position 1 selected, (1 + 1)
        // % 2 = 0.
        int other = (fonts.getSelectedItemPosition() + 1) % fonts.getCount();
        fonts.setSelection(other);
        // The engine receives the typeface name of the chosen item.
        awaitEngine("font", ((LSTypeface) fonts.getItemAtPosition(other)).getTypeface());
        // Reset reaches the engine exactly once and closes the settings dialog.
        settings.findViewById(R.id.reset).performClick();
        awaitEngine("resets", "1");
        assertFalse(settings.isShowing());
    }

    @Test
    public void afterAGameStartMenuSettingsListTheUnpackedFonts() throws Exception {
        startGame();
        menu.findViewById(R.id.settings_button).performClick();
        // The menu's settings button also goes through the parental gate before the settings open.
        Spinner fonts = passGate().findViewById(R.id.menuTypefaceSpinner);

        Set<String> listed = new HashSet<>();
        for (int i = 0; i < fonts.getCount(); i++) {
            listed.add(((LSTypeface) fonts.getItemAtPosition(i)).getTypeface());
        }
        // Each entry under the unpacked fnt folder of en-US counts as one font.
        String[] unpacked = new File(AssetUnpacker.getAssetPath(menu, "en-US"), "fnt").list();
        // At least two folders must exist, so matching them against the spinner means more than a
        // single entry.
        assertTrue(unpacked.length >= 2);
        assertEquals(new HashSet<>(Arrays.asList(unpacked)), listed);
    }

    /**
     * Opens the menu, taps its first card and starts the game it asks for; returns once the
     * loading spinner is gone.
     */
    private ActivityController<GaltaTraActivity> startGame() throws Exception {
        // setupActivity runs the menu through create, start and resume; the idle then lets the
        // card list lay out.
        menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        idle();
        tap(menu.findViewById(R.id.item_list), 1);
        // The menu starts the game for a result, so the intent is taken from the for-result queue.
        gameIntent = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(GaltaTraActivity.class.getName(), gameIntent.getComponent().getClassName());

        ActivityController<GaltaTraActivity> controller = Robolectric.buildActivity(GaltaTraActivity.class, gameIntent).setup();
        View spinner = controller.get().findViewById(R.id.loading_progress);
        // The game is built from the menu's own intent and counts as loaded once the progress view
        // is GONE.
        await(() -> spinner.getVisibility() == View.GONE);
        assertEquals(View.GONE, spinner.getVisibility());
        return controller;
    }

    /** A tap on the list's card at position, as OnItemTouchListener watches for it. */
    private static void tap(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        View card = list.getLayoutManager().findViewByPosition(position);
        // The tap point is the centre of the card.
        float x = card.getLeft() + card.getWidth() / 2f;
        float y = card.getTop() + card.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up share down time t, with the up 50 ms later: a short tap the list's touch
        // listener reacts to.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Presses 3, 6 and 9 on the showing parental gate; returns the dialog it opens. */
    static Dialog passGate() {
        idle();
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate instanceof ParentalGateDialog && gate.isShowing());
        // Pressing 3, 6 and 9 on the gate's keypad is the answer these tests use to pass it.
        for (int id : new int[]{R.id.button3, R.id.button6, R.id.button9}) {
            gate.findViewById(id).performClick();
        }
        idle();
        Dialog opened = ShadowDialog.getLatestDialog();
        // The gate must be closed, and a different dialog must now be open and showing.
        assertTrue(!gate.isShowing() && opened != gate && opened.isShowing());
        return opened;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The engine works on the GL thread and answers through the main looper. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, about 5 s in all, running main-looper tasks each
        // round. It returns quietly on timeout, so callers assert afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
    }

    private static void awaitEngine(String key, String value) throws InterruptedException {
        await(() -> value.equals(engine(key)));
        // The key is the assertion message, so a failure names the engine field that differed.
        assertEquals(key, value, engine(key));
    }

    private static String engine(String key) {
        // Each line is key=value. For key "set" and the line "set=set6", the prefix "set=" matches
        // and substring(4) gives "set6". The trailing = keeps "user" from matching a longer key. A
        // missing key yields null, which never equals the awaited value.
        for (String line : GaltaTraNativeInterface.engineState().split("\n")) {
            if (line.startsWith(key + "=")) {
                return line.substring(key.length() + 1);
            }
        }
        return null;
    }
}
