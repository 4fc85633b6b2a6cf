package app.login.hiding;

import app.login.LoginInfoRepository;
import app.login.SessionState;
import app.login.injection.InjectionStore;
import app.login.injection.JsInjection;
import app.webview.events.PageEventListener;
import app.webview.events.UrlEventHandler;

import i.r.c.h_2;
import i.r.c.p;

import java.util.ArrayList;
import java.util.List;

/**
 * Gestisce il login a piu' passaggi: nasconde le pagine configurate, notifica i listener degli
 * eventi di login e, se necessario, avvia l'iniezione del login persistente.
 */
public final class MultiStepLoginController implements n.a.b.f_2 {
    public final List<PageEventListener> listeners;
    public final SessionState loginEvents;
    public final LoginInfoRepository loginStatus;
    public boolean ready;

    public interface LoginMarker {
    }

    /**
     * loginMarker must be a MultiStepLoginView, or the cast below throws ClassCastException.
     */
    public MultiStepLoginController(LoginMarker loginMarker, MultiStepLoginConfig multiStepLoginConfig,
                                    List<? extends JsInjection> list) {
        h_2.e(loginMarker, "view");
        h_2.e(multiStepLoginConfig, "config");
        h_2.e(list, "persistentLoginInjection");
        this.listeners = new ArrayList();
        this.loginEvents = (SessionState) b.g.d.s.a.g_2.C().a.c().a(p.a(SessionState.class), null, null);
        this.loginStatus = (LoginInfoRepository) b.g.d.s.a.g_2.C().a.c().a(p.a(LoginInfoRepository.class), null, null);
        // Subscribed before the injection starts, so login events it raises are not missed.
        this.loginEvents.addListener(new LoginEventObserver(this, this.loginEvents));
        UrlEventHandler urlEventHandler = (UrlEventHandler) new HidingController(this, multiStepLoginConfig.urlsToHide);
        MultiStepLoginView section2 = (MultiStepLoginView) loginMarker;
        h_2.e(urlEventHandler, "listener");
        // Hiding is driven by URL events of the same view that owns this controller.
        section2.webSectionCallbacks.addListener(urlEventHandler);
        // Injection runs only with stored credentials and a pending re-login. In that case ready
        // stays false until LoginEventObserver sees a failed login.
        if (this.loginStatus.hasCredentials() && this.loginEvents.isReLoginRequired()) {
            ((InjectionStore) b.g.d.s.a.g_2.C().a.c().a(p.a(InjectionStore.class), null, LoginScopeLookup.INSTANCE)).inject(list);
        } else {
            this.ready = true;
        }
    }

    @Override
    public n.a.b.a getKoin() {
        return b.g.d.s.a.g_2.C();
    }
}
