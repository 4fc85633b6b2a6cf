/*
 * Checks that campaigns from the stubbed analytics backend reach the device in two ways: a local
 * notification fires on a delayed alarm, and a geofence campaign registers its area and shows its
 * dialog when the device enters that area. Robolectric shadows stand in for Play services.
 * Availability always reports success, and every geofencing client records each addGeofences call
 * in the static requests and intents lists. The test then hands a captured PendingIntent to
 * enter(), which builds the transition Intent that Play services would send. The lists are static
 * because the shadow methods are static, so stop() must clear them after every test.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.SdkJobs.campaign;
import static com.mivario.pacsunv3.SdkJobs.launch;
import static com.mivario.pacsunv3.SdkJobs.logs;
import static com.mivario.pacsunv3.SdkJobs.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.july.pacsun.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.analytics.AnalyticsBackend;

/**
 * Play services has no device here: within this test only, it is available, and its geofencing
 * client (GeofencingPlayServices) records what the app registers; the test then sends the
 * transitions that Play services would.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = {GeofenceJobTest.AvailablePlayServices.class, GeofenceJobTest.GeofencingPlayServices.class})
public class GeofenceJobTest {
    // The stub backend files every campaign of the test under this key.
    private static final String KEY = "YOUR_API_KEY";
    /** The geofencing requests, and the intent each asked to be told with. */
    static final List<GeofencingRequest> requests = new ArrayList<>();
    // Appended in the same proxy call as requests, so intents.get(i) is the PendingIntent passed
    // alongside requests.get(i).
    static final List<PendingIntent> intents = new ArrayList<>();
    private AppStart app;

    @Implements(GoogleApiAvailability.class)
    public static class AvailablePlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(LocationServices.class)
    public static class GeofencingPlayServices {
        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            // A dynamic proxy answers every GeofencingClient method with an already completed Task
            // whose result is null. Only addGeofences has a side effect: it records args[0] as the
            // request and args[1] as the PendingIntent. Any other call, such as a removal,
            // succeeds and does nothing.
            return (GeofencingClient) Proxy.newProxyInstance(GeofencingClient.class.getClassLoader(),
                    new Class<?>[]{GeofencingClient.class}, (proxy, method, args) -> {
                        if (method.getName().equals("addGeofences")) {
                            requests.add((GeofencingRequest) args[0]);
                            intents.add((PendingIntent) args[1]);
                        }
                        return Tasks.forResult(null);
                    });
        }

        /** No last location is known. */
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            // Every call on this client, including a last-location query, completes at once with a
            // null result.
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> Tasks.forResult(null));
        }
    }

    @After
    public void stop() {
        app.stop();
        // The lists outlive the test instance, so the next test would otherwise see this test's
        // registrations.
        requests.clear();
        intents.clear();
    }

    /** What Play services sends when the device enters these areas. */
    private static void enter(PendingIntent intent, Geofence... areas) throws Exception {
        // Each area is flattened to its marshalled parcel bytes, and the list of byte arrays
        // becomes one extra of the transition Intent.
        ArrayList<byte[]> list = new ArrayList<>();
        for (Geofence area : areas) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) area).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        Intent transition = new Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", new Location("gps"));
        // Fires the captured PendingIntent with request code 0, filling in the transition's
        // extras, so it reaches whatever component the app registered.
        intent.send(RuntimeEnvironment.getApplication(), 0, transition);
    }

    @Test
    public void localNotificationsFireAndGeofenceEntriesShowTheirCampaigns() throws Exception {
        app = new AppStart();
        AnalyticsBackend server = app.analytics;
        Application application = RuntimeEnvironment.getApplication();
        // Fine location is granted before any campaign runs, so the geofence campaign can register
        // its area.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A delay of 60 here matches the assertion further down that the alarm fires between 50000
        // and 60000 ms after it is read.
        server.addCampaign(KEY, campaign("remind", "local_notif", launch(1), "{aps: {title: 'Reminder',"
                + " alert: 'Your bag misses you', other: {FA: {i: 'remind'}}}}", 1).put("delay", 60));
        // The trigger waits for one EnterArea event (threshold 1, operator >=) whose detail_string
        // is the area id store-1. every_time false limits the campaign to a single showing.
        server.addCampaign(KEY, campaign("store", "classic", "{every_time: false, geofencing_areas: [{area_id: 'store-1',"
                + " latitude: 34.05, longitude: -118.25, radius: 200, should_be_monitored: true}], triggers: [{events_conf:"
                + " [{identifier: 'enter', threshold: 1, operator: '>=', event: {type: 3, name: 'EnterArea', detail_string: 'store-1'}}]}]}",
                "{message_title: 'Nearby', message_contents: 'Drop in', dismiss_btn: 'OK', buttons: []}", 1));
        SdkJobs.leaveAndReturn(app);

        // The local notification waits for its alarm, a minute later
        AlarmManager alarms = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        app.runUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The wait is measured against the wall clock after the app has already run, so the lower
        // bound leaves up to 10 s of slack. For example, an alarm set for +60000 ms and read 3000
        // ms later gives 57000, which passes.
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(String.valueOf(wait), wait > 50000 && wait <= 60000);
        NotificationManager notifications = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        // Firing the alarm by hand stands in for the minute passing. The notification is then
        // looked up by tag "remind" and id "remind".hashCode().
        shadowOf(alarms).fireAlarm(alarm);
        app.run(200);
        assertEquals("Reminder", shadowOf(notifications).getNotification("remind", "remind".hashCode()).extras.getString("android.text"));

        // The geofence campaign registered its area; a reboot registers it again
        app.runUntil(() -> requests.size() == 1);
        Geofence area = requests.get(0).getGeofences().get(0);
        assertEquals("store-1", area.getRequestId());
        assertEquals(34.05, area.getLatitude(), 1e-6);
        assertEquals(200, area.getRadius(), 1e-6);
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast causes a second addGeofences call, so intents.get(1) is the intent
        // from the latest registration.
        app.runUntil(() -> requests.size() == 2);

        // Entering an area no campaign waits for shows nothing; entering the store shows its campaign
        enter(intents.get(1), new Geofence.Builder().setRequestId("elsewhere").setCircularRegion(1, 1, 100)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).setExpirationDuration(Geofence.NEVER_EXPIRE).build());
        app.run(2000);
        assertNull(shadowOf(application).peekNextStartedActivity());
        // Sends back the very Geofence that was registered, so its id and region are exactly what
        // the app asked for.
        enter(intents.get(1), area);
        DialogActivity popup = open(app, DialogActivity.class).get();
        assertEquals("Nearby", ((TextView) popup.dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The transitions go through the SDK's logs, which keep area logs on the device
        app.runUntil(() -> logs(server, "FALogNameTriggersReached").size() == 2);
        assertEquals(Arrays.asList("remind", "store"), logs(server, "FALogNameTriggersReached"));
        assertEquals(0, logs(server, "FALogNameUserEnteredArea").size());
    }
}
