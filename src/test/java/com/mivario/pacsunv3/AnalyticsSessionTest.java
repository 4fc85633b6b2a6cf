/*
 * Drives the analytics SDK inside a launched app and checks what its local backend received. Each
 * test builds an AppStart, then waits on the backend's state through runUntil. It logs events and
 * errors through the object that a FollowWebView registers for pages, and compares the flattened
 * logs that receivedLogs reads back. The shared app field lets the @After method stop the servers
 * and Koin. The last test instead builds AnalyticsCore on a plain Application to check URL
 * building without a launch.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import app.analytics.FollowAnalytics;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.campaign.storage.CampaignDataStore;
import app.jsbridge.SdkBridge;
import app.network.FollowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

/** Issue 21: sessions, events and errors of the analytics SDK, and their upload. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsSessionTest {
    /**
     * Set first thing by every launching test; the URL-building test never sets it, so it stays
     * null there.
     */
    private AppStart app;

    @After
    public void stop() {
        // Null when the test built no app, as the URL-building test does.
        if (app != null) {
            app.stop();
        }
    }

    /** The SDK's bridge as a page of the app calls it (FollowAnalytics in JavaScript). */
    private SdkBridge pageBridge() {
        // A new web view on the running activity is made only to read the object registered under
        // "FollowAnalytics", the same object a page's script would call.
        return (SdkBridge) shadowOf(new FollowWebView(app.activity, null, false)).getJavascriptInterface("FollowAnalytics");
    }

    /** Each log the backend kept: its session, type, name, user id and details. */
    private List<String> receivedLogs() {
        List<String> received = new ArrayList<>();
        // Holds the backend's monitor while copying, so no other holder of that lock changes the
        // map during the walk.
        synchronized (app.analytics) {
            for (Map.Entry<String, List<JSONObject>> session : app.analytics.logs.entrySet()) {
                for (JSONObject log : session.getValue()) {
                    // optString gives "" for a missing key, and trim drops the trailing spaces
                    // left by empty fields: an event with no details becomes "session-1 2
                    // opened_catalog customer-7".
                    received.add(String.join(" ", session.getKey(), log.optString("logType"), log.optString("logName"),
                            log.optString("logUserId"), log.optString("logDetails")).trim());
                }
            }
        }
        return received;
    }

    @Test
    public void theSessionReachesTheBackendWithItsEventsErrorAndUserOnceTheAppStaysInBackground() throws Exception {
        app = new AppStart();
        // The end of a session closes only the sessions that have their id from the backend
        // (getOptInSessions): skipping the 120 s in background, the test first waits for it
        app.runUntil(() -> !FollowAnalytics.config.campaignDataStore.getOptInSessions().isEmpty());
        // Set before logging, so every expected entry carries this user id.
        FollowAnalytics.setUserId("customer-7");
        SdkBridge page = pageBridge();
        // Events arrive with type 2 and errors with type 1, as the expected list below shows.
        page.logEvent("opened_catalog");
        page.logEvent("added_to_bag", "size M");
        page.logError("payment", "card declined");

        // To the background: the SDK sets its end-session alarm, which the system fires once the
        // session time (maxBackgroundTime, 120 s) has passed
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Read just before pausing; the 1000 ms tolerance on the trigger time covers the time that
        // pausing and stopping take.
        long background = System.currentTimeMillis();
        instrumentation.callActivityOnPause(app.activity);
        instrumentation.callActivityOnStop(app.activity);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.activity.getSystemService(Context.ALARM_SERVICE));
        // The earliest alarm scheduled, which the assertion takes to be the end-of-session alarm.
        ShadowAlarmManager.ScheduledAlarm endOfSession = alarms.peekNextScheduledAlarm();
        assertEquals(background + 120_000, endOfSession.getTriggerAtMs(), 1000.0);
        // Firing it by hand runs the session's end at once instead of after 120 s of clock.
        alarms.fireAlarm(endOfSession);
        // The end-session log is the last one expected, so its arrival means the rest are in.
        app.runUntil(() -> receivedLogs().toString().contains("FALogNameEndSession"));

        List<String> expected = Arrays.asList(
                "session-1 2 opened_catalog customer-7",
                "session-1 2 added_to_bag customer-7 size M",
                "session-1 1 payment customer-7 card declined",
                "session-1 3 FALogNameEnterBackground customer-7",
                "session-1 0 FALogNameEndSession customer-7");
        List<String> received = receivedLogs();
        // retainAll keeps only the expected entries, in the order received, so other SDK logs are
        // ignored while the order and count of these five must still match.
        received.retainAll(expected);
        assertEquals(expected, received);
    }

    @Test
    public void aBlankNameAndTheEventsWhileOptedOutAreNotSent() throws Exception {
        app = new AppStart();
        // The session exists once its id has been asked for, so logging can begin.
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));
        SdkBridge page = pageBridge();
        page.logEvent(" ");
        // Opting out ends session-1 with FALogNameUserOptedOut; opting in again starts session-2,
        // as the assertions below expect.
        page.setOptInAnalytics(false);
        page.logEvent("while_opted_out");
        page.setOptInAnalytics(true);
        page.logEvent("opted_in_again");
        app.runUntil(() -> receivedLogs().contains("session-2 2 opted_in_again"));

        List<String> received = receivedLogs();
        assertTrue(received.contains("session-1 0 FALogNameUserOptedOut"));
        assertTrue(received.contains("session-2 2 opted_in_again"));
        for (String log : received) {
            // The blank-named event would flatten to exactly "session-N 2" after trimming, which
            // matches() tests against the whole string.
            assertFalse(log, log.matches("session-\\d+ 2") || log.contains("while_opted_out"));
        }
        // The opted-out session never asked for a session id
        assertEquals(2, app.analytics.sessions.size());
    }

    @Test
    public void aRefusedUploadIsKeptAndSentOnTheNextTry() throws Exception {
        app = new AppStart();
        app.runUntil(() -> app.analytics.requests().toString().contains("POST /api/sessionId"));
        // From here the backend rejects the SDK's uploads.
        app.analytics.refuseUploads(true);
        pageBridge().logEvent("kept");
        // The upload was tried: a /api/logs request carried the event even though it was refused.
        app.runUntil(() -> app.analytics.requests().stream().anyMatch(r -> r.path.equals("/api/logs") && r.bodyText().contains("\"kept\"")));
        assertFalse(receivedLogs().toString().contains("kept"));

        app.analytics.refuseUploads(false);
        // No new event is logged; the SDK's own retry must bring the kept log while runUntil
        // advances the clock.
        app.runUntil(() -> receivedLogs().toString().contains("kept"));
        List<String> received = receivedLogs();
        received.removeIf(log -> !log.endsWith(" kept"));
        // Exactly one entry: the retried upload does not send the log twice.
        assertEquals(Collections.singletonList("session-1 2 kept"), received);
    }

    @Test
    public void aStoredLogWhoseDetailsAreNotJsonIsSentWithTheOthers() throws Exception {
        app = new AppStart();
        // The SDK's store, reached through the static config that AppStart cleared and the launch
        // filled again.
        CampaignDataStore store = FollowAnalytics.config.campaignDataStore;
        app.runUntil(() -> !store.getOptInSessions().isEmpty());
        // A stored log whose details are plain text, not a JSON object
        ContentValues row = new ContentValues();
        // Tied to the first session that has its backend id, so it goes up with that session's
        // logs.
        row.put("session_local_id", store.getOptInSessions().get(0).sessionLocalId);
        row.put("log_type", 2);
        row.put("log_name", "stored_earlier");
        row.put("log_details", "size M");
        row.put("log_date", System.currentTimeMillis());
        // With log_sent 0 the row looks like a log not yet uploaded.
        row.put("log_sent", 0);
        row.put("byte_size", 20);
        store.getDatabase().insert("logs", null, row);
        // A fresh event sets off an upload; once it arrives, the stored row should have gone too.
        pageBridge().logEvent("opened_catalog");
        app.runUntil(() -> receivedLogs().toString().contains("opened_catalog"));
        // The entry matches only if the row arrived with empty user id and details fields.
        assertTrue(receivedLogs().contains("session-1 2 stored_earlier"));
    }

    @Test
    @Config(application = Application.class)
    public void beforeItsFirstRedirectionTheSdkWithTheDotPrefixAsksItsDomain() {
        FollowAnalytics.FollowConfig config = new SdkConfig();
        // The dot prefix, on a first run: no redirection token is stored yet
        config.preventFollowServiceFromRedirectionDetour = true;
        // Without this reset the core would treat the SDK's context as already set by an earlier
        // test.
        SdkState.INSTANCE.contextSet = false;
        // The application is a plain Application (@Config), so no app code has set up the SDK
        // before this core.
        AnalyticsCore core = new AnalyticsCore(RuntimeEnvironment.getApplication(), config);
        // With no redirection token stored, the path is joined to the SDK's default domain over
        // https.
        assertEquals("https://follow-apps.com/api/logs", core.urlManager.buildUrl("/api/logs").toString());
    }
}
