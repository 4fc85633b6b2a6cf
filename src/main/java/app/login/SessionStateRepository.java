package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import app.browser.links.LinkUtilsKt;

import i.r.b.l_2;
import i.r.c.h_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns setLoggedIn calls into at most one LoginEventListener event per call, and mirrors the flag
 * into loginInfoRepository.
 */
public final class SessionStateRepository implements SessionState {
    public boolean reLoginRequired;
    /**
     * Null until the first dispatch and again after reset(). Its previous value picks which event
     * fires.
     */
    public Boolean loggedIn;
    public Boolean lastLoggedIn;
    public int pendingCount;
    public final List<LoginEventListener> listeners;
    public final LoginInfoRepository loginInfoRepository;

    public SessionStateRepository(LoginInfoRepository loginInfoRepository) {
        h_2.e(loginInfoRepository, "loginInfoRepository");

        this.loginInfoRepository = loginInfoRepository;
        this.listeners = new ArrayList<>();
    }

    @Override
    public void reset() {
        // This also drops every listener, so callers must register theirs again after a reset.
        this.lastLoggedIn = null;
        this.loggedIn = null;
        this.listeners.clear();
        this.pendingCount = 0;
        this.reLoginRequired = false;
    }

    @Override
    public void notifyLoginFailed() {
        // Fires no matter what loggedIn holds, and changes no state.
        LinkUtilsKt.forEachSafe(this.listeners, LoginFailedHandler.INSTANCE);
    }

    @Override
    public boolean isReLoginRequired() {
        return this.reLoginRequired;
    }

    @Override
    public void addListener(LoginEventListener listener) {
        h_2.e(listener, "listener");

        // Duplicates are not filtered, so a listener added twice is stored twice.
        this.listeners.add(listener);
    }

    @Override
    public void setLoggedIn(boolean isLoggedIn) {
        if (!h_2.a(this.loggedIn, isLoggedIn)) {
            o.a.a.a("SessionStateRepo - setting isLoggedIn to " + isLoggedIn);
            if (h_2.a(this.lastLoggedIn, isLoggedIn)) {
                ++this.pendingCount;
            } else {
                this.lastLoggedIn = isLoggedIn;
                this.pendingCount = 1;
            }

            if (this.pendingCount > 0) {
                this.pendingCount = 0;
                l_2 block;
                // The previous loggedIn value picks onLoginSuccessful or onLoggedIn.
                // loginInfoRepository is updated only after the listeners have run.
                if (isLoggedIn) {
                    List targets;
                    if (h_2.a(this.loggedIn, false)) {
                        o.a.a.a("SessionStateRepository - onLoginSuccessful()");
                        targets = this.listeners;
                        block = LoginSuccessfulHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    } else {
                        o.a.a.a("SessionStateRepository - onLoggedIn()");
                        targets = this.listeners;
                        block = LoggedInHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    }

                    this.loginInfoRepository.setLoggedIn(true);
                } else if (!isLoggedIn) {
                    List targets;
                    if (h_2.a(this.loggedIn, true)) {
                        o.a.a.a("SessionStateRepository - onLoggedOut");
                        // This is persisted before the listeners run, which is the reverse of the
                        // login path.
                        this.loginInfoRepository.setLoggedIn(false);
                        targets = this.listeners;
                        block = LoggedOutHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    } else if (this.loginInfoRepository.hasCredentials() && this.reLoginRequired) {
                        o.a.a.a("SessionStateRepository - onReLoginRequired()");
                        targets = this.listeners;
                        block = ReLoginRequiredHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    } else {
                        o.a.a.a("SessionStateRepository - onLoginRequired()");
                        targets = this.listeners;
                        block = LoginRequiredHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    }
                }

                // This is updated only after the listeners return. A listener that reads loggedIn
                // or calls setLoggedIn again still sees the old value.
                this.loggedIn = isLoggedIn;
            }
        }

    }

    @Override
    public void setReLoginRequired(boolean reLoginRequired) {
        this.reLoginRequired = reLoginRequired;
    }

    @Override
    public void removeListener(LoginEventListener listener) {
        h_2.e(listener, "listener");

        // List.remove drops only the first matching entry.
        this.listeners.remove(listener);
    }
}
