/*
 * Checks when a purchase leads to an in-app review request. The request is detected by the failure
 * line the review flow logs when no store is present. A recorded purchase is written into
 * SharedPreferences, and the purchase callback is then called directly on the menu or on the game
 * screen. Pairing a waitForReview that must find nothing with a following one that must succeed
 * pins down the delay before the request.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.galtatra.ui.languagechooser.Language;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /** Without a Play Store the review request fails, which the app logs. */
    private static boolean reviewRequested() {
        return ShadowLog.getLogsForTag("WelvelinKit").stream()
                .anyMatch(item -> item.msg.equals("Failed to receive result from review flow"));
    }

    private static boolean waitForReview(int seconds) throws InterruptedException {
        // Moves the paused looper clock forward so the delayed review request can start, then
        // polls real time for its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // The review result arrives from another thread. Up to 100 × 20 ms, about two seconds, is
        // allowed for it to reach the looper and be logged.
        for (int i = 0; i < 100 && !reviewRequested(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reviewRequested();
    }

    /** A purchase the store's history records, kept as InappHelper keeps it. */
    private static void purchaseRecorded() {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
                .putStringSet("iapListKey", Collections.singleton("com.galtatra.inapppurchase")).commit();
    }

    @Test
    public void purchaseRestartsMenuWithReviewFlagWhichAsksForReview() throws Exception {
        GaltatraFrameActivity menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        purchaseRecorded();
        menu.onPurchased("com.galtatra.inapppurchase");
        // With a recorded purchase the menu is expected to finish and start a fresh copy of
        // itself. That intent is replayed below.
        assertTrue(menu.isFinishing());
        Intent restart = shadowOf(menu).getNextStartedActivity();
        Robolectric.buildActivity(GaltatraFrameActivity.class, restart).setup();
        // Nothing is logged after 4 s of looper time but something is by 5 s, so the restarted
        // menu asks for a review within that one-second window.
        assertFalse(waitForReview(4));
        assertTrue(waitForReview(1));
    }

    @Test
    public void gamePurchaseAsksForReviewButUnpaidPurchaseOrPlainStartDoesNot() throws Exception {
        GaltatraFrameActivity menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        // A null product id counts as no purchase. The menu neither finishes nor restarts, and six
        // seconds bring no review request.
        menu.onPurchased(null);
        assertFalse(menu.isFinishing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(waitForReview(6));

        purchaseRecorded();
        GaltaTraActivity game = Robolectric.buildActivity(GaltaTraActivity.class,
                GaltaTraActivity.showActivity(menu, Language.LANGUAGE_ENGLISH.getAssetCode(), "set1")).setup().get();
        game.onPurchased("com.galtatra.inapppurchase");
        // On the game screen the purchase hides the rotate view.
        assertEquals(View.GONE, game.findViewById(R.id.rotate).getVisibility());
        // Here the request comes between 9 and 10 seconds of looper time.
        assertFalse(waitForReview(9));
        assertTrue(waitForReview(1));
    }
}
