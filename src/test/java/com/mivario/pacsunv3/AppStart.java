/*
 * Builds a fresh app for each test against local servers. The constructor resets the statics that
 * an earlier test in this JVM filled. It then starts the analytics backend and tracking server and
 * writes the analytics SDK's URL preferences into the app's data folder. Only then does it launch
 * the launcher activity. The order matters: the application is created lazily by
 * RuntimeEnvironment.getApplication(), so everything it reads at start must exist before that
 * call. Tests then advance the main looper with run or runUntil and must call stop, since the
 * servers and Koin's context outlive this object.
 */
package com.mivario.pacsunv3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.koin.core.context.ContextFunctionsKt;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.aldabex.client.SdkClient;
import app.analytics.FollowAnalytics;
import app.analytics2.SdkState;
import app.host.main.AnalyticsBridge;

import stubs.analytics.AnalyticsBackend;
import stubs.tracking.TrackingServer;

/**
 * Starts the app as Android does, with the SDKs' replacement servers running: Robolectric creates
 * the application that the manifest names (lazily, so that the analytics SDK's settings can point
 * it at its backend first), and the launcher intent picks the activity. Its web views are
 * LoadingWebViews (robolectric.properties).
 */
final class AppStart {
    /**
     * The local backend whose logs, sessions and requests the tests read.
     */
    final AnalyticsBackend analytics;
    final TrackingServer tracking;
    /**
     * The launcher activity must be a MainActivity, or the cast in the constructor fails.
     */
    final MainActivity activity;

    AppStart() throws Exception {
        this(application -> { });
    }

    /**
     * @param beforeLaunch what earlier runs of the app stored, given the new application before the launch
     */
    AppStart(Consumer<Application> beforeLaunch) throws Exception {
        // A new process: the SDKs, the app and FileProvider keep state in statics, which an earlier
        // test in this JVM has filled, and would otherwise keep it
        FollowAnalytics.config = null;
        AnalyticsBridge.tracker = null;
        // SdkState is a single object for the whole JVM; with contextSet false the SDK takes the
        // new application's context.
        SdkState.INSTANCE.contextSet = false;
        SdkState.INSTANCE.countryCode = null;
        // the tracking SDK's client: an empty buffer with no flush pending (Robolectric drops the
        // flush that an earlier test's client had scheduled)
        SdkClient.instance.setFlushPending(false);
        // The buffer may be null, so it is cleared only when present.
        if (SdkClient.instance.eventBuffer != null) {
            SdkClient.instance.eventBuffer.events.clear();
        }
        // Cleared so no activity from an earlier test stays reachable from the application class.
        MainApplication.mainActivity = null;
        // FileProvider keeps the folders of the first app it served; each test's app has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static of FileProvider; if it is absent, getDeclaredField throws
        // NoSuchFieldException and every launch fails.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Started before the preferences are written, since its host goes into them.
        analytics = AnalyticsBackend.start();
        analytics.addApp("YOUR_API_KEY", analytics.host(), "US");
        tracking = new TrackingServer().start();
        // The tracking SDK's features: a global one overriding its API URLs and a web view one for
        // the pages' bridge.
        tracking.setConfiguration("YOUR_ALDABEX_SITE_ID", "[{\"featureName\": \"globalConfiguration\","
                + " \"featureType\": \"global\", \"priority\": \"500\", \"keysOverride\": {"
                + "\"BASE_API_URL\": \"https://collect.vendor.example/events\","
                + " \"ERROR_REPORTING_API_URL\": \"https://errors.vendor.example/errors\"}},"
                // the pages' bridge ftr__mob: injected, taking page tokens and answering the mobile id
                + " {\"featureName\": \"webviewIntegration\", \"featureType\": \"webview\", \"priority\": \"500\","
                + " \"keysOverride\": {\"shouldInject\": \"500\", \"handleToken\": \"500\", \"getMobileId\": \"500\"}}]");
        // The SDK's stored URL settings, in the preferences file it reads, before the app exists
        Path prefs = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.july.pacsun-dataDir")
                .resolve("shared_prefs");
        // The shared_prefs folder inside the data folder that Robolectric gives this package.
        Files.createDirectories(prefs);
        // Protocol http with the backend's host as domain and an empty environment points the
        // SDK's requests at the local backend.
        Files.write(prefs.resolve("dorbevex_preferences.xml"), ("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                + "    <string name=\"com.dorbevex.prefs.key_protocol\">http</string>\n"
                + "    <string name=\"com.dorbevex.prefs.key_environment\"></string>\n"
                + "    <string name=\"com.dorbevex.prefs.key_domain\">" + analytics.host() + "</string>\n"
                + "</map>\n").getBytes(StandardCharsets.UTF_8));

        // This first call creates the lazy application, so all settings above must already be in
        // place.
        Application application = RuntimeEnvironment.getApplication();
        beforeLaunch.accept(application);
        // The launcher intent comes from the manifest; without one, getComponent throws
        // NullPointerException.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> launched = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume before the test sees it.
        activity = (MainActivity) Robolectric.buildActivity(launched, launcher).setup().get();
    }

    /**
     * Runs the main looper for this long of its clock, in steps that give background work (the
     * config load, the SDKs' requests) real time too.
     */
    void run(long millis) throws InterruptedException {
        // Each step sleeps 10 ms real time and idles 100 ms of looper clock: run(300) is 3 steps,
        // and a length that isn't a multiple of 100 rounds up, so 150 gives 2 steps.
        for (long time = 0; time < millis; time += 100) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Runs the main looper in steps of 100 ms of its clock until the condition holds; fails after a
     * minute of real time.
     */
    void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so one already true returns without running
        // the looper; the deadline is checked only after a false condition.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); run(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
        }
    }

    /** Stops the servers and Koin's global context: the next test starts its own. */
    void stop() {
        analytics.stop();
        tracking.stop();
        // Koin's context is global, and the next app's start would otherwise find it already
        // running.
        ContextFunctionsKt.stopKoin();
    }
}
