/*
 * Tests push handling by calling the FCM service directly, without going through a real messaging
 * connection. Three messages and a new token go in. The test then checks what the notification
 * manager shows, what the NotificationBridge inbox keeps, what opening or dismissing a
 * notification does, and which logs and tokens reach the AnalyticsBackend stub. Opening a
 * notification is followed through the activities the app starts, which are read one by one with
 * nextStarted, while background uploads are awaited with app.runUntil. A second test checks which
 * payloads PushData.parse accepts.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.SdkJobs.logs;
import static com.mivario.pacsunv3.SdkJobs.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.jsbridge.NotificationBridge;
import campaign.push.PushData;

import com.google.firebase.messaging.RemoteMessage;
import com.july.pacsun.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.analytics.AnalyticsBackend;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushJobTest {
    /**
     * This field stays null in the parsing test, which is why stop checks it before stopping the
     * app.
     */
    private AppStart app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    private static RemoteMessage push(String key, String value) {
        // Each built message carries a single data entry, and only the entry under "message" is
        // handled as an SDK push, as the third message in the first test shows.
        return new RemoteMessage.Builder("pacsun@fcm.googleapis.com").addData(key, value).build();
    }

    /** The title shown by the notification's layout, and the layout. */
    private static String shown(Notification notification, int layout) {
        // The layout id is checked first, because the title is read from a view inflated from
        // whatever layout the notification uses.
        assertEquals(layout, notification.contentView.getLayoutId());
        Context context = RuntimeEnvironment.getApplication();
        // Applying the RemoteViews into a FrameLayout parent inflates them as the system would, so
        // the title text can be read back.
        return ((TextView) notification.contentView.apply(context, new FrameLayout(context))
                .findViewById(R.id.notification_title)).getText().toString();
    }

    @Test
    public void pushesAreShownKeptForTheInboxOpenedAndDismissedAndTokensSent() throws Exception {
        app = new AppStart();
        AnalyticsBackend server = app.analytics;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Serving a real 4x4 PNG lets the attachment download succeed, which is what makes Sale
        // use the image layout while News falls back to the text layout.
        server.putFile("/images/sale.png", png.toByteArray());
        BuildFirebaseMessagingService fcm = Robolectric.buildService(BuildFirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push("message", "{aps: {title: 'Sale', alert: '50% off', other: {FA: {i: 'sale',"
                + " dlu: 'https://shop.example/sale', attachment: 'http://" + server.host() + "/images/sale.png'}}}}"));
        fcm.onMessageReceived(push("message", "{aps: {title: 'News', alert: 'New arrivals', other: {FA: {i: 'news'}}}}"));
        // A push of another sender is not the SDK's
        fcm.onMessageReceived(push("other", "{aps: {title: 'Other'}}"));
        fcm.onNewToken("fcm-token-2");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only two notifications appear, because the push under the "other" key is ignored.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        // Each notification is posted with the push's i value as its tag and that string's
        // hashCode as its id.
        Notification sale = shadowOf(manager).getNotification("sale", "sale".hashCode());
        Notification news = shadowOf(manager).getNotification("news", "news".hashCode());
        assertEquals("Sale", shown(sale, R.layout.notification_image_normal_layout));
        assertEquals("News", shown(news, R.layout.notification_text_normal_layout));
        // It can be swiped away, and goes once opened
        assertEquals(Notification.FLAG_AUTO_CANCEL, sale.flags & (Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT));
        NotificationBridge inbox = new NotificationBridge();
        JSONArray kept = new JSONArray(inbox.getAll());
        assertEquals(2, kept.length());
        // The inbox keeps pushes in the order they arrived, so Sale is at index 0.
        assertEquals("Sale", kept.getJSONObject(0).getString("title"));
        assertEquals("https://shop.example/sale", kept.getJSONObject(0).getString("openingUrl"));
        assertFalse(kept.getJSONObject(0).getBoolean("isRead"));

        // Opening the first starts the app, which opens its url
        sale.contentIntent.send();
        Intent launch = nextStarted(app);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Creating MainActivity from the launch intent is what makes it start the url intent.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent url = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://shop.example/sale", url.getDataString());
        assertTrue((url.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The url resolves to MainActivity itself, so the app's own intent filter handles the
        // link.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(url, 0).activityInfo.name);
        // Dismissing the second marks it dismissed
        news.deleteIntent.send();
        // The dismissal is handled after the intent is sent, so the app is run for a while before
        // the inbox is read.
        app.run(500);
        JSONObject newsKept = new JSONObject(inbox.get("news"));
        assertTrue(newsKept.getBoolean("isNotificationDismissed"));
        assertFalse(newsKept.getBoolean("isRead"));
        inbox.markAsRead("news");
        kept = new JSONArray(inbox.getAll());
        // Sale is already marked read because it was opened, and News is marked read by
        // markAsRead.
        assertTrue(kept.getJSONObject(0).getBoolean("isRead"));
        assertTrue(kept.getJSONObject(1).getBoolean("isRead"));

        // Logs and the token are uploaded in the background, so the test waits until both open
        // logs and a token have reached the server.
        app.runUntil(() ->
                logs(server, "FALogNameApplicationOpenedFromPushMessage").size() == 2 && !server.pushTokens.isEmpty());
        List<String> actions = new ArrayList<>();
        for (String details : logs(server, "FALogNameApplicationOpenedFromPushMessage")) {
            JSONObject action = new JSONObject(details);
            actions.add(action.getString("campaign_identifier") + " " + action.getString("alertIdentifier"));
        }
        // Both the open and the dismissal are logged under the same log name, told apart by
        // alertIdentifier.
        assertEquals(Arrays.asList("sale push.open", "news push.dismiss"), actions);
        assertEquals(Arrays.asList("sale", "news"), logs(server, "FALogNamePushMessageReceived"));
        // Only the token passed to onNewToken is expected here.
        assertEquals("fcm-token-2", server.pushTokens.values().iterator().next().getString("deviceToken"));

        // A test push from the dashboard goes once opened too
        fcm.onMessageReceived(push("message", "{aps: {title: 'Test', alert: 'Hello', other: {FA: {i: 'TEST_com.july.pacsun'}}}}"));
        Notification test = null;
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            if ("TEST_com.july.pacsun".equals(shown.getTag())) {
                test = shown.getNotification();
            }
        }
        test.contentIntent.send();
        Robolectric.buildActivity(MainActivity.class, nextStarted(app)).setup();
        for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
            // After the app opens from it, no active notification has that tag any more.
            assertFalse("TEST_com.july.pacsun".equals(shown.getTag()));
        }
    }

    @Test
    public void onlyPayloadsWithTheSdkDataAreParsed() {
        // A null payload, a payload that is not JSON, and payloads without aps, without other, or
        // without FA under other all give null.
        for (String payload : new String[]{null, "not json", "{}", "{aps: {title: 'T'}}", "{aps: {other: {}}}"}) {
            assertNull(payload, PushData.parse(payload));
        }
        PushData silent = PushData.parse("{aps: {title: 'T', alert: 'A', other: {FA: {i: 'q', title: 'Hidden',"
                + " c: [{k: 'fa_silence', v: 'TRUE'}, {k: 'tag', v: ''}]}}}}");
        assertTrue(silent.isSilent());
        assertEquals("Hidden", silent.displayTitle);
        // Of the two c entries, only one ends up in customParams.
        assertEquals(1, silent.customParams.size());
    }
}
