package app.login.hiding;

import app.login.injection.JsInjection;
import app.navbar.NavBarContract;
import app.screen.ContentScreen;
import app.web.section.WebPageConfig;
import app.web.section.WebSectionView;
import app.webview.events.PageEventListener;

import f.b.c.e_2;

import i.r.c.h_2;

import java.util.List;

/**
 * Sezione web del login a piu' passaggi, che parte dall'URL da raggiungere una volta
 * autenticati.
 */
public final class MultiStepLoginView extends WebSectionView implements ContentScreen,
        MultiStepLoginController.LoginMarker {
    public final MultiStepLoginController controller2;

    public MultiStepLoginView(e_2 context, NavBarContract navbar,
                              MultiStepLoginConfig multiStepLoginConfig,
                              WebPageConfig webPageConfig,
                              List<? extends JsInjection> list) {
        super(context, -1, navbar, webPageConfig,
                multiStepLoginConfig.targetLoggedInUrl);
        h_2.e(context, "context");
        h_2.e(navbar, "navbar");
        h_2.e(multiStepLoginConfig, "loginConfig");
        h_2.e(webPageConfig, "sectionConfig");
        h_2.e(list, "persistentLoginInjection");
        // Built after the super constructor because the controller registers URL handling on this
        // view's webSectionCallbacks.
        this.controller2 = new MultiStepLoginController(this, multiStepLoginConfig, list);
    }

    @Override
    public void setContent(PageEventListener pageEventListener) {
        h_2.e(pageEventListener, "listener");
        MultiStepLoginController multiStepLoginController = this.controller2;
        if (multiStepLoginController != null) {
            h_2.e(pageEventListener, "listener");
            // ArrayList.remove drops only the first occurrence of a listener added more than once.
            multiStepLoginController.listeners.remove(pageEventListener);
        } else {
            throw null;
        }
    }

    @Override
    public void setFooter(PageEventListener pageEventListener) {
        h_2.e(pageEventListener, "listener");
        MultiStepLoginController multiStepLoginController = this.controller2;
        if (multiStepLoginController != null) {
            h_2.e(pageEventListener, "listener");
            // Always queued, even when the controller is ready. The listener starts only on a
            // later login or URL event, and adding it twice notifies it twice.
            multiStepLoginController.listeners.add(pageEventListener);
        } else {
            throw null;
        }
    }
}
