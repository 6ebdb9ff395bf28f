/*
 * Drives the first-start onboarding in Robolectric. firstStartOffline marks the network
 * unavailable, starts the menu, advances the main looper one second until StartDialog shows, and
 * continues to step 2. Each test then works on the latest shown dialog through ShadowDialog: it
 * clicks buttons and idles the looper so posted work runs, then asserts which dialog follows, what
 * LSUserHandlerUtil has saved and whether any permission was requested. With the German qualifier
 * step 3 is expected to end in the language chooser, while on the default English device it stops
 * there.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.FacebookActivity;
import com.galtatra.host.HostApplication;
import com.galtatra.ui.languagechooser.LanguageChooserDialog;
import com.galtatra.ui.onboarding.StartDialog;
import com.galtatra.ui.onboarding.StartDialogStep2;
import com.galtatra.ui.onboarding.StartDialogStep3;
import com.galtatra.utils.LSUserHandlerUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** A fresh app is a first start; offline, the menu shows StartDialog, whose continue opens step 2. */
    private static GaltatraFrameActivity firstStartOffline() {
        ((HostApplication) RuntimeEnvironment.getApplication()).setNetworkAvailable(false);
        GaltatraFrameActivity menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        // Robolectric's main looper is paused, so the clock must move forward before delayed work
        // such as showing the start dialog runs. Reading the latest dialog any earlier would find
        // none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog start = ShadowDialog.getLatestDialog();
        assertTrue(start instanceof StartDialog && start.isShowing());
        start.findViewById(R.id.continue_button).performClick();
        // Continue must close the start dialog itself before step 2 becomes the latest dialog, so
        // both states are checked.
        assertFalse(start.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() instanceof StartDialogStep2);
        return menu;
    }

    /**
     * Clicks a view in the given dialog, then idles the looper so work the click posted, such as
     * showing the next dialog, runs before the caller asserts. idle does not advance the clock, so
     * delayed tasks stay pending.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "de")
    public void firstStartOfflineOnboardsAndOpensLanguageChooser() {
        firstStartOffline();
        Dialog step2 = ShadowDialog.getLatestDialog();
        EditText email = step2.findViewById(R.id.emailTextView);
        email.setText("not an email");
        // An invalid address must keep step 2 open and swap the field's background to the
        // error_border drawable. getCreatedFromResId reports which resource the background came
        // from.
        click(step2, R.id.continueButton);
        assertEquals(R.drawable.error_border, shadowOf(email.getBackground()).getCreatedFromResId());
        assertTrue(step2.isShowing());
        // Changing the text alone, before any click, is expected to bring back a plain colour
        // background, so the error state clears as the user edits.
        email.setText("parent@mail.example.com");
        assertTrue(email.getBackground() instanceof ColorDrawable);
        click(step2, R.id.continueButton);
        // A valid address is saved through LSUserHandlerUtil before step 2 closes.
        assertEquals("parent@mail.example.com", LSUserHandlerUtil.getSavedUserEmail());
        assertFalse(step2.isShowing());

        Dialog step3 = ShadowDialog.getLatestDialog();
        assertTrue(step3 instanceof StartDialogStep3);
        click(step3, R.id.continueButton);
        assertFalse(step3.isShowing());
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser instanceof LanguageChooserDialog && chooser.isShowing());
        // Only once step 3 leads to the chooser is the first-start flag expected to be cleared.
        assertFalse(LSUserHandlerUtil.isFirstStart());
    }

    @Test
    @Config(qualifiers = "de")
    public void facebookCancelStaysFailureMovesOnAndStep3NeedsNoStoragePermission() {
        GaltatraFrameActivity menu = firstStartOffline();
        Dialog step2 = ShadowDialog.getLatestDialog();
        // The login button starts the SDK's login activity for a result from the menu. The shadow
        // records that start instead of launching it.
        click(step2, R.id.fb_login_button);
        ShadowActivity.IntentForResult login = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        // The cancelled result goes back through the menu's result handling. The callback is
        // expected to log a cancel line and leave step 2 open, so the user can try again.
        shadowOf(menu).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("WelvelinKit").stream().anyMatch(item -> item.msg.equals("FB On cancel")));
        assertTrue(step2.isShowing());

        click(step2, R.id.fb_login_button);
        login = shadowOf(menu).getNextStartedActivityForResult();
        // An OK result without the login's data is a failed login.
        shadowOf(menu).receiveResult(login.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(step2.isShowing());
        // A failed login still moves on to step 3, and the saved email stays empty.
        assertEquals("", LSUserHandlerUtil.getSavedUserEmail());
        Dialog step3 = ShadowDialog.getLatestDialog();
        assertTrue(step3 instanceof StartDialogStep3);

        // From API 30 step 3 opens the chooser without the storage permission.
        click(step3, R.id.skipButton);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LanguageChooserDialog);
        // A null last requested permission means the menu made no permission request of any kind.
        assertNull(shadowOf(menu).getLastRequestedPermission());
    }

    @Test
    public void skipLeadsToStep3AndAnEnglishDeviceGetsNoChooser() {
        GaltatraFrameActivity menu = firstStartOffline();
        Dialog step2 = ShadowDialog.getLatestDialog();
        click(step2, R.id.skipButton);
        assertFalse(step2.isShowing());
        assertEquals("", LSUserHandlerUtil.getSavedUserEmail());
        Dialog step3 = ShadowDialog.getLatestDialog();
        assertTrue(step3 instanceof StartDialogStep3 && step3.isShowing());
        click(step3, R.id.continueButton);
        assertFalse(step3.isShowing());
        // assertSame proves no new dialog was shown after continue on an English device. The
        // closed step 3 is still the latest dialog.
        assertSame(step3, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(menu).getLastRequestedPermission());
    }
}
