/*
 * Tests the subscription dialog and the purchase signature check. Menu subclasses the menu
 * activity to record each onFail reason while keeping the normal handling. passGate from
 * GameScreenTest opens whatever dialog sits behind the parental gate. The cases cover the plan
 * buttons and a billing failure, the shop entry from settings, a registration link that goes
 * through the launcher to the menu and loads its page in the dialog's WebView, onboarding driven
 * by the backend on first start, and Security.verifyPurchase against a freshly generated RSA key.
 */
package com.galtatra;

import static com.galtatra.GameScreenTest.passGate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.galtatra.ui.subscription.Security;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.OnboardingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Registration page, used both as the incoming link and as saved onboarding data.
     */
    private static final String URL = "https://www.learn-portal.example/register/xyz";

    /** The menu, noting what its purchase callback hears. */
    public static class Menu extends GaltatraFrameActivity {
        /**
         * Reasons in call order, with null reasons kept as entries.
         */
        final List<String> fails = new ArrayList<>();

        @Override
        public void onFail(String reason) {
            fails.add(reason);
            // Calling super keeps the menu's own failure handling, so the dialog behaves as it
            // would in the real menu.
            super.onFail(reason);
        }
    }

    @Test
    public void trialButtonOpensPlansAPlanReachesBillingAndCloseShuts() {
        Menu menu = Robolectric.setupActivity(Menu.class);
        menu.findViewById(R.id.trial_button).performClick();
        Dialog dialog = passGate();

        assertTrue(dialog instanceof SubscriptionDialog);
        // Opened from the trial button, the dialog shows the three plan buttons with their labels
        // and keeps its WebView hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.webView).getVisibility());
        int[] plans = {R.id.monthly_button, R.id.quarterly_button, R.id.yearly_button};
        int[] words = {R.string.subscription_monthly, R.string.subscription_quarterly, R.string.subscription_yearly};
        for (int i = 0; i < plans.length; i++) {
            Button plan = dialog.findViewById(plans[i]);
            assertTrue(plan.isShown());
            assertEquals(menu.getString(words[i]), plan.getText().toString());
        }
        // No store here: billing has no plans, so the purchase ends in onFail(null).
        dialog.findViewById(R.id.monthly_button).performClick();
        // singletonList(null) also proves onFail was called exactly once.
        assertEquals(Collections.singletonList(null), menu.fails);
        // A failed purchase leaves the dialog open, and only the close button shuts it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsShopOpensTheDialogWithoutASecondGate() {
        GaltatraFrameActivity menu = Robolectric.setupActivity(GaltatraFrameActivity.class);
        menu.findViewById(R.id.settings_button).performClick();
        Dialog settings = passGate();
        // Shop closes settings and shows the subscription dialog as the latest one, so no second
        // gate came in between.
        settings.findViewById(R.id.shop_button).performClick();
        assertFalse(settings.isShowing());
        Dialog shop = ShadowDialog.getLatestDialog();
        assertTrue(shop instanceof SubscriptionDialog && shop.isShowing());
    }

    @Test
    public void registrationLinkOpensAppOnTheDialogWithItsPage() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
        // The launcher handles the VIEW link by starting the menu. The recorded intent is replayed
        // to build that menu with the link on it.
        GaltaTraVideoActivity launcher = Robolectric.buildActivity(GaltaTraVideoActivity.class, link).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class, next).setup().get();
        Dialog dialog = passGate();

        assertTrue(dialog instanceof SubscriptionDialog);
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // When opened from a link, the dialog shows the WebView loaded with exactly the incoming
        // URL.
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // The page's own links: web pages stay in the dialog, others go to the system.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.learn-portal.example/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@learn-portal.example"));
        // The mail link is handed on as a VIEW intent started from the menu.
        Intent mail = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:help@learn-portal.example", mail.getDataString());
    }

    @Test
    public void firstStartOnlineShowsTheBackendsOnboardingAsItSays() throws InterruptedException {
        // The first start registers in the background; the backend's answer says: show its page,
        // full screen, with a close button.
        for (int i = 0; i < 250 && !OnboardingUtil.isFullScreen(); i++) {
            Thread.sleep(20);
        }
        Robolectric.setupActivity(GaltatraFrameActivity.class);
        // Half a second of looper time lets the menu's delayed onboarding check show the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SubscriptionDialog && dialog.isShowing());
        assertEquals("https://www.learn-portal.example/welcome/", shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
        // Full screen is checked as one bit in the window's layout flags.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.closeButton).getVisibility());

        // Overwriting the saved onboarding data changes what the next menu shows. With these
        // values the close button is hidden.
        OnboardingUtil.saveOnboardingData("true", "false", URL, "false", "false");
        try {
            Robolectric.setupActivity(GaltatraFrameActivity.class);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).getVisibility());
        } finally {
            // Saving nulls in finally clears the onboarding data again, even if an assertion
            // fails.
            OnboardingUtil.saveOnboardingData(null, null, null, null, null);
        }
    }

    @Test
    public void verifyPurchaseAcceptsOnlyAValidSignatureUnderTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        // The signature covers the UTF-8 bytes of this exact string, and verifyPurchase is given
        // the same string.
        String data = "{\"productId\":\"com.nonconsumable.monthly1.br\"}";
        // The signing algorithm has to match the one verifyPurchase checks with, or even the valid
        // case would fail.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, data, signature));
        // Changing one word of the data breaks verification. An empty signature is expected to
        // yield false rather than an exception.
        assertFalse(Security.verifyPurchase(key, data.replace("monthly", "yearly"), signature));
        assertFalse(Security.verifyPurchase(key, data, ""));
        try {
            // A key that cannot be decoded is expected to surface as an IOException instead of a
            // false result.
            Security.verifyPurchase("AAAA", data, signature);
            fail("an undecodable key must throw");
        } catch (IOException expected) {
        }
    }
}
