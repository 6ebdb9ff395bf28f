/*
 * Tests the WelvelinKit support library inside a Robolectric app context, mostly by checking the
 * lines it writes under its tag. The cases cover: one-time initialization, the app-configuration
 * check falling back to parameters saved in a file, the location collector without Play services,
 * and the version, user-agent, permission and store-link helpers. They also cover screen rules
 * driven by resource qualifiers, the file, resource and stream helpers, the online check and the
 * logger's on/off switch. Several calls answer on other threads, so the tests wait with latches or
 * with loops that idle the main looper and sleep.
 */
package com.welvelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.galtatra.R;
import com.welvelin.android.base.WelvelinKit;
import com.welvelin.android.configuration.appconfig.AppConfig;
import com.welvelin.android.configuration.appconfig.AppConfigResult;
import com.welvelin.android.configuration.base.AppConfigurationReason;
import com.welvelin.android.utility.AppUtils;
import com.welvelin.android.utility.DeviceUtils;
import com.welvelin.android.utility.FileUtils;
import com.welvelin.android.utility.IOUtils;
import com.welvelin.android.utility.NetworkUtil;
import com.welvelin.android.utility.location.LocationCollector;
import com.welvelin.android.utility.logger.Logger;
import com.welvelin.android.utility.logger.Logger.LogType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class KitTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks only at lines under the kit's tag and matches by prefix, so a test can check the fixed
     * start of a message.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("WelvelinKit").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    @Test
    public void initializeCallsListenerOnceWithoutAdvertisingId() throws Exception {
        WelvelinKit kit = WelvelinKit.getInstance();
        // Before initialize the advertising id is null, and the call logs a hint to initialize
        // first.
        assertNull(kit.getAdvertisingId());
        assertTrue(logged("Advertising Id cannot be retrieved. Initialize WelvelinKit first."));
        CountDownLatch initialized = new CountDownLatch(1);
        kit.initialize(context, initialized::countDown);
        // The listener may run on another thread, so a latch with a ten-second limit waits for it.
        assertTrue(initialized.await(10, TimeUnit.SECONDS));
        // In this environment the id is still null after initialization.
        assertNull(kit.getAdvertisingId());

        CountDownLatch again = new CountDownLatch(1);
        kit.initialize(context, again::countDown);
        assertTrue(logged("WelvelinKit already initialized"));
        // The second initialize only logs, and its listener has not run, so the latch count is
        // still 1.
        assertEquals(1, again.getCount());
    }

    @Test
    public void appConfigCheckFallsBackToSavedParametersInBothForms() throws Exception {
        // Checks run one after another: this one waits for the app's own check at start, which may save parameters.
        AppConfig.getInstance().check(context, "unknown.app", "release");
        Map<String, Map<String, Object>> saved = new HashMap<>();
        saved.put("app", new HashMap<>(Collections.singletonMap("trialButtonTitle-en-US", "Try it")));
        // Saves a map of maps under the file name the check falls back to. The outer key "app"
        // holds one parameter.
        FileUtils.saveObjectToFile(context, "appconfigparameters", saved);

        // An unknown app id ends in ERROR, yet the result carries the saved parameters.
        AppConfigResult result = AppConfig.getInstance().check(context, "unknown.app", "release");
        assertEquals(AppConfigurationReason.ERROR, result.getReason());
        assertEquals(saved, result.getParameters());
        // The form without a listener posts its notice to the main looper. Idling lets that run
        // and log.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("AppConfigurationListener is not provided"));

        AppConfigResult[] answer = new AppConfigResult[1];
        AppConfig.getInstance().check(context, "unknown.app", "release", r -> answer[0] = r);
        // The callback form answers later. The loop waits up to 500 × 20 ms, about ten seconds,
        // for answer[0] to be set.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(AppConfigurationReason.ERROR, answer[0].getReason());
        assertEquals(saved, answer[0].getParameters());

        // a 200 whose "app" is no object doesn't replace them
        result = AppConfig.getInstance().check(context, "unparsable.app", "release");
        assertEquals(AppConfigurationReason.ERROR, result.getReason());
        assertEquals(saved, result.getParameters());
    }

    @Test
    public void locationCollectorStopsWithoutPlayServices() throws Exception {
        // getInstance before initialize throws the collector's initialization exception.
        assertThrows(LocationCollector.LocationCollectorInitializationException.class, LocationCollector::getInstance);
        LocationCollector.initialize(context);
        assertTrue(logged("Google Play service is not available (status=9)"));
        LocationCollector collector = LocationCollector.getInstance();
        // Activation refuses while the user is opted out, which is the starting state here.
        collector.activate();
        assertTrue(logged("Location collection is opted out. Won't start location collection."));
        // Without Play services there is no client: opting in or out stops there.
        collector.optInOut(true);
        // The opt-in flag still follows each call, even though no collection starts.
        assertTrue(collector.isOptedIn());
        collector.optInOut(false);
        assertFalse(collector.isOptedIn());
    }

    @Test
    public void appUtilsVersionAgentPermissionAndMarketLink() {
        assertEquals("2.6.5", AppUtils.getApplicationVersion(context));
        // With an empty name the app_name string fills the trailing parentheses, and a given name
        // replaces it. Both end with the app version.
        String agent = AppUtils.getAnalyticsUserAgent(context, "");
        assertTrue(agent.startsWith("WelvelinKit 1.2.0 Android "));
        assertTrue(agent.endsWith(" (" + context.getString(R.string.app_name) + " 2.6.5)"));
        assertTrue(AppUtils.getAnalyticsUserAgent(context, "Galta").endsWith(" (Galta 2.6.5)"));

        // Coarse location alone is enough for the check to pass once granted.
        assertFalse(AppUtils.isLocationAccessGranted(context));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(AppUtils.isLocationAccessGranted(context));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String web = "https://play.google.com/store/apps/details?id=com.galtatra";
        AppUtils.launchMarketForApp(activity, "com.galtatra");
        // No handler resolves either link, so nothing starts and the failure is logged.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(logged("Application not found to handle Market app link."));

        // With only the web link resolvable, the store page opens as that https link.
        addHandler(web);
        AppUtils.launchMarketForApp(activity, "com.galtatra");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());

        // Installing the store package and a handler for the market scheme makes the helper start
        // the market link instead of the web one.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        addHandler("market://details?id=com.galtatra");
        AppUtils.launchMarketForApp(activity, "com.galtatra");
        assertEquals("market://details?id=com.galtatra", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Registers a fake activity for a VIEW intent on the given URI, so the shadow package manager
     * resolves that intent.
     */
    private void addHandler(String uri) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "com.handler";
        handler.activityInfo.name = "com.handler.View";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
    }

    @Test
    public void deviceUtilsScreenRules() {
        // At mdpi one dp is one pixel, so 360 × 640 dp gives 360 × 640 px. At 160 dpi the diagonal
        // is hypot(2.25, 4) ≈ 4.59 inches.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-normal-port-mdpi");
        assertEquals(new Point(360, 640), DeviceUtils.getScreenSizePixels(context));
        assertEquals(Math.hypot(360 / 160.0, 640 / 160.0), DeviceUtils.getScreenDiagonalInches(context), 0.01);
        assertFalse(DeviceUtils.isTablet(context));
        // "+large" adds the large size bucket to the current qualifiers, and that alone turns
        // isTablet true.
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(DeviceUtils.isTablet(context));
    }

    @Test
    public void fileAndStreamRules() throws Exception {
        assertEquals("version.hashfnt/print/placeholder.txtfnt/cursive/placeholder.txt",
                FileUtils.readAssetFile(context, "version.info"));
        // A missing asset throws FileNotFoundException instead of returning null.
        assertThrows(FileNotFoundException.class, () -> FileUtils.readAssetFile(context, "missing.info"));
        // A file that was never saved reads as null and is logged rather than thrown.
        assertNull(FileUtils.readObjectFromFile(context, "never-saved"));
        assertTrue(logged("File not available"));
        // Names are looked up across resource types, drawable and colour here. An unknown or empty
        // name gives 0.
        assertEquals(R.drawable.error_border, FileUtils.getResourceByName(context, "error_border"));
        assertEquals(R.color.colorPrimary, FileUtils.getResourceByName(context, "colorPrimary"));
        assertEquals(0, FileUtils.getResourceByName(context, "no_such_resource"));
        assertEquals(0, FileUtils.getResourceByName(context, ""));

        // A read failure keeps the text read so far; the stream is closed either way.
        boolean[] closed = new boolean[1];
        // Yields the two characters of "a\n", then fails on the next read. close records that it
        // was called.
        InputStream failing = new InputStream() {
            private int position;

            @Override
            public int read() throws IOException {
                if (position < 2) {
                    return "a\n".charAt(position++);
                }
                throw new IOException("broken");
            }

            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // The line read before the failure is kept without its newline, and the stream is still
        // closed.
        assertEquals("a", IOUtils.convertInputStreamToString(failing));
        assertTrue(closed[0]);
        assertTrue(logged("Failed to convert InputStream to String."));
        // close accepts null, and an IOException thrown from close is logged instead of passed on.
        IOUtils.close(null);
        IOUtils.close(() -> {
            throw new IOException("broken");
        });
        assertTrue(logged("Failed to close stream."));
    }

    @Test
    public void networkUtilNeedsAConnectedActiveNetwork() {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The shadow's default active network counts as online.
        assertTrue(NetworkUtil.isOnline(context));
        // An active network whose state is DISCONNECTED counts as offline, and so does having no
        // active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtil.isOnline(context));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkUtil.isOnline(context));
    }

    @Test
    public void loggerUsesOneTagAndCanBeSilenced() {
        // The third argument does not become the tag. The entry goes under the kit's tag at WARN
        // level.
        Logger.log(LogType.WARNING, "warned", "OtherTag");
        assertTrue(ShadowLog.getLogsForTag("OtherTag").isEmpty());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("WelvelinKit").get(ShadowLog.getLogsForTag("WelvelinKit").size() - 1).type);
        assertTrue(logged("warned"));
        // While disabled, every log form is dropped, including the map form. finally turns logging
        // back on for the checks below and for later tests.
        Logger.setLogEnabled(false);
        try {
            Logger.log(LogType.ERROR, "silenced");
            Logger.log(Collections.singletonMap("key", 1), "not written");
            Logger.log((Map<String, Object>) null, "nothing");
        } finally {
            Logger.setLogEnabled(true);
        }
        assertFalse(logged("silenced"));
        assertFalse(logged("key=1"));
        // A map logged while enabled is written as key=value text, but the message passed with it
        // is not.
        Logger.log(Collections.singletonMap("key", 2), "not written");
        assertTrue(logged("key=2"));
        assertFalse(logged("not written"));
    }
}
