/*
 * Robolectric tests that start the real application and check its backend traffic. They check
 * registration and validation, dynamic cards, the background thread pool, the configured trial
 * title, downloads and key chain failures. Server effects are checked by reading the request log
 * at Servers.LOG. UI effects are checked by idling the main looper so posted results are
 * delivered. The helpers await, tap and passParentalGate carry out that polling and input for
 * every test.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.host.AndroidKeyStoreProvider;
import com.galtatra.host.HostApplication;
import com.galtatra.host.Servers;
import com.galtatra.ui.ThirdPartyGameActivity;
import com.galtatra.ui.subscription.CredentialStore;
import com.galtatra.ui.subscription.DownloadFile;
import com.galtatra.ui.subscription.SubscriptionDialog;
import com.galtatra.utils.AsyncTask;
import com.galtatra.utils.DynamicCardUtil;
import com.galtatra.utils.LSUserHandlerUtil;
import com.galtatra.utils.OnboardingUtil;
import com.galtatra.utils.SettingsUtil;
import com.galtatra.utils.keychain.KeyChainException;
import com.welvelin.android.configuration.base.AppConfigurationHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * The running test application, used for its shared preferences and to rerun onCreate as a
     * fresh app start.
     */
    private final HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled up to 500 times, idling the main looper and sleeping 20 ms each
        // round, so it waits roughly ten seconds before the final assert fails. Without idling,
        // results posted to the main thread, such as onPostExecute, would never run.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String serverLog() {
        try {
            return Files.readString(Servers.LOG.toPath());
        } catch (IOException e) {
            // A missing or unreadable log reads as empty, so await keeps polling rather than
            // failing while the log has not been written yet.
            return "";
        }
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // View.getX and getY are relative to the parent, so the event is aimed at the view's
            // centre in parent coordinates. For a view at x 100 with width 50, that is x 125. The
            // event is dispatched to the parent so its normal hit testing routes it.
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getX() + view.getWidth() / 2f, view.getY() + view.getHeight() / 2f, 0);
            ((View) view.getParent()).dispatchTouchEvent(event);
            // MotionEvent.obtain draws from a pool, so each event is recycled once it has been
            // dispatched.
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void passParentalGate() {
        for (int button : new int[] {R.id.button3, R.id.button6, R.id.button9}) {
            // The buttons are clicked in this order on the most recently shown dialog, which these
            // tests treat as solving the parental gate.
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first start's registration has stored its answer (the teacher flag comes last). */
    private boolean registered() {
        // The raw preferences file behind the key chain is read only for the key's presence, since
        // the stored values are encrypted.
        return app.getSharedPreferences("KeyChain", Context.MODE_PRIVATE).contains("teacherValid");
    }

    @Test
    public void firstStartRegistersLaterStartValidates() throws Exception {
        CredentialStore store = GaltaTraApplication.getCredentialStore();
        // This waits until registration has stored its answer and the onboarding flag has turned
        // full screen.
        await(() -> registered() && OnboardingUtil.isFullScreen());
        CredentialStore.Credentials credentials = store.getCredentials();
        // The log line must name the exact id the app stored, which ties the stored credentials to
        // the registration request.
        assertTrue(serverLog().contains(" 200 registered " + credentials.getId() + "\n"));
        assertFalse(store.isTeacherValid());
        assertFalse(GaltaTraApplication.getInappHelper().isFullversion());
        // kept encrypted
        assertNotEquals(credentials.getSub(), app.getSharedPreferences("KeyChain", Context.MODE_PRIVATE).getString("sub", null));
        assertTrue(OnboardingUtil.showScreen());
        assertEquals("https://www.learn-portal.example/welcome/", OnboardingUtil.urlToShow());

        // the store's purchase flow ends without a purchase: the billing report goes to the backend
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", 1)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>())
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>()));
        // The cancelled purchase (RESPONSE_CODE 1) with empty lists is reported with saved and
        // current state both false, an empty IAP list and new_purchase=true.
        await(() -> serverLog().contains("/api/debug-iap.php?device=Android&app_version=2.6.5&saved_state=false&current_state=false&iap_list=&new_purchase=true 200"));

        // Clearing the first-start flag and rerunning onCreate makes the next start validate
        // instead of register. The request carries the stored id and sub, and the server answers
        // denied, which ends the full-screen onboarding.
        LSUserHandlerUtil.setFirstStartFalse();
        app.onCreate();
        await(() -> serverLog().contains("&id=" + credentials.getId() + "&sub=" + credentials.getSub() + "& 200 denied") && !OnboardingUtil.isFullScreen());
        assertFalse(OnboardingUtil.showScreen());
        // After a denied validation, the teacher flag stays false.
        assertFalse(GaltaTraApplication.getCredentialStore().isTeacherValid());
    }

    @Test
    public void dynamicCardsShowTheirImagesAndOpenGameOrSubscription() throws Exception {
        // This waits until the backend's two en-US cards have been fetched before the menu is
        // built.
        await(() -> DynamicCardUtil.getDynamicCards("en-US").size() == 2);
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        RecyclerView list = menu.findViewById(R.id.item_list);
        // The two cards sit at positions 7 and 8 of the ten adapter items.
        assertEquals(6 + 2 + 2, list.getAdapter().getItemCount());

        // RecyclerView only binds laid-out rows, so the list is scrolled and idled before
        // findViewByPosition can return the row.
        list.scrollToPosition(8);
        shadowOf(Looper.getMainLooper()).idle();
        View free = list.getLayoutManager().findViewByPosition(8);
        assertEquals("Puzzle", ((TextView) free.findViewById(R.id.item_text)).getText().toString());
        ImageView image = free.findViewById(R.id.tile_content);
        // The two card images differ in width, 48 here and 32 for the paid card, so the checks
        // prove each tile got its own URL's bitmap.
        await(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);
        tap(free);
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(ThirdPartyGameActivity.class.getName(), game.getComponent().getClassName());
        // A free card opens the game activity with the card's link as urlKey.
        assertEquals("https://api.service.example/games/puzzle/", game.getStringExtra("urlKey"));

        list.scrollToPosition(7);
        shadowOf(Looper.getMainLooper()).idle();
        View paid = list.getLayoutManager().findViewByPosition(7);
        ImageView paidImage = paid.findViewById(R.id.tile_content);
        await(() -> paidImage.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) paidImage.getDrawable()).getBitmap().getWidth() == 32);
        tap(paid);
        passParentalGate();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SubscriptionDialog);
        // A paid card goes through the parental gate to the subscription dialog and starts no
        // activity.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void backgroundTasksShareThreeWorkerThreads() throws Exception {
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        Set<Thread> workers = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            new AsyncTask<Void, Void>(menu) {
                @Override
                protected Void doInBackground(Void... params) {
                    workers.add(Thread.currentThread());
                    done.countDown();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                }
            }.execute();
            // Each task is awaited before the next is started, so the tasks run one after another.
            // The assert below therefore bounds how many distinct worker threads serve them, not
            // how many run at once.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        assertTrue(workers.size() <= 3);
    }

    @Test
    public void trialButtonShowsTheConfiguredTitle() throws Exception {
        // The kit's HTTP client (and cache) outlives each test's app, so a start after other tests gets a 304
        // without saved parameters; as after the system cleared the app's cache, the next start gets it afresh.
        AppConfigurationHttpClient.getHttpClient(app).cache().evictAll();
        // Rerunning onCreate fetches the app configuration again, now that the cache is empty.
        app.onCreate();
        // The configured title contains HTML markup.
        await(() -> "Try <b>7 days</b> free".equals(SettingsUtil.getTrialButtonTitle(GaltaTraApplication.localeManager.getMenuLanguage())));
        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class).setup().get();
        // The button shows the markup rendered, so its plain text keeps the words and drops the
        // tags.
        assertEquals("Try 7 days free", ((Button) menu.findViewById(R.id.trial_button)).getText().toString());
    }

    @Test
    public void downloadFileGivesTheBodyOrNull() throws Exception {
        // The downloaded body must be byte-for-byte as long as the file the server serves.
        assertEquals(Files.size(Path.of("stubs/server/data/cards/music.png")),
                new DownloadFile().execute("https://api.service.example/cards/music.png").get().size());
        // A URL the server fails on gives null rather than an empty body.
        assertNull(new DownloadFile().execute("https://media.assets.example/android/android-xx-XX.zip").get());
    }

    @Test
    public void credentialStoreFailsWithoutTheKeystore() throws Exception {
        await(this::registered);
        // Without the keystore provider, opening the encrypted key chain fails. A new store is
        // built because the shared one has already opened its key chain and keeps it.
        Security.removeProvider("AndroidKeyStore");
        try {
            CredentialStore store = new CredentialStore(app);
            // getCredentials swallows the KeyChainException and returns null, while the setter and
            // the flag read let it through.
            assertNull(store.getCredentials());
            assertThrows(KeyChainException.class, () -> store.setCredentials("sub", "id"));
            assertThrows(KeyChainException.class, store::isTeacherValid);
        } finally {
            // The provider is registered again even if an assert fails, so the tests that follow
            // still have a keystore.
            AndroidKeyStoreProvider.register();
        }
        // the device keystore loses the key: the stored flag can't be read, so no teacher access
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.deleteEntry("GALTATRA");
        // The shared store's key chain is already open, but without the key its stored flag cannot
        // be decrypted, so the read throws.
        assertThrows(KeyChainException.class, GaltaTraApplication.getCredentialStore()::isTeacherValid);
        // The full version stays off when the teacher flag cannot be read.
        assertFalse(GaltaTraApplication.getInappHelper().isFullversion());
    }
}
