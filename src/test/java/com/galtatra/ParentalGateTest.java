/*
 * Checks the parental gate in front of the settings button, and provides gate helpers that other
 * tests reuse. startMenu lets the menu's start-up work finish, gate waits for the gate dialog, and
 * press clicks a sequence on the latest dialog and returns whatever is latest afterwards. passGate
 * combines the two. The gate is expected to open its target once 3, 6 and 9 have each been pressed
 * in any order. A wrong digit or the close button shuts it without opening anything.
 */
package com.galtatra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.galtatra.ui.parentalgate.ParentalGateDialog;
import com.galtatra.ui.settings.SettingsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ParentalGateTest {

    @Test
    public void threeSixNineInAnyOrderOpenTheTarget() {
        GaltatraFrameActivity menu = startMenu();
        menu.findViewById(R.id.settings_button).performClick();
        Dialog gate = gate();
        // 9, 3, 6 out of order still opens settings.
        assertTrue(press(R.id.button9, R.id.button3, R.id.button6) instanceof SettingsDialog);
        assertFalse(gate.isShowing());
    }

    @Test
    public void wrongButtonOrCloseShutTheGateAndARepeatCountsOnce() {
        GaltatraFrameActivity menu = startMenu();
        menu.findViewById(R.id.settings_button).performClick();
        Dialog gate = gate();
        // A repeated 3 counts only once, so 3, 3, 6 leaves the gate open and waiting for 9.
        press(R.id.button3, R.id.button3, R.id.button6);
        assertTrue(gate.isShowing());
        press(R.id.button5);
        assertFalse(gate.isShowing());
        // The shut gate is still the latest dialog, which proves the wrong digit opened nothing.
        assertSame(gate, ShadowDialog.getLatestDialog());

        menu.findViewById(R.id.settings_button).performClick();
        gate = gate();
        press(R.id.closeButton);
        assertFalse(gate.isShowing());
        assertSame(gate, ShadowDialog.getLatestDialog());
    }

    /**
     * Starts the menu and lets its first snap and onboarding check (half a second later) run, so
     * no onboarding dialog comes up among the dialogs a test opens.
     */
    static GaltatraFrameActivity startMenu() {
        GaltatraFrameActivity menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        idle(2000);
        return menu;
    }

    /** Passes the showing gate with 3, 6 and 9; returns the dialog it opens. */
    static Dialog passGate() {
        Dialog gate = gate();
        Dialog opened = press(R.id.button3, R.id.button6, R.id.button9);
        // opened != gate checks that the gate led to another dialog rather than only closing.
        assertTrue(!gate.isShowing() && opened != gate && opened.isShowing());
        return opened;
    }

    private static Dialog gate() {
        // Gives the click that opens the gate 100 ms of looper time, so a gate shown through
        // posted or delayed work is in place before it is read.
        idle(100);
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate instanceof ParentalGateDialog && gate.isShowing());
        return gate;
    }

    /** Presses the buttons on the latest dialog; returns the latest dialog after that. */
    private static Dialog press(int... ids) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Every click goes to the dialog that was latest before the first press, even if an
        // earlier press has already opened another one.
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        idle(100);
        return ShadowDialog.getLatestDialog();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
