/*
 * Builds an invisible web section that opens the configured logged-in URL. Through a
 * LoginInjector, it runs the persistent login script and tells page listeners when login handling
 * is done. The constructor hands WebSectionView a bare page config and then creates the injector.
 * The add and remove methods work on the injector's listener list and read its ready flag
 * directly.
 */
package app.login.hiding;

import app.config.model.ButtonConfig;
import app.config.model.LinkAction;
import app.config.model.LinkPolicy;
import app.login.injection.JsInjection;
import app.navbar.NavBarView;
import app.screen.ContentScreen;
import app.web.section.WebPageConfig;
import app.web.section.WebSectionView;
import app.webview.events.PageEventListener;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import kotlin.collections.CollectionsKt;

/**
 * Sezione web senza navigazione che carica l'URL di destinazione del login e notifica i listener
 * quando il login persistente e' concluso.
 */
public final class HiddenLoginView extends WebSectionView implements ContentScreen {
    /**
     * Alpha 00 makes this colour fully transparent, so the two colour slots it fills draw nothing.
     */
    private static final String TRANSPARENT = "#00000000";

    public final LoginInjector loginInjector;

    public HiddenLoginView(AppCompatActivity context, HiddenLoginConfig hiddenLoginConfig,
                           String str, List<? extends JsInjection> list) {
        // Window id -1 and a fresh NavBarView. Both link kinds stay in the current webview, the
        // style is empty but for transparent drawer colours, and the page opens at the target URL.
        super(context, -1,
                new NavBarView(context), new WebPageConfig(false, false, str, false,
                0, false, CollectionsKt.emptyList(), null,
                new LinkPolicy(LinkAction.CURRENT_WEBVIEW, LinkAction.CURRENT_WEBVIEW,
                        CollectionsKt.emptyList()), new ButtonConfig(null, TRANSPARENT, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, TRANSPARENT, null)),
                hiddenLoginConfig.targetLoggedInUrl);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(hiddenLoginConfig, "config");
        Intrinsics.checkNotNullParameter(str, "userAgentSuffix");
        Intrinsics.checkNotNullParameter(list, "persistentLoginScript");
        // The injector starts its work in its own constructor, so login injection begins as soon
        // as this view is built.
        this.loginInjector = new LoginInjector(list);
    }

    @Override
    public void removeLoginListener(PageEventListener pageEventListener) {
        Intrinsics.checkNotNullParameter(pageEventListener, "listener");
        LoginInjector loginInjector = this.loginInjector;
        if (loginInjector != null) {
            Intrinsics.checkNotNullParameter(pageEventListener, "listener");
            // Removing a listener that is not in the list leaves the list unchanged.
            loginInjector.listeners.remove(pageEventListener);
        } else {
            throw null;
        }
    }

    @Override
    public void addLoginListener(PageEventListener pageEventListener) {
        Intrinsics.checkNotNullParameter(pageEventListener, "listener");
        LoginInjector loginInjector = this.loginInjector;
        if (loginInjector != null) {
            Intrinsics.checkNotNullParameter(pageEventListener, "listener");
            // The stored list is walked only when a login event arrives, and that event may
            // already have passed. A listener added after readiness is therefore started here
            // rather than left waiting.
            if (loginInjector.ready) {
                pageEventListener.onStart();
            } else {
                loginInjector.listeners.add(pageEventListener);
            }
        } else {
            throw null;
        }
    }
}
