package com.mivario.pacsunv3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import app.analytics.AnalyticsSdk;
import app.host.main.AnalyticsBridge;
import app.deeplink.DeepLinkReceiver;
import app.download.CsvDownloadHandler;
import app.download.DownloadHelper;
import app.tracking.sdk.AldabexIntegrationUtils;
import app.analytics2.AnalyticsCore;
import app.analytics.util.Logger;

import app.event.i_2;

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
        // Runs under the AnalyticsSdk class lock, so at most one core is ever created. A second
        // call only logs and keeps the existing config.
        Context context = this.getApplicationContext();
        AnalyticsSdk.Configuration sdkConfig = new SdkConfig();
        synchronized (AnalyticsSdk.class) {
            int invalidContext;
            if (context == null) {
                AnalyticsSdk.logger.log("Context must not be null", 4);
                invalidContext = 1;
            } else {
                invalidContext = 0;
            }
            if (invalidContext == 0) {
                if (AnalyticsSdk.config != null) {
                    AnalyticsSdk.logger.log("FollowAnalytics SDK already initialised.", 4);
                } else {
                    // Logger state is set before the validity check, so logging follows this
                    // config even if initialisation then fails.
                    Looper mainLooper = context.getMainLooper();
                    Logger.handler = new Handler(mainLooper);
                    Logger.config = sdkConfig;
                    Logger.debugEnabled = sdkConfig.debug;
                    if (sdkConfig.isValid()) {
                        // The bridge and the SDK share one core instance.
                        AnalyticsBridge.core = AnalyticsSdk.config = new AnalyticsCore(context.getApplicationContext(), sdkConfig);
                        AnalyticsSdk.config.start();
                    } else {
                        AnalyticsSdk.logger.log("Initialisation of FollowAnalytics SDK failed.", 4);
                    }
                }
            } else {
                AnalyticsSdk.logger.log("Initialisation of FollowAnalytics SDK failed.", 4);
            }
        }
    }

    public static CsvDownloadHandler fileDownloadManager;
    public static DownloadHelper networkManager;
    public static FirebaseAnalytics firebaseAnalytics;
    public static MainActivity mainActivity;

    /**
     * Throws when called before onCreate has stored the instance. The null return is never
     * reached.
     */
    public static final FirebaseAnalytics getFirebaseAnalytics() {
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
        // These statics are null until onCreate has run.
        fileDownloadManager = new CsvDownloadHandler();
        networkManager = new DownloadHelper();
        FirebaseAnalytics firebaseInstance = FirebaseAnalytics.getInstance(((Context)this));
        Intrinsics.checkNotNullExpressionValue(firebaseInstance, "FirebaseAnalytics.getInstance(this)");
        MainApplication.firebaseAnalytics = firebaseInstance;

        ExperimentalFlags.Companion.get().setPauseWebViewsWhileNotShown(true);
        WebView.setWebContentsDebuggingEnabled(false);
        String name = getString(R.string.environment);
        Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.environment)");
        // Uses the test string when dev_environment is "store", and the production string
        // otherwise.
        String env = getString(Intrinsics.areEqual("store", getString(R.string.dev_environment)) ? R.string.test : R.string.production);
        getFirebaseAnalytics().setUserProperty(name, env);
        String deviceId = AldabexIntegrationUtils.getDeviceUID(this);
        Intrinsics.checkNotNullExpressionValue(deviceId, "AldabexIntegrationUtils.getDeviceUID(this)");
        b.f.a.a.a ftr = b.f.a.a.a.a;
        // Any exception in this block is discarded, so app startup always continues.
        try {
            b.f.a.a.g.b_2 config = AldabexIntegrationUtils.x("YOUR_ALDABEX_SITE_ID", deviceId, "");
            b.f.a.a.a.b_4.f(this, config);
            String.format("[AldabexSDK] Version %s (%s)", "2.1.2", 58);
        } catch (Exception ignored) {
        }
        Intrinsics.checkNotNullExpressionValue(ftr, "ftr");
        registerActivityLifecycleCallbacks(b.f.a.a.a.c);
        // Runs only when dev_environment is not "store", the opposite of the test branch chosen
        // above.
        if (!Intrinsics.areEqual("store", getString(R.string.dev_environment))) {
            b.f.a.a.g.e_2 action = b.f.a.a.g.e_2.APP_ACTIVE;
            b.f.a.a.a.b_4.j(new i_2(action));
        }
        // AppsFlyer must be initialised before start and before events are logged.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);
        AppsFlyerLib.getInstance().logEvent(this, "af_app_opened", Collections.emptyMap());
        AppsFlyerLib afInstance = AppsFlyerLib.getInstance();
        Intrinsics.checkNotNullParameter(this, "$this$subscribeForAppFlyerDeepLink");
        // Deep links from AppsFlyer are delivered to a receiver bound to this application.
        DeepLinkReceiver afListener = new DeepLinkReceiver(this);
        afInstance.subscribeForDeepLink(afListener);
    }
}
