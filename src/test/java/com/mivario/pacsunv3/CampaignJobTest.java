/*
 * Drives the campaign part of the analytics SDK under Robolectric against a local AnalyticsBackend
 * stub. Campaigns are fetched, stored in the CampaignDataStore, matched against launches, events
 * and areas, and shown through the SDK's dialog, template and url activities. The first test runs
 * the whole app through AppStart and then reads what the backend logged. The other tests either
 * build an AnalyticsCore straight on the stub with grantedCore or parse single campaigns with
 * Campaign.fromJson and the SdkJobs builders. Tests that build their own core first reset
 * SdkState.INSTANCE.contextSet, and the @After method stops whichever of the app or the backend a
 * test started.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.SdkJobs.campaign;
import static com.mivario.pacsunv3.SdkJobs.event;
import static com.mivario.pacsunv3.SdkJobs.launch;
import static com.mivario.pacsunv3.SdkJobs.logs;
import static com.mivario.pacsunv3.SdkJobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.analytics.FollowAnalytics;
import app.analytics2.AnalyticsCore;
import app.analytics2.SdkState;
import app.campaign.storage.CampaignDataStore;
import app.campaign.storage.DatabaseHelper;
import app.campaigns.content.Campaign;
import app.campaigns.content.EvaluationCampaign;
import app.campaigns.content.InAppTemplateCampaign;
import app.campaigns.content.InAppUrlCampaign;
import app.campaigns.content.NativeCampaign;
import app.display.options.DisplayOption;
import app.geofence.triggers.EventItem;
import app.jsbridge.SdkBridge;
import app.network.FollowWebView;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.july.pacsun.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.analytics.AnalyticsBackend;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CampaignJobTest {
    /**
     * App key under which campaigns are added to the backend stub and which grantedCore writes
     * into the SDK's preferences.
     */
    private static final String KEY = "YOUR_API_KEY";
    private AppStart app;
    private AnalyticsBackend backend;

    /**
     * Each test sets at most one of app or backend, so both are null-checked; stopping them keeps
     * one test's server and app from running on into the next.
     */
    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void campaignsAreFetchedStoredAndShownOneAtATimeOnTheirTriggers() throws Exception {
        app = new AppStart();
        AnalyticsBackend server = app.analytics;
        // The template is served as a zip built in memory. Closing the ZipOutputStream at the end
        // of the try block writes the zip's trailing directory, so toByteArray only ever sees a
        // complete archive.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>Welcome back</p>".getBytes(StandardCharsets.UTF_8));
        }
        server.putFile("/templates/welcome.zip", zip.toByteArray());
        // Each campaign pairs an id, a type, a trigger and its content. The last argument is 1 for
        // the three campaigns that show and -1 for old, which is stored yet never shows.
        server.addCampaign(KEY, campaign("welcome", "faiatemplate", launch(1),
                "{url: 'http://" + server.host() + "/templates/welcome.zip'}", 1));
        server.addCampaign(KEY, campaign("news", "rich", event("offer_seen"),
                "{inapp_content_url: 'https://shop.example/news', inapp_content_title: 'News', inapp_content_auto_display: true}", 1));
        server.addCampaign(KEY, campaign("sale", "classic", event("offer_seen"), "{message_title: 'Sale',"
                + " message_contents: '50% off', dismiss_btn: 'Later', buttons: [{identifier: 'shop', text: 'Shop',"
                + " action: 'url', url: 'https://shop.example/sale'}]}", 1));
        server.addCampaign(KEY, campaign("old", "classic", launch(1), "{message_title: 'Old', message_contents: '',"
                + " dismiss_btn: 'OK', buttons: []}", -1));
        // The campaigns came after the first fetch: they are fetched when the user comes back
        SdkJobs.leaveAndReturn(app);

        // The template shows at launch, its page from the downloaded zip
        ActivityController<InAppTemplateActivity> template = open(app, InAppTemplateActivity.class);
        // The template activity's web view is where the downloaded page ends up; its shadow keeps
        // the last URL loaded.
        FollowWebView page = template.get().view.contentView;
        String index = shadowOf(page).getLastLoadedUrl();
        assertTrue(index, index.endsWith("/fa_out/welcome/index.html"));
        assertEquals("<p>Welcome back</p>", new String(Files.readAllBytes(Paths.get(index.substring(7))), StandardCharsets.UTF_8));
        CampaignDataStore store = FollowAnalytics.config.campaignDataStore;
        // All four campaigns are in the store after the refetch, old included, so old's never
        // showing is not caused by a failed fetch.
        for (String id : Arrays.asList("welcome", "news", "sale", "old")) {
            assertNotNull(id, store.getCampaign(id));
        }
        // Its page logs the event that the popup and the url campaign wait for: they wait for it to close
        ((SdkBridge) shadowOf(page).getJavascriptInterface("FollowAnalytics")).logEvent("offer_seen");
        // The bridge's event matches the sale and news campaigns, yet 2 s later no activity has
        // been started: neither shows while the template is still open.
        app.run(2000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        // Clicking the template's button closes it. The 100 ms run lets the SDK move on to the
        // next campaign before the controller tears the activity down.
        template.get().findViewById(R.id.button).performClick();
        app.run(100);
        template.pause().stop().destroy();

        // Both campaigns waited on the same event. The popup opens first and the url campaign only
        // after it is dismissed, which is the order later checked in FALogNameTriggersReached.
        ActivityController<DialogActivity> popup = open(app, DialogActivity.class);
        AlertDialog dialog = popup.get().dialog;
        assertEquals("Sale", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("50% off", ((TextView) dialog.findViewById(R.id.content_view)).getText().toString());
        // button2 carries the sale's only button, Shop; its url action starts an ACTION_VIEW
        // intent from the dialog's activity.
        dialog.findViewById(R.id.button2).performClick();
        Intent shop = shadowOf(popup.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/sale", shop.getDataString());
        // Back from the shop page, the user closes the popup
        popup.pause().resume();
        // button1 carries the dismiss_btn text. The pause and resume before it stand in for the
        // user coming back, and the dialog must still answer afterwards.
        dialog.findViewById(R.id.button1).performClick();
        popup.pause().stop().destroy();

        ActivityController<InAppUrlActivity> url = open(app, InAppUrlActivity.class);
        FollowWebView news = url.get().view.contentView;
        assertEquals("https://shop.example/news", shadowOf(news).getLastLoadedUrl());
        // A link of the campaign's own site stays in its view; one to another site opens outside it
        WebViewClient client = shadowOf(news).getWebViewClient();
        // A link on the same host with a deeper path returns false, leaving the load in the web
        // view. Another host returns true, and the activity starts a view intent for it instead.
        assertFalse(client.shouldOverrideUrlLoading(news, "https://shop.example/news/more"));
        assertTrue(client.shouldOverrideUrlLoading(news, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", shadowOf(url.get()).getNextStartedActivity().getDataString());
        // Back closes the url campaign. Its dismissal is logged asynchronously, hence the runUntil
        // below rather than a fixed run.
        url.get().onBackPressed();
        url.pause().stop().destroy();

        app.runUntil(() -> logs(server, "FALogNameInAppDismissed").contains("news"));
        // There is one trigger log per shown campaign, in display order; old is missing from both
        // lists.
        assertEquals(Arrays.asList("welcome", "sale", "news"), logs(server, "FALogNameTriggersReached"));
        // The popup's button press is its action, not a dismissal
        assertEquals(Arrays.asList("welcome", "sale", "news"), logs(server, "FALogNameInAppDismissed"));
        // Only the first action log is read: the popup's Shop press, whose JSON names the campaign
        // and the button identifier.
        JSONObject action = new JSONObject(logs(server, "FALogNameCampaignAction").get(0));
        assertEquals("sale shop", action.getString("campaign_id") + " " + action.getString("action"));
        // The campaign that ended never showed
        app.run(1000);
        // A second after the last campaign closed nothing new starts, so old, stored since the
        // refetch, stays hidden.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * The backend first lacks the app, so the first fetch is refused; then the app and a single
     * campaign b are added. A refused fetch must leave stored campaigns alone, while an accepted
     * one replaces them with the set the backend sends.
     */
    @Test
    @Config(application = Application.class)
    public void aRefusedFetchKeepsTheStoredCampaignsAndAFetchDropsThoseNoLongerSent() throws Exception {
        backend = AnalyticsBackend.start();
        // The app was granted at its last authentication, an hour ago
        AnalyticsCore core = grantedCore(System.currentTimeMillis() - 3600000);
        // Campaign a is put into the store directly, as if fetched earlier; insertCampaign takes
        // the push message store as well.
        core.campaignDataStore.insertCampaign(Campaign.fromJson(campaign("a", "classic", launch(2),
                "{message_title: 'A', message_contents: '', dismiss_btn: 'OK', buttons: []}", 1)), core.pushMessageStore);
        // The backend does not know the app yet: it refuses the fetch
        core.pendingActionHandler.loadCampaigns(false);
        assertNotNull(core.campaignDataStore.getCampaign("a"));

        // Registering the app under KEY, with the stub's own host, lets the next fetch succeed.
        backend.addApp(KEY, backend.host(), "US");
        backend.addCampaign(KEY, campaign("b", "rich", launch(2), "{inapp_content_url: 'https://shop.example/b',"
                + " inapp_content_title: 'B', inapp_content_auto_display: true}", 1));
        // The next run of the pending actions fetches them again
        core.pendingActionHandler.executePendingActions();
        // The accepted fetch sent only b, so a, which the backend no longer sends, is removed.
        assertNull(core.campaignDataStore.getCampaign("a"));
        assertNotNull(core.campaignDataStore.getCampaign("b"));
    }

    @Test
    public void triggersCombineLaunchCountsEventCountsAndAreas() throws Exception {
        // The top level is an OR of two groups. Group 0 needs the launch count to reach 3 AND the
        // cart event count to be under 2; group 1 needs the device inside area shop, a 100 m
        // circle. every_time makes the trigger repeatable, and should_be_monitored false keeps the
        // area out of getMonitoredAreas.
        Campaign campaign = Campaign.fromJson(campaign("t", "classic", "{every_time: true, boolean_logic: 'OR',"
                + " geofencing_areas: [{area_id: 'shop', latitude: 48.85, longitude: 2.35, radius: 100, should_be_monitored: false}],"
                + " triggers: [{boolean_logic: 'AND', events_conf: [{identifier: 'app_launch_count', threshold: 3},"
                + " {identifier: 'cart', threshold: 2, operator: '<', event: {type: 2, name: 'cart'}}]},"
                + " {events_conf: [{identifier: 'location_event', event: {type: 3, name: 'IsInArea', detail_string: 'shop'}}]}]}",
                "{message_title: '', message_contents: '', dismiss_btn: '', buttons: []}", 1));
        // This point is 0.0005° of latitude north of the area's centre, about 56 m, inside the 100
        // m radius.
        Location near = new Location("gps");
        near.setLatitude(48.8505);
        near.setLongitude(2.35);
        // This point is 0.01° north, about 1.1 km, well outside the area.
        Location far = new Location("gps");
        far.setLatitude(48.86);
        far.setLongitude(2.35);
        // The cart condition is the second event of group 0; setting its count field stands in for
        // logged cart events.
        EventItem cart = campaign.triggerConfig.groups.get(0).events.get(1);
        cart.count = 1;
        // Far away with 2 launches: 2 is under the threshold of 3, so group 0 fails, and the area
        // group fails too, so the OR is false.
        assertFalse(campaign.evaluateTriggers(far, 2));
        // With 3 launches and a cart count of 1, 3 reaches the threshold and 1 < 2 holds, so group
        // 0 holds.
        assertTrue(campaign.evaluateTriggers(far, 3));
        cart.count = 2;
        // With a cart count of 2, 2 < 2 is false and group 0 fails; the device is still far away,
        // so the result is false.
        assertFalse(campaign.evaluateTriggers(far, 3));
        // Inside the area, group 1 holds on its own whatever group 0 gives, even with 5 launches
        // and the cart count at 2.
        assertTrue(campaign.evaluateTriggers(near, 5));
        assertTrue(campaign.isTriggerRepeatable());
        assertTrue(campaign.getMonitoredAreas().isEmpty());
    }

    @Test
    @Config(application = Application.class)
    public void aLocalNotificationCampaignKeepsItsNotificationThroughAParcel() throws Exception {
        Campaign local = Campaign.fromJson(campaign("n", "local_notif", launch(1),
                "{aps: {title: 'Sale', alert: '50% off', other: {FA: {i: 'n'}}}}", 1));
        Parcel parcel = Parcel.obtain();
        // The campaign is written through writeParcelable, which records its concrete class, then
        // read back from position 0 as a NativeCampaign. So a local_notif campaign parses to a
        // NativeCampaign, and its notification title survives the round trip.
        parcel.writeParcelable(local, 0);
        parcel.setDataPosition(0);
        NativeCampaign copy = parcel.readParcelable(NativeCampaign.class.getClassLoader());
        assertEquals("Sale", copy.toNotification().title);
    }

    @Test
    @Config(application = Application.class)
    public void inAppSizesKeepARequestThatFitsAndMissingOptionsKeepTheDefaults() throws Exception {
        // The SDK's context is set before getScreenSize is called; height is the second value it
        // returns.
        SdkState.INSTANCE.context = RuntimeEnvironment.getApplication();
        int height = SdkState.getScreenSize()[1];
        DisplayOption fits = ((InAppTemplateCampaign) Campaign.fromJson(campaign("f", "faiatemplate", launch(1),
                "{url: 'https://shop.example/f.zip', sdk_options: {window: {size: {horizontal: 200, vertical: 300}}}}", 1))).settings;
        // Sizes are floating point and compared with delta 0; 200 by 300 fits the screen, so it is
        // kept as asked.
        assertEquals(200, fits.sizeHorizontal, 0);
        assertEquals(300, fits.sizeVertical, 0);
        DisplayOption tall = ((InAppTemplateCampaign) Campaign.fromJson(campaign("t", "faiatemplate", launch(1),
                "{url: 'https://shop.example/t.zip', sdk_options: {window: {size: {horizontal: 200, vertical: " + (height + 100) + "}}}}", 1))).settings;
        assertEquals(200, tall.sizeHorizontal, 0);
        // A vertical size 100 above the screen height is cut down to the height, while the
        // horizontal size is kept.
        assertEquals(height, tall.sizeVertical, 0);
        InAppUrlCampaign plain = (InAppUrlCampaign) Campaign.fromJson(campaign("p", "rich", launch(1),
                "{inapp_content_url: 'https://shop.example/p', inapp_content_title: 'P', sdk_options: null}", 1));
        // sdk_options null leaves the default options in place, and these include a close button.
        assertTrue(plain.settings.hasCloseButton);
    }

    /**
     * Reads a dialog's title from its dialog_title view, for the evaluation test where the same
     * dialog changes its title.
     */
    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    @Test
    @Config(application = Application.class)
    public void anEvaluationThanksAndOpensTheStoreOnYesAndApologisesOnNo() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // contextSet is cleared and FollowAnalytics.config is replaced before show, so the
        // evaluation runs on a core built for this test's application.
        SdkState.INSTANCE.contextSet = false;
        FollowAnalytics.config = new AnalyticsCore(application, new SdkConfig());
        EvaluationCampaign campaign = EvaluationCampaign.fromJson("rate", new JSONObject("{global_title: 'Like us?',"
                + " global_pos: 'Yes', global_neg: 'No', global_dismiss: 'Later', pos_title: 'Thanks!', pos_rate: 'Rate',"
                + " pos_dismiss: 'Not now', neg_title: 'Sorry', neg_dismiss: 'OK'}"));
        // show starts a DialogActivity intent; the test builds that activity itself from the
        // intent taken off the application.
        campaign.show(application);
        DialogActivity yes = Robolectric.buildActivity(DialogActivity.class, shadowOf(application).getNextStartedActivity()).setup().get();
        assertEquals("Like us?", title(yes.dialog));
        // button1 is the positive answer: the dialog stays open and switches to the pos_ texts.
        yes.dialog.findViewById(R.id.button1).performClick();
        assertEquals("Thanks!", title(yes.dialog));
        // On the thanks dialog, button2 is pos_rate, which opens the store page for the app's
        // package.
        yes.dialog.findViewById(R.id.button2).performClick();
        assertEquals("market://details?id=com.july.pacsun", shadowOf(yes).getNextStartedActivity().getDataString());

        campaign.show(application);
        DialogActivity no = Robolectric.buildActivity(DialogActivity.class, shadowOf(application).getNextStartedActivity()).setup().get();
        // On a fresh show, button2 is the negative answer, which switches the dialog to the neg_
        // texts.
        no.dialog.findViewById(R.id.button2).performClick();
        assertEquals("Sorry", title(no.dialog));
        // The negative dialog only has neg_dismiss, so its second button is hidden.
        assertEquals(View.GONE, no.dialog.findViewById(R.id.button2).getVisibility());
        no.dialog.findViewById(R.id.button1).performClick();
        // neg_dismiss ends the flow by finishing the activity.
        assertTrue(no.isFinishing());
    }

    @Test
    @Config(application = Application.class)
    public void aTemplateWithAnEntryOutsideItsFolderIsDropped() throws Exception {
        // The campaign's zip holds one entry that leads out of its folder into a sibling folder
        // whose name starts with the campaign's id. That entry must not be written, and the
        // campaign must not be stored.
        backend = AnalyticsBackend.start();
        backend.addApp(KEY, backend.host(), "US");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>Promo</p>".getBytes(StandardCharsets.UTF_8));
            // the folder of another campaign whose name begins with this one's
            out.putNextEntry(new ZipEntry("../promo2/index.html"));
            out.write("<p>Not promo</p>".getBytes(StandardCharsets.UTF_8));
        }
        backend.putFile("/templates/promo.zip", zip.toByteArray());
        backend.addCampaign(KEY, campaign("promo", "faiatemplate", launch(2), "{url: 'http://" + backend.host() + "/templates/promo.zip'}", 1));
        AnalyticsCore core = grantedCore(System.currentTimeMillis());
        core.pendingActionHandler.loadCampaigns(false);
        // The sibling folder under the external cache's fa_out must not exist. The campaign is not
        // stored at all, rather than kept with its valid entry.
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "fa_out/promo2/index.html").exists());
        assertNull(core.campaignDataStore.getCampaign("promo"));
    }

    /** The SDK's core on the backend, for an app granted at its last authentication at the given time. */
    private AnalyticsCore grantedCore(long authTimestamp) {
        // A fresh SdkConfig is pointed at the stub's host over http.
        FollowAnalytics.FollowConfig config = new SdkConfig();
        config.scheme = "http";
        config.host = backend.host();
        Application application = RuntimeEnvironment.getApplication();
        // The SDK's preferences are written before the core is created, so it starts with KEY, the
        // api status 0 and the given auth time already stored; commit writes them synchronously.
        application.getSharedPreferences("dorbevex_preferences", 0).edit().putString("com.followanalytics.android.dorbevex_id", KEY)
                .putInt("com.followanalytics.android.api_id_status", 0).commit();
        application.getSharedPreferences("dorbevex_pending", 0).edit()
                .putLong("com.dorbevex.prefs.auth.timestamp", authTimestamp).commit();
        // SdkState.INSTANCE outlives a test, so its contextSet flag is cleared before each new
        // core.
        SdkState.INSTANCE.contextSet = false;
        return new AnalyticsCore(application, config);
    }

    @Test
    @Config(application = Application.class)
    public void anUpgradeMarksTheStoredSilentPushes() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        DatabaseHelper helper = new DatabaseHelper(application);
        // The database as version 14 left it: a silent push, and a push with no parameters
        SQLiteOpenHelper version14 = new SQLiteOpenHelper(application, "faagent", null, 14) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                helper.migrate(db, 0, 14);
                String insert = "INSERT INTO fa_push_message (id, type, data, state, added_time) VALUES (?, 'push', ?, 0, 0)";
                // m1's parameters carry fa_silence; m2 has no inbox_params at all.
                db.execSQL(insert, new Object[]{"m1", "{inbox_id: 'm1', inbox_campaignId: 'c1', inbox_params: {fa_silence: 'true'}}"});
                db.execSQL(insert, new Object[]{"m2", "{inbox_id: 'm2', inbox_campaignId: 'c2'}"});
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening creates the file at version 14. Closing it releases the file before
        // DatabaseHelper opens it and upgrades it from 14.
        version14.getWritableDatabase();
        version14.close();
        List<String> messages = new ArrayList<>();
        try (Cursor cursor = helper.getWritableDatabase().rawQuery("SELECT id, data FROM fa_push_message ORDER BY id", null)) {
            while (cursor.moveToNext()) {
                // Each row is recorded as its id and the is_silent_push flag of its data, with a
                // missing flag read as false.
                messages.add(cursor.getString(0) + " " + new JSONObject(cursor.getString(1)).optBoolean("is_silent_push"));
            }
        }
        helper.close();
        // After the upgrade the rows read under their campaign ids, c1 marked silent and c2 not.
        assertEquals(Arrays.asList("c1 true", "c2 false"), messages);
    }
}
