package com.mivario.mobile.framework;

import android.app.Application;

import androidx.annotation.Keep;

import app.webview.config.ConfigManager;
import app.webview.config.NetworkStatusTracker;

import b.g.d.s.a.g_2;

import i.r.c.f_2;
import i.r.c.h_2;
import i.r.c.p;

import java.util.List;
import java.util.Objects;

import n.a.b.e_2;
import n.a.b.g.a;
import n.a.b.g.b_2;
import n.a.b.g.c_2;

import shell.app.browser.links.KoinAppDeclaration;
import shell.app.browser.links.LinksInitializer;
import app.config3.ConfigLoader;
import shell.app.browser.links.modules.AppModules;
import app.webview.state.BridgeSetup;

/** Application of Follow Analytics module. */
public class FollowAnalyticsApplication extends Application {

    /**
     * Order matters here. The container is started or extended first, then initInjections runs,
     * then the lookups below run against it. super.onCreate() comes last.
     */
    @Override
    public void onCreate() {
        c_2 globalContext = c_2.b;
        b_2 currentContext = c_2.a;
        // Starts Koin when none is running yet, otherwise only loads the app modules
        if ((currentContext != null ? currentContext.b() : null) == null) {
            KoinAppDeclaration appDeclaration = new KoinAppDeclaration(this);
            a koinContext = new a();
            h_2.f(koinContext, "koinContext");
            h_2.f(appDeclaration, "appDeclaration");
            h_2.f(koinContext, "koinContext");
            // The check and the assignment share one lock, so only one context can ever be
            // installed. A second start throws instead of replacing it.
            synchronized (globalContext) {
                if (c_2.a != null) {
                    throw new IllegalStateException("A KoinContext is already started".toString());
                }
                c_2.a = koinContext;
            }
            e_2 koinApplication = new e_2(null);
            n.a.b.o.b_2 scopeRegistry = koinApplication.a.a;
            Objects.requireNonNull(scopeRegistry);
            n.a.b.p.b_2 scopeCompanion = n.a.b.p.b_2.b;
            n.a.b.n.b_2 rootQualifier;
            n.a.b.p.b_2 rootScope = new n.a.b.p.b_2(rootQualifier = n.a.b.p.b_2.a, true, null, 4);
            // The root scope is registered under its qualifier before the app declaration runs, so
            // declarations can resolve against it.
            scopeRegistry.a_4.put(rootQualifier.a, rootScope);
            h_2.f(koinApplication, "koinApplication");
            b_2 context = c_2.a;
            if (context == null) {
                throw new IllegalStateException("No Koin Context configured. Please use startKoin or koinApplication DSL. "
                        .toString());
            }
            // The application is attached to the context before the declaration is invoked. The
            // declaration is therefore applied to the registered instance.
            context.a(koinApplication);
            appDeclaration.invoke(koinApplication);
            // At DEBUG level the same start is measured and logged as "instances started in N ms".
            // At other levels it runs without timing.
            if (koinApplication.a.b.e(n.a.b.k.b_2.DEBUG)) {
                double duration = g_2.Q(new n.a.b.b_2(koinApplication));
                koinApplication.a.b.a("instances started in " + duration + " ms");
            } else {
                koinApplication.a.a();
            }
        } else {
            List<n.a.b.l.a> modules = AppModules.modules;
            h_2.f(modules, "modules");
            b_2 context = c_2.a;
            if (context == null) {
                throw new IllegalStateException("No Koin Context configured. Please use startKoin or koinApplication DSL. "
                        .toString());
            }
            // A container is already running, so only the app modules are loaded into it. If no
            // context exists at all, this throws.
            context.get().b(modules);
        }
        // This is a no-op in this class. It runs after the container exists and before any lookup
        // below.
        initInjections();

        BridgeSetup bs =
                (BridgeSetup) g_2.D((Application) this)
                        .a
                        .c().a(
                                p.a(BridgeSetup.class), null, null);

        ConfigLoader configloader = (ConfigLoader) g_2.D((Application) this).a.c().a(
                p.a(ConfigLoader.class), null, null);
        // The LinksInitializer receives the same BridgeSetup instance it is being installed into.
        bs.setup(
                new LinksInitializer(configloader, bs));

        ConfigManager configManager =
                (ConfigManager) g_2.D((Application) this)
                        .a
                        .c().a(
                                p.a(ConfigManager.class), null, null);
        NetworkStatusTracker statustracker =
                (NetworkStatusTracker) g_2.D((Application) this)
                        .a
                        .c().a(
                                p.a(NetworkStatusTracker.class), null, null);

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

        public Companion(f_2 marker) {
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
