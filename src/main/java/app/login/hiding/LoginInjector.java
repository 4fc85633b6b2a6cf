package app.login.hiding;

import app.browser.links.LinkUtilsKt;
import app.login.LoginInfoRepository;
import app.login.SessionState;
import app.login.injection.InjectionStore;
import app.login.injection.JsInjection;
import app.webview.events.PageEventListener;

import kotlin.jvm.internal.Intrinsics;
import org.koin.core.Koin;
import org.koin.core.KoinComponent;
import org.koin.java.KoinJavaComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * Se sono presenti credenziali avvia l'iniezione del login persistente e attende gli eventi di
 * login; altrimenti e' subito pronto e notifica i listener.
 */
public final class LoginInjector implements KoinComponent {
    public final List<PageEventListener> listeners;
    public final LoginInfoRepository loginStatus;
    public boolean ready;

    public LoginInjector(List<? extends JsInjection> list) {
        Intrinsics.checkNotNullParameter(list, "persistentLoginInjection");
        this.listeners = new ArrayList();
        this.loginStatus = (LoginInfoRepository) KoinJavaComponent.get(LoginInfoRepository.class);
        // With stored credentials, the persistent login is injected and readiness waits on session
        // events. Without them, the injector is ready at once.
        if (this.loginStatus.hasCredentials()) {
            ((SessionState) KoinJavaComponent.get(SessionState.class)).addListener(new LoginStatusListener(this));
            ((InjectionStore) KoinJavaComponent.get(InjectionStore.class, null, ScopeLookup.INSTANCE)).inject(list);
            return;
        }
        // Set before any listener arrives, so HiddenLoginView.addLoginListener starts later listeners
        // directly.
        this.ready = true;
        // The list was just created and is still empty, so this notifies no one.
        LinkUtilsKt.forEachSafe(this.listeners, ListenerInvoker.INSTANCE);
    }

    @Override
    public Koin getKoin() {
        return KoinJavaComponent.getKoin();
    }
}
