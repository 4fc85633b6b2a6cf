package app.login.hiding;

import app.browser.links.LinkUtilsKt;
import app.login.LoginInfoRepository;
import app.login.SessionState;
import app.login.injection.InjectionStore;
import app.login.injection.JsInjection;
import app.webview.events.PageEventListener;

import i.r.c.h_2;
import i.r.c.p;

import java.util.ArrayList;
import java.util.List;

/**
 * Se sono presenti credenziali avvia l'iniezione del login persistente e attende gli eventi di
 * login; altrimenti e' subito pronto e notifica i listener.
 */
public final class LoginInjector implements n.a.b.f_2 {
    public final List<PageEventListener> listeners;
    public final LoginInfoRepository loginStatus;
    public boolean ready;

    public LoginInjector(List<? extends JsInjection> list) {
        h_2.e(list, "persistentLoginInjection");
        this.listeners = new ArrayList();
        this.loginStatus = (LoginInfoRepository) b.g.d.s.a.g_2.C().a.c().a(p.a(LoginInfoRepository.class), null, null);
        // With stored credentials, the persistent login is injected and readiness waits on session
        // events. Without them, the injector is ready at once.
        if (this.loginStatus.hasCredentials()) {
            ((SessionState) b.g.d.s.a.g_2.C().a.c().a(p.a(SessionState.class), null, null)).addListener(new LoginStatusListener(this));
            ((InjectionStore) b.g.d.s.a.g_2.C().a.c().a(p.a(InjectionStore.class), null, ScopeLookup.INSTANCE)).inject(list);
            return;
        }
        // Set before any listener arrives, so HiddenLoginView.setFooter starts later listeners
        // directly.
        this.ready = true;
        // The list was just created and is still empty, so this notifies no one.
        LinkUtilsKt.forEachSafe(this.listeners, ListenerInvoker.INSTANCE);
    }

    @Override
    public n.a.b.a getKoin() {
        return b.g.d.s.a.g_2.C();
    }
}
