/*
 * Forwards each Android activity lifecycle callback to ClientDispatcher.onActivityEvent with a
 * fixed code: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 save instance state, 7
 * destroyed. The bundle is passed only for created and save instance state; the other callbacks
 * pass null. Resuming an activity also queues a navigation event that names that screen.
 */
package app.events;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import app.event.NavigationEvent;
import app.aldabex.client.ClientDispatcher;
import app.telemetry.SdkUtils;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        ClientDispatcher.instance.onActivityEvent(1, activity, bundle);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ClientDispatcher.instance.onActivityEvent(7, activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ClientDispatcher.instance.onActivityEvent(4, activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The lifecycle code is dispatched before the navigation event is queued.
        ClientDispatcher.instance.onActivityEvent(3, activity, null);
        // getName gives the package-qualified class name, and that string becomes the event's
        // screen name.
        String name = activity.getClass().getName();
        ClientDispatcher dispatcher = ClientDispatcher.instance;
        NavigationEvent event = new NavigationEvent();
        event.navigationType = SdkUtils.toLowerCaseRoot("APP");
        event.screenName = name;
        event.url = null;
        event.title = null;
        event.trackType = "GENERIC_LS_TRACK";
        dispatcher.queueEvent(event);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        ClientDispatcher.instance.onActivityEvent(6, activity, bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ClientDispatcher.instance.onActivityEvent(2, activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ClientDispatcher.instance.onActivityEvent(5, activity, null);
    }
}
