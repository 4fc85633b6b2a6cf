package com.mivario.mobile.framework;

import android.app.Application;

import androidx.annotation.Keep;

import app.webview.config.ConfigManager;
import app.webview.state.ConnectivityMonitor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

import org.koin.core.context.ContextFunctionsKt;
import org.koin.core.context.GlobalContext;
import org.koin.core.context.KoinContextHandler;

import shell.app.browser.links.KoinAppDeclaration;
import app.browser.links.BridgeHandlerImpl;
import app.config3.ConfigLoader;
import shell.app.browser.links.modules.AppModules;
import app.webview.state.BridgeSetup;

import static org.koin.android.ext.android.ComponentCallbackExtKt.getKoin;

/** Application of Follow Analytics module. */
public class FollowAnalyticsApplication extends Application {

    /**
     * Order matters here. The container is started or extended first, then initInjections runs,
     * then the lookups below run against it. super.onCreate() comes last.
     */
    @Override
    public void onCreate() {
        // Starts Koin when none is running yet, otherwise only loads the app modules
        if (KoinContextHandler.INSTANCE.getOrNull() == null) {
            KoinAppDeclaration appDeclaration = new KoinAppDeclaration(this);
            // The check and the assignment share one lock, so only one context can ever be
            // installed. A second start throws instead of replacing it. The application is
            // attached to the context before the declaration is invoked, and the eager instances
            // are created after it.
            ContextFunctionsKt.startKoin(new GlobalContext(), appDeclaration);
        } else {
            // A container is already running, so only the app modules are loaded into it. If no
            // context exists at all, this throws.
            ContextFunctionsKt.loadKoinModules(AppModules.modules);
        }
        // This is a no-op in this class. It runs after the container exists and before any lookup
        // below.
        initInjections();

        BridgeSetup bs =
                (BridgeSetup) getKoin(this).get(
                                Reflection.getOrCreateKotlinClass(BridgeSetup.class), null, null);

        ConfigLoader configloader = (ConfigLoader) getKoin(this).get(
                Reflection.getOrCreateKotlinClass(ConfigLoader.class), null, null);
        // The handler receives the same BridgeSetup instance it is being installed into.
        bs.setBridgeHandler(
                new BridgeHandlerImpl(configloader, bs));

        ConfigManager configManager =
                (ConfigManager) getKoin(this).get(
                                Reflection.getOrCreateKotlinClass(ConfigManager.class), null, null);
        ConnectivityMonitor statustracker =
                (ConnectivityMonitor) getKoin(this).get(
                                Reflection.getOrCreateKotlinClass(ConnectivityMonitor.class), null, null);

        super.onCreate();

    }

    public static final String getVersion() {
        return Version;
    }

    /**
     * Empty hook. It runs once per onCreate, after dependency setup.
     */
    public void initInjections() {}

    @Keep
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getVersion() {
            return FollowAnalyticsApplication.Version;
        }
    }





    /**
     * Both getVersion methods return this constant.
     */
    @Keep
    private static final String Version = "3.3.81";
    public static final Companion companion = new Companion(null);

}
