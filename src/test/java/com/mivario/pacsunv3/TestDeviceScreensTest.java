/*
 * Robolectric tests of the analytics SDK's screens for test devices. DeviceIdActivity registers
 * the device from a tapped link, and FaSDKValidatorActivity shows an integration report in an
 * alert. Each test starts the app and waits until the SDK's session request reaches the backend
 * held by AppStart.analytics, which shows the SDK is running. It then opens a screen the way
 * Android would and reads its text. The tokens, apps and running state the test gives the backend
 * decide which result each screen shows.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.analytics.FollowAnalytics;
import app.display.PendingActionHandler;

import com.dorbevex.android.internal.activities.DeviceIdActivity;
import com.dorbevex.android.internal.activities.FaSDKValidatorActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 26: the SDK's test-device registration and integration check screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TestDeviceScreensTest {
    private AppStart app;

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Opens the screen that Android resolves for a tapped registration link, whose user part is the
     * registration token, and presses its register button.
     */
    private DeviceIdActivity register(String token) throws ClassNotFoundException {
        // The registration token travels as the URI's user info, before "@register". The BROWSABLE
        // category means only an activity whose filter accepts links opened from a browser can
        // resolve it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("devices://" + token + "@register"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving through the package manager checks the manifest's intent filter, instead of
        // naming the screen class directly.
        ActivityInfo resolved = app.activity.getPackageManager().resolveActivity(link, 0).activityInfo;
        // A link from outside the app can start only an exported activity.
        assertTrue(resolved.exported);
        Class<? extends Activity> screenClass = Class.forName(resolved.name).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, so its button and status
        // text exist before the click.
        DeviceIdActivity screen = (DeviceIdActivity) Robolectric.buildActivity(screenClass, link).setup().get();
        ViewGroup layout = (ViewGroup) screen.statusText.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // The button has no id the test can use, so it is found by its text among statusText's
            // siblings. If no sibling matches, nothing is clicked.
            if (child instanceof Button && ((Button) child).getText().toString().equals("Register my device Id")) {
                child.performClick();
            }
        }
        return screen;
    }

    /** Runs the app until the registration's result replaces the progress dialog. */
    private String result(DeviceIdActivity screen) throws InterruptedException {
        // Registration runs over HTTP in a background task, so the test waits for the dialog to
        // close instead of waiting a fixed time.
        app.runUntil(() -> !screen.progressDialog.isShowing());
        return screen.statusText.getText().toString();
    }

    private static String report() {
        // Starting the validator is enough, because it shows its report as an AlertDialog during
        // setup. The latest dialog is read back.
        Robolectric.buildActivity(FaSDKValidatorActivity.class).setup();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void theDeviceRegistersAsATestDeviceAndTheReportShowsThisApp() throws Exception {
        app = new AppStart();
        // The backend must know the token before the screen sends it. The name given here is what
        // the screen reports back.
        app.analytics.addTestDeviceToken("T0KEN", "QA phone");
        // A session request reaching the backend is the sign, used by all three tests, that the
        // SDK has started and talks to this backend.
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));

        DeviceIdActivity screen = register("T0KEN");
        assertEquals("Your device is successfully registered under the name: \n\n QA phone", result(screen));
        // The backend keys the registered device by the id the SDK sends, so the map holds only
        // this device.
        assertEquals("{" + FollowAnalytics.getDeviceId() + "=QA phone}", app.analytics.testDevices.toString());

        // a developer starts the integration check by its name, from outside the app
        assertTrue(app.activity.getPackageManager()
                .getActivityInfo(new ComponentName(app.activity, FaSDKValidatorActivity.class), 0).exported);
        String report = report();
        // Each expected line is also the assertion message, so a failure names the line that is
        // missing from the report.
        for (String line : Arrays.asList("✅ ApiKey : YOUR_API_KEY", "✅ SDK receivers are all declared",
                "✅ SDK activities are all declared", "Fa Device ID\n" + FollowAnalytics.getDeviceId())) {
            assertTrue(line, report.contains(line));
        }
    }

    @Test
    public void anUnknownTokenOrTheBackendDownShowsTheFailure() throws Exception {
        app = new AppStart();
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));
        DeviceIdActivity refused = register("UNKNOWN");
        // For an unknown token, the backend's error_message becomes the status text.
        assertEquals("Unknown token", result(refused));
        assertEquals(Color.RED, refused.statusText.getCurrentTextColor());

        // With the backend stopped, every attempt fails to connect.
        app.analytics.stop();
        DeviceIdActivity unreachable = register("T0KEN");
        // The sender waits 5 s and more between its ten attempts (27 minutes in all); interrupted,
        // it gives up at once, as after the last one
        for (int wait = 0; wait < 500; wait++) {
            // This polls every 20 ms for up to 10 s, looking for the registration task's thread
            // asleep between attempts. Setting wait to 500 ends the outer loop once that thread is
            // interrupted.
            Thread.sleep(20);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                String stack = Arrays.toString(thread.getStackTrace());
                if (thread.getState() == Thread.State.TIMED_WAITING && stack.contains("RegisterDeviceTask.doInBackground")
                        && stack.contains("Thread.sleep")) {
                    thread.interrupt();
                    wait = 500;
                }
            }
        }
        assertEquals("Could not connect to the server to register the device. Check your connection and the status"
                + " initialization of FollowAnalytics SDK.", result(unreachable));
        assertEquals(Color.RED, unreachable.statusText.getCurrentTextColor());
    }

    @Test
    public void theReportShowsTheKeyStatusTheBackendGave() throws Exception {
        app = new AppStart();
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));
        // The SDK's pending action handler is used directly to force a new authentication without
        // waiting.
        PendingActionHandler pending = FollowAnalytics.config.pendingActionHandler;
        for (String serviceDomain : Arrays.asList("disallowed", "invalid")) {
            // Registering the key with each service domain in turn changes what /api/deployment
            // answers. The report should then mark that domain as failed.
            app.analytics.addApp("YOUR_API_KEY", serviceDomain, "US");
            // Four hours on, the SDK authenticates again
            pending.authTimestamp = 0L;
            pending.triggerExecution();
            // report() starts a new validator on each poll, so the wait ends at the first report
            // that reflects the new status.
            app.runUntil(() -> report().contains("❌ ApiKey " + serviceDomain));
            assertTrue(report().contains("❌ ApiKey " + serviceDomain));
        }
    }
}
