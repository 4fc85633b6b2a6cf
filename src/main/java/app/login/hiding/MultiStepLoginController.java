/*
 * Coordinates a multi-step login page. On construction it subscribes a LoginEventObserver to
 * session events and attaches a HidingController to the view's screen data, so page loads can show
 * or hide the section. It then either starts the persistent login script or marks itself ready.
 * Those two helpers read and write its listener list and ready flag directly.
 */
package app.login.hiding;

import app.login.LoginInfoRepository;
import app.login.SessionState;
import app.login.injection.InjectionStore;
import app.login.injection.JsInjection;
import app.webview.events.PageEventListener;
import app.webview.events.UrlEventHandler;

import kotlin.jvm.internal.Intrinsics;
import org.koin.core.Koin;
import org.koin.core.KoinComponent;
import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestisce il login a piu' passaggi: nasconde le pagine configurate, notifica i listener degli
 * eventi di login e, se necessario, avvia l'iniezione del login persistente.
 */
public final class MultiStepLoginController implements KoinComponent {
    public final List<PageEventListener> listeners;
    public final SessionState loginEvents;
    public final LoginInfoRepository loginStatus;
    /**
     * Stays false while a persistent login injection is pending. UrlHider finishes listeners on a
     * visible URL only when this is true.
     */
    public boolean ready;

    public interface LoginMarker {
    }

    public MultiStepLoginController(LoginMarker loginMarker, MultiStepLoginConfig multiStepLoginConfig,
                                    List<? extends JsInjection> list) {
        Intrinsics.checkNotNullParameter(loginMarker, "view");
        Intrinsics.checkNotNullParameter(multiStepLoginConfig, "config");
        Intrinsics.checkNotNullParameter(list, "persistentLoginInjection");
        this.listeners = new ArrayList();
        this.loginEvents = (SessionState) KoinJavaComponent.get(SessionState.class);
        this.loginStatus = (LoginInfoRepository) KoinJavaComponent.get(LoginInfoRepository.class);
        this.loginEvents.addListener(new LoginEventObserver(this, this.loginEvents));
        UrlEventHandler urlEventHandler = (UrlEventHandler) new HidingController(this, multiStepLoginConfig.urlsToHide);
        // The view passed in must be a MultiStepLoginView, or this cast throws ClassCastException.
        MultiStepLoginView loginView = (MultiStepLoginView) loginMarker;
        Intrinsics.checkNotNullParameter(urlEventHandler, "listener");
        loginView.getScreenData().addUrlListener(urlEventHandler);
        // Injection runs only when credentials exist and the session asks for a re-login. In every
        // other case there is nothing to wait for, so the controller is ready at once.
        if (this.loginStatus.hasCredentials() && this.loginEvents.isReLoginRequired()) {
            ((InjectionStore) KoinJavaComponent.get(InjectionStore.class, null, LoginScopeLookup.INSTANCE)).inject(list);
        } else {
            this.ready = true;
        }
    }

    @Override
    public Koin getKoin() {
        return KoinJavaComponent.getKoin();
    }
}
