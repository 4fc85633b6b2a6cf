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

import f.b.c.e_2;

import i.r.c.h_2;

import java.util.List;

/**
 * Sezione web senza navigazione che carica l'URL di destinazione del login e notifica i listener
 * quando il login persistente e' concluso.
 */
public final class HiddenLoginView extends WebSectionView implements ContentScreen {
    public final LoginInjector loginInjector;

    public HiddenLoginView(e_2 context, HiddenLoginConfig hiddenLoginConfig,
                           String str, List<? extends JsInjection> list) {
        // Window id -1 and a fresh NavBarView. Both link kinds stay in the current webview, every
        // button is empty, and the page opens at the target URL.
        super(context, -1,
                new NavBarView(context), new WebPageConfig(false, false, str, false,
                0, false, i.n.h_2.m, null,
                new LinkPolicy(LinkAction.CURRENT_WEBVIEW, LinkAction.CURRENT_WEBVIEW,
                        i.n.h_2.m), new ButtonConfig(null, null, null, null, null, null,
                null, null, null, null, null, null, null,
                null, null, null, null, null, null,
                null, null, null, null, null, null, null)),
                hiddenLoginConfig.targetLoggedInUrl);
        h_2.e(context, "context");
        h_2.e(hiddenLoginConfig, "config");
        h_2.e(str, "userAgentSuffix");
        h_2.e(list, "persistentLoginScript");
        // Created after the super constructor, so listeners can only be registered once
        // construction has finished.
        this.loginInjector = new LoginInjector(list);
    }

    @Override
    public void setContent(PageEventListener pageEventListener) {
        h_2.e(pageEventListener, "listener");
        LoginInjector loginInjector2 = this.loginInjector;
        if (loginInjector2 != null) {
            h_2.e(pageEventListener, "listener");
            // Removes one occurrence. A listener added twice stays registered once.
            loginInjector2.listeners.remove(pageEventListener);
        } else {
            throw null;
        }
    }

    @Override
    public void setFooter(PageEventListener pageEventListener) {
        h_2.e(pageEventListener, "listener");
        LoginInjector loginInjector2 = this.loginInjector;
        if (loginInjector2 != null) {
            h_2.e(pageEventListener, "listener");
            // Once ready, the listener starts immediately and is not stored. Otherwise it waits
            // for a login event.
            if (loginInjector2.ready) {
                pageEventListener.onStart();
            } else {
                loginInjector2.listeners.add(pageEventListener);
            }
        } else {
            throw null;
        }
    }
}
