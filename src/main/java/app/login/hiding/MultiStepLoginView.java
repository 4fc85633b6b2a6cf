/*
 * Shows the multi-step login as a web section starting at the logged-in URL, using the navbar and
 * page config supplied by the caller. Its MultiStepLoginController does the login work. The add
 * and remove methods only edit that controller's listener list, so a listener hears about login
 * results and shown or hidden pages only from events that arrive after it is added.
 */
package app.login.hiding;

import app.login.injection.JsInjection;
import app.navbar.NavBarContract;
import app.screen.ContentScreen;
import app.web.section.WebPageConfig;
import app.web.section.WebSectionView;
import app.webview.events.PageEventListener;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Sezione web del login a piu' passaggi, che parte dall'URL da raggiungere una volta
 * autenticati.
 */
public final class MultiStepLoginView extends WebSectionView implements ContentScreen,
        MultiStepLoginController.LoginMarker {
    /**
     * Created once in the constructor, this controller holds the listener list that this view
     * exposes.
     */
    public final MultiStepLoginController loginController;

    public MultiStepLoginView(AppCompatActivity context, NavBarContract navbar,
                              MultiStepLoginConfig multiStepLoginConfig,
                              WebPageConfig webPageConfig,
                              List<? extends JsInjection> list) {
        // The window id is fixed at -1 for this section, and the first page is the logged-in URL
        // rather than one from the page config.
        super(context, -1, navbar, webPageConfig,
                multiStepLoginConfig.targetLoggedInUrl);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(navbar, "navbar");
        Intrinsics.checkNotNullParameter(multiStepLoginConfig, "loginConfig");
        Intrinsics.checkNotNullParameter(webPageConfig, "sectionConfig");
        Intrinsics.checkNotNullParameter(list, "persistentLoginInjection");
        // Built after the super constructor because the controller registers URL handling on this
        // view's section controller.
        this.loginController = new MultiStepLoginController(this, multiStepLoginConfig, list);
    }

    @Override
    public void removeLoginListener(PageEventListener pageEventListener) {
        Intrinsics.checkNotNullParameter(pageEventListener, "listener");
        MultiStepLoginController multiStepLoginController = this.loginController;
        if (multiStepLoginController != null) {
            Intrinsics.checkNotNullParameter(pageEventListener, "listener");
            // Removing a listener that was never added leaves the list unchanged.
            multiStepLoginController.listeners.remove(pageEventListener);
        } else {
            throw null;
        }
    }

    @Override
    public void addLoginListener(PageEventListener pageEventListener) {
        Intrinsics.checkNotNullParameter(pageEventListener, "listener");
        MultiStepLoginController multiStepLoginController = this.loginController;
        if (multiStepLoginController != null) {
            Intrinsics.checkNotNullParameter(pageEventListener, "listener");
            // Unlike HiddenLoginView, this view never starts a listener at once, even when the
            // controller is already ready. The listener waits for the next login or URL event.
            multiStepLoginController.listeners.add(pageEventListener);
        } else {
            throw null;
        }
    }
}
