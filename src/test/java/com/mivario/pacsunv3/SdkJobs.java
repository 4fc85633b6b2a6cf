/*
 * Helpers shared by the SDK job tests: campaign JSON in the shape the analytics backend serves,
 * trigger configurations, lifecycle moves of the app's activity, and reading back what the app
 * started or logged. The trigger strings are lenient JSON with single quotes and unquoted keys,
 * which org.json parses. nextStarted consumes started activity intents one at a time, so
 * successive calls return successive starts. logs locks the backend while reading it, because the
 * app's uploads add to it from other threads.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.july.pacsun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.analytics.AnalyticsBackend;

/** What the SDK job tests share: campaigns as the backend serves them, and the app's moves. */
final class SdkJobs {
    /**
     * A holder of static helpers only, so it is never instantiated.
     */
    private SdkJobs() {
    }

    /** A campaign running from an hour ago for another hour (or ended, with hours < 0). */
    static JSONObject campaign(String id, String type, String triggers, String contents, int hours) throws Exception {
        // Dates are in epoch seconds: start_date is 7200 s before now, and end_date is now plus
        // hours times 3600, so hours = 1 ends an hour from now and hours = -1 ended an hour ago;
        // the 3600L keeps that product in long arithmetic.
        long now = System.currentTimeMillis() / 1000;
        return new JSONObject().put("identifier", id).put("type", type).put("name", id)
                .put("start_date", now - 7200).put("end_date", now + hours * 3600L)
                .put("triggers_conf", new JSONObject(triggers)).put("contents", new JSONObject(contents));
    }

    /** Triggers on the given launch or once on a custom event. */
    static String launch(int count) {
        // The campaign triggers once app_launch_count reaches the given count.
        return "{every_time: false, triggers: [{events_conf: [{identifier: 'app_launch_count', threshold: " + count + "}]}]}";
    }

    static String event(String name) {
        // The event name appears both as the condition's identifier and as the event it counts,
        // with threshold 1 and operator >=.
        return "{every_time: false, triggers: [{events_conf: [{identifier: '" + name
                + "', threshold: 1, operator: '>=', event: {type: 2, name: '" + name + "'}}]}]}";
    }

    /**
     * Once the first launch shows its intro, the user leaves the app and comes back: the SDK
     * fetches its campaigns again.
     */
    static void leaveAndReturn(AppStart app) throws InterruptedException {
        // Leaving is only simulated once a fragment is in main_container, so the first launch has
        // finished showing its screen.
        app.runUntil(() -> app.activity.getSupportFragmentManager().findFragmentById(R.id.main_container) != null);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The calls follow the real lifecycle order: pause and stop, a pause while the app runs,
        // then restart, start and resume.
        instrumentation.callActivityOnPause(app.activity);
        instrumentation.callActivityOnStop(app.activity);
        app.run(300);
        instrumentation.callActivityOnRestart(app.activity);
        instrumentation.callActivityOnStart(app.activity);
        instrumentation.callActivityOnResume(app.activity);
    }

    /** The next activity the app starts, once it starts one. */
    static Intent nextStarted(AppStart app) throws InterruptedException {
        // A one-element array lets the lambda store the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] next = {null};
        app.runUntil(() ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates and shows the SDK activity that the app started next, which must be of this class. */
    static <T extends Activity> ActivityController<T> open(AppStart app, Class<T> type) throws InterruptedException {
        Intent intent = nextStarted(app);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup creates, starts, resumes and shows the activity.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The backend's logs of this name, their details as text. */
    static List<String> logs(AnalyticsBackend backend, String name) {
        List<String> details = new ArrayList<>();
        // Taken on the backend object, so the app cannot add logs while they are being read.
        synchronized (backend) {
            for (List<JSONObject> session : backend.logs.values()) {
                for (JSONObject log : session) {
                    // optString returns an empty string when logName is missing, so such entries
                    // never match a non-empty name.
                    if (name.equals(log.optString("logName"))) {
                        // The details are returned as text in the order the sessions are iterated,
                        // and empty when a log has no logDetails.
                        details.add(log.optString("logDetails"));
                    }
                }
            }
        }
        return details;
    }
}
