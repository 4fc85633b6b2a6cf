/*
 * Tests the device-tracking SDK against a local TrackingServer stub: the configuration fetch at
 * start, the events it queues and sends, the ftr__mob bridge on the app's web view, retries and
 * failures, and a few of its helpers. Some tests run the whole app through AppStart and read
 * app.tracking; others call ClientDispatcher, SdkClient, RequestDispatcher and DeviceUtils
 * directly on a bare Application. SdkClient.instance and ClientDispatcher.instance are shared
 * across tests, so a test that changes their listeners or settings puts them back in a finally
 * block. Every device identifier here derives from the Android ID set before each test.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;

import app.aldabex.client.ClientDispatcher;
import app.aldabex.client.SdkClient;
import app.config2.EventConfig;
import app.config2.EventType;
import app.config2.FeatureConfig;
import app.config2.FeatureFilter;
import app.config2.InitResult;
import app.config2.ResultCallback;
import app.display.options.DisplayOption;
import app.event.TrackEvent;
import app.events.WebBridge;
import app.network.DeviceUtils;
import app.network.http.EventReporter;
import app.network.http.GetRequest;
import app.network.http.HttpResponse;
import app.network.http.PostRequest;
import app.network.http.RequestDispatcher;
import app.telemetry.SdkUtils;

import com.july.pacsun.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.tracking.TrackingServer;

/**
 * The device-tracking SDK from the app's start: its configuration, the app-active and navigation
 * events, the pages' bridge ftr__mob; and what it does when its server answers errors.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeviceTrackingTest {
    /**
     * A fixed Android ID, written into Settings.Secure before each test; the expected mobile UID
     * is built from it.
     */
    private static final String ANDROID_ID = "8af3c2d1e0b94756";
    private AppStart app;
    private TrackingServer server;

    @Before
    public void androidId() {
        // Reset before every test, since one test clears the ID.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void stop() {
        // Only one of app or server is started by any test, so both are null-checked.
        if (app != null) {
            app.stop();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startSendsAppActiveNavigationAndThePageToken() throws Exception {
        app = new AppStart();
        // Events wait for the submit interval (10 s) after the one that the resumed activity queues
        app.runUntil(() -> app.tracking.events().toString().contains("app_active")
                && app.tracking.events().toString().contains("com.mivario.pacsunv3.MainActivity"));
        // The expected mobile UID is 2 followed by the SHA-1 hex of the Android ID.
        String uid = "2" + SdkUtils.sha1Hex(ANDROID_ID);
        // The first request the server saw is the configuration fetch, which carries the UID in
        // its u parameter.
        Uri fetch = Uri.parse(app.tracking.received().get(0).uri);
        assertEquals("/mob/YOUR_ALDABEX_SITE_ID/prop.json", fetch.getPath());
        assertEquals(uid, fetch.getQueryParameter("u"));
        List<String> events = summaries(app.tracking.events(), uid);
        assertTrue(events.toString(), events.contains("track app_active null"));
        assertTrue(events.toString(), events.contains("navigation com.mivario.pacsunv3.MainActivity"));

        WebView page = app.activity.findViewById(R.id.webView);
        // The bridge the SDK adds to the app's web view under the name ftr__mob.
        WebBridge bridge = (WebBridge) shadowOf(page).getJavascriptInterface("ftr__mob");
        assertEquals(uid, bridge.getMobileId());
        // A token handed over by the page becomes a webview_token track event, sent after the next
        // submit interval.
        bridge.handleToken("page-token-7");
        app.runUntil(() -> app.tracking.events().toString().contains("page-token-7"));
        assertTrue(summaries(app.tracking.events(), uid).contains("track webview_token page-token-7"));
    }

    @Test
    @Config(application = Application.class)
    public void aStartThatTheServerRefusesIsReportedAsFailed() throws Exception {
        // The server knows no site: the configuration answers 404
        server = new TrackingServer().start();
        Application context = RuntimeEnvironment.getApplication();
        // Every result except EVENT_QUEUED is collected, so each poll waits for the outcome of a
        // start.
        BlockingQueue<InitResult> results = new LinkedBlockingQueue<>();
        ResultCallback listener = (result, value) -> {
            if (result != InitResult.EVENT_QUEUED) {
                results.add(result);
            }
        };
        // The listener is added to the shared client and removed in finally, so later tests never
        // receive its results.
        SdkClient.instance.listeners.add(listener);
        try {
            EventConfig settings = DeviceUtils.createSdkConf("testsite", "2c0ffee", "");
            // start returns true once the work is under way; the failure arrives later on the
            // listener, hence the 20 s poll.
            assertTrue(ClientDispatcher.instance.start(context, settings));
            assertEquals(InitResult.INIT_FAILURE, results.poll(20, TimeUnit.SECONDS));
            // Three tries, each naming the tries left
            List<String> tries = new ArrayList<>();
            for (TrackingServer.Received request : server.received()) {
                // The r parameter counts the tries left: 3, 2 and 1 for the three tries made.
                tries.add(Uri.parse(request.uri).getQueryParameter("r"));
            }
            assertEquals(Arrays.asList("3", "2", "1"), tries);
            // After a failed start, the SDK refuses to queue events.
            assertFalse(ClientDispatcher.instance.queueEvent(new TrackEvent(EventType.APP_ACTIVE)));

            // Events go only to https hosts under vendor.example
            server.setConfiguration("testsite", "[{\"featureName\": \"globalConfiguration\", \"featureType\": \"global\","
                    + " \"priority\": \"500\", \"keysOverride\": {\"BASE_API_URL\": \"http://collect.vendor.example/events\","
                    + " \"ERROR_REPORTING_API_URL\": \"https://errors.vendor.example/errors\"}}]");
            // The configuration now answers, but it sets an http events URL, so the start still
            // fails.
            assertTrue(ClientDispatcher.instance.start(context, settings));
            assertEquals(InitResult.INIT_FAILURE, results.poll(20, TimeUnit.SECONDS));
            // A host that adds a further domain after the allowed one is not under it.
            assertFalse(SdkClient.isValidUrl("https://collect.vendor.example.net/events"));

            // Without a context the start fails at once, on the caller's thread
            assertFalse(ClientDispatcher.instance.start(null, settings));
            // A null context fails synchronously, so poll without waiting already finds the
            // result.
            assertEquals(InitResult.INIT_FAILURE, results.poll());
        } finally {
            SdkClient.instance.listeners.remove(listener);
        }
    }

    @Test
    public void eventsThatTheServerRefusesAreSentAgainThreeTimes() throws Exception {
        app = new AppStart();
        // Every event post is answered with 503 from now on.
        app.tracking.answerEvents(503);
        // 11 s passes the 10 s submit interval, so the first sends go out.
        app.run(11000);
        // Retries follow each other a second apart, on the SDK's own threads
        Map<String, Integer> sent = sends(app.tracking);
        // Polls in real time for up to 20 s until every event body has been received at least 4
        // times: the first send plus three retries. Thread.sleep is used because the retries run
        // on the SDK's threads, not on the Robolectric looper.
        for (long end = System.currentTimeMillis() + 20000; (sent.isEmpty() || Collections.min(sent.values()) < 4)
                && System.currentTimeMillis() < end; sent = sends(app.tracking)) {
            Thread.sleep(500);
        }
        // Two more seconds, twice the retry gap, to catch a fifth send if one came.
        Thread.sleep(2000);
        sent = sends(app.tracking);
        assertFalse(sent.isEmpty());
        // Every body was sent exactly 4 times.
        assertEquals(sent.values().toString(), Collections.singleton(4), new HashSet<>(sent.values()));
    }

    @Test
    @Config(application = Application.class)
    public void theDeviceIdNamesWhyTheAndroidIdWasUsed() {
        Application context = RuntimeEnvironment.getApplication();
        // Reading the telephony ID is refused, as from API 29 without the privileged permission
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        try {
            assertEquals("2" + SdkUtils.sha1Hex(ANDROID_ID), DeviceUtils.getDeviceIdentifier(context));
        } finally {
            shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(true);
        }
        // No Android ID either: both lookups failed
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, null);
        // With both lookups failed, the identifier is the SHA-1 hex of the literal string failure,
        // with no prefix.
        assertEquals(SdkUtils.sha1Hex("failure"), DeviceUtils.getDeviceIdentifier(context));
    }

    @Test
    @Config(application = Application.class)
    public void beforeItsSettingsTheSdkStillBuildsAndSendsRequests() throws Exception {
        server = new TrackingServer().start();
        server.setConfiguration("testsite", "[]");
        EventConfig settings = SdkClient.instance.settings;
        // Settings are cleared to test behaviour before configuration, and restored in finally so
        // later tests keep them.
        SdkClient.instance.settings = null;
        try {
            JSONObject event = new EventReporter().addCommonFields(new TrackEvent(EventType.APP_ACTIVE));
            // Without settings, the event gets mobileUID null but still gets a timestamp.
            assertTrue(event.toString(), event.isNull("mobileUID") && event.has("timestamp"));

            BlockingQueue<HttpResponse> answers = new LinkedBlockingQueue<>();
            RequestDispatcher dispatcher = new RequestDispatcher();
            String url = "https://testsite.cdn4.vendor.example/mob/testsite/prop.json";
            // The answer arrives through the callback on another thread, so it is passed back
            // through a queue.
            dispatcher.dispatch(new GetRequest(url, (request, response) -> answers.add(response)));
            // The body is the configuration set for testsite.
            assertEquals("[]", answers.poll(20, TimeUnit.SECONDS).body);
            // An event that cannot be sent is reported as failed
            server.stop();
            dispatcher.dispatch(new PostRequest("https://collect.vendor.example/events", event,
                    (request, response) -> answers.add(response)));
            // With the server stopped the post cannot be made, and the callback receives a
            // response with status 999 rather than an exception.
            assertEquals(999, answers.poll(20, TimeUnit.SECONDS).statusCode);
        } finally {
            SdkClient.instance.settings = settings;
        }
    }

    @Test
    @Config(application = Application.class)
    public void anErrorAnswerWithoutBodyReachesTheListener() throws Exception {
        // The server knows no site: 404 with no body
        server = new TrackingServer().start();
        BlockingQueue<HttpResponse> answers = new LinkedBlockingQueue<>();
        RequestDispatcher dispatcher = new RequestDispatcher();
        dispatcher.dispatch(new GetRequest("https://testsite.cdn4.vendor.example/mob/testsite/prop.json",
                (request, response) -> answers.add(response)));
        HttpResponse answer = answers.poll(20, TimeUnit.SECONDS);
        assertEquals(404, answer.statusCode);
        // A missing body reads as an empty string, not null.
        assertEquals("", answer.body);
    }

    @Test
    @Config(application = Application.class)
    public void anEventFeatureWithoutKeyOverridesGivesAnEmptyFilter() throws Exception {
        FeatureFilter filter = new FeatureFilter(new FeatureConfig(new JSONObject(
                "{\"featureName\": \"events\", \"featureType\": \"event\", \"priority\": \"500\"}")));
        // Without keysOverride, both the allowed and the blocked key sets are empty.
        assertTrue(filter.allowedKeys.isEmpty() && filter.blockedKeys.isEmpty());
    }

    @Test
    @Config(application = Application.class)
    public void overlayOpacityGivesItsOwnAlpha() throws Exception {
        // Opacity in percent becomes the alpha byte, rounded to the nearest value, while the
        // colour keeps its RGB. 29% of 255 is 73.95, giving 74 (0x4A); 57% is 145.35, giving 145
        // (0x91).
        assertEquals(Color.parseColor("#4A000000"), new DisplayOption(new JSONObject(
                "{\"window\": {\"overlay\": {\"opacity\": \"29%\", \"color\": \"#000000\"}}}")).color);
        assertEquals(Color.parseColor("#91000000"), new DisplayOption(new JSONObject(
                "{\"window\": {\"overlay\": {\"opacity\": \"57%\", \"color\": \"#000000\"}}}")).color);
    }

    @Test
    @Config(application = Application.class)
    public void leavingFullscreenShowsTheSystemBarsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DeviceUtils.setFullscreen(activity, true);
        DeviceUtils.setFullscreen(activity, false);
        // Turning fullscreen off clears the flags that turning it on set, leaving
        // SYSTEM_UI_FLAG_VISIBLE, which is 0.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    /**
     * How many times the server received each event body.
     */
    private static Map<String, Integer> sends(TrackingServer server) {
        // Counts sends per identical event body; requests without an event body, such as
        // configuration fetches, are skipped.
        Map<String, Integer> sent = new HashMap<>();
        for (TrackingServer.Received request : server.received()) {
            if (request.event != null) {
                sent.merge(request.event, 1, Integer::sum);
            }
        }
        return sent;
    }

    /**
     * Each event as its type and what it names, after checking that it carries the mobile UID.
     */
    private static List<String> summaries(List<String> events, String uid) throws Exception {
        List<String> summaries = new ArrayList<>();
        for (String event : events) {
            JSONObject json = new JSONObject(event);
            // Each event must carry the mobile UID before it is summarised.
            assertEquals(uid, json.getString("mobileUID"));
            JSONObject data = json.getJSONObject("data");
            // Events with a screenName are summarised by it. Others are summarised by trackType
            // and value, and a missing value gives the text null, as in track app_active null.
            summaries.add(json.getString("eventType") + " " + (data.has("screenName") ? data.getString("screenName")
                    : data.getString("trackType") + " " + data.optString("value", null)));
        }
        return summaries;
    }
}
