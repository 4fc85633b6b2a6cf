/*
 * Sets up the app's analytics and tracking when the process starts. initInjections creates at most
 * one analytics core and shares it through the static fields of FollowAnalytics and
 * AnalyticsBridge. onCreate fills the static helpers and the Firebase Analytics instance, tags the
 * environment as a user property, starts the client dispatcher, registers a lifecycle tracker,
 * queues an app-active event outside "store" builds, and starts AppsFlyer with a deep-link
 * listener. Other classes read the Firebase instance through getFirebaseAnalytics.
 */
package com.mivario.pacsunv3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.analytics.FollowAnalytics;
import app.host.main.AnalyticsBridge;
import app.deeplink.DeepLinkReceiver;
import app.download.CsvDownloadHandler;
import app.download.DownloadHelper;
import app.aldabex.client.ClientDispatcher;
import app.config2.EventConfig;
import app.config2.EventType;
import app.events.ActivityLifecycleTracker;
import app.network.DeviceUtils;
import app.analytics2.AnalyticsCore;
import app.analytics.util.Logger;

import app.event.TrackEvent;

import com.appsflyer.AppsFlyerLib;
import com.mivario.mobile.framework.FollowAnalyticsApplication;
import com.mivario.mobile.framework.experimental.ExperimentalFlags;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.july.pacsun.R;

import java.util.Collections;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sets up the analytics SDK, Firebase, Aldabex and AppsFlyer, and holds shared helpers in static
 * fields.
 */
public final class MainApplication extends FollowAnalyticsApplication {
    @Override
    public void initInjections() {
        // Runs under the FollowAnalytics class lock, so at most one core is ever created. A second
        // call only logs and keeps the existing config.
        Context context = this.getApplicationContext();
        // Built before taking the lock; its validate call decides whether a core is created.
        FollowAnalytics.FollowConfig sdkConfig = new SdkConfig();
        synchronized (FollowAnalytics.class) {
            int invalidContext;
            if (context == null) {
                FollowAnalytics.logger.log("Context must not be null", 4);
                // With a null context nothing is set up and only a failure is logged.
                invalidContext = 1;
            } else {
                invalidContext = 0;
            }
            if (invalidContext == 0) {
                if (FollowAnalytics.config != null) {
                    FollowAnalytics.logger.log("FollowAnalytics SDK already initialised.", 4);
                } else {
                    Looper mainLooper = context.getMainLooper();
                    // The logger gets its main-thread handler, config and debug flag before
                    // validation, so logging is set up even when validation fails.
                    Logger.handler = new Handler(mainLooper);
                    Logger.config = sdkConfig;
                    Logger.debugEnabled = sdkConfig.debug;
                    if (sdkConfig.validate()) {
                        // One instance fills both static fields and then loads its session.
                        AnalyticsBridge.tracker = FollowAnalytics.config = new AnalyticsCore(context.getApplicationContext(), sdkConfig);
                        FollowAnalytics.config.loadSession();
                    } else {
                        FollowAnalytics.logger.log("Initialisation of FollowAnalytics SDK failed.", 4);
                    }
                }
            } else {
                FollowAnalytics.logger.log("Initialisation of FollowAnalytics SDK failed.", 4);
            }
        }
    }

    public static CsvDownloadHandler fileDownloadManager;
    public static DownloadHelper networkManager;
    public static FirebaseAnalytics firebaseAnalytics;
    public static MainActivity mainActivity;

    public static final FirebaseAnalytics getFirebaseAnalytics() {
        // Throws an UninitializedPropertyAccessException when onCreate has not yet set the field;
        // the null return is never reached.
        FirebaseAnalytics instance = MainApplication.firebaseAnalytics;
        if(instance != null) {
            return instance;
        }
        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        fileDownloadManager = new CsvDownloadHandler();
        networkManager = new DownloadHelper();
        FirebaseAnalytics firebaseInstance = FirebaseAnalytics.getInstance(((Context)this));
        Intrinsics.checkNotNullExpressionValue(firebaseInstance, "FirebaseAnalytics.getInstance(this)");
        MainApplication.firebaseAnalytics = firebaseInstance;

        ExperimentalFlags.Companion.get().setPauseWebViewsWhileNotShown(true);
        WebView.setWebContentsDebuggingEnabled(false);
        String name = getString(R.string.environment);
        Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.environment)");
        // When the dev_environment string equals "store" the value is the test string, and
        // otherwise the production string; the property name comes from the environment string.
        String env = getString(Intrinsics.areEqual("store", getString(R.string.dev_environment)) ? R.string.test : R.string.production);
        getFirebaseAnalytics().setUserProperty(name, env);
        String deviceId = DeviceUtils.getDeviceIdentifier(this);
        Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceUtils.getDeviceIdentifier(this)");
        ClientDispatcher ftr = ClientDispatcher.instance;
        // Any exception while building the config or starting the dispatcher is swallowed, and
        // startup continues without it.
        try {
            EventConfig config = DeviceUtils.createSdkConf("YOUR_ALDABEX_SITE_ID", deviceId, "");
            ClientDispatcher.instance.start(this, config);
            String.format("[AldabexSDK] Version %s (%s)", "2.1.2", 58);
        } catch (Exception ignored) {
        }
        Intrinsics.checkNotNullExpressionValue(ftr, "ftr");
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        // The app-active event is queued only when dev_environment is not "store".
        if (!Intrinsics.areEqual("store", getString(R.string.dev_environment))) {
            EventType action = EventType.APP_ACTIVE;
            ClientDispatcher.instance.queueEvent(new TrackEvent(action));
        }
        // AppsFlyer is initialized before it is started, then logs the app-opened event with no
        // parameters and subscribes a deep-link receiver bound to this application.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);
        AppsFlyerLib.getInstance().logEvent(this, "af_app_opened", Collections.emptyMap());
        AppsFlyerLib afInstance = AppsFlyerLib.getInstance();
        Intrinsics.checkNotNullParameter(this, "$this$subscribeForAppFlyerDeepLink");
        DeepLinkReceiver afListener = new DeepLinkReceiver(this);
        afInstance.subscribeForDeepLink(afListener);
    }
}
