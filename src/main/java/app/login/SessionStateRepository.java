/*
 * Tracks the session's login state and turns each change of it into one callback on the registered
 * LoginEventListeners, by passing a handler singleton and the listener list to forEachSafe.
 * setLoggedIn compares the new value with the previous one to choose the event, and mirrors the
 * state into LoginInfoRepository.setLoggedIn. setReLoginRequired only stores a flag, which
 * setLoggedIn reads when it chooses between the two login-required events.
 */
package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import app.browser.links.LinkUtilsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import timber.log.Timber;

public final class SessionStateRepository implements SessionState {
    public boolean reLoginRequired;
    /**
     * Null until the first setLoggedIn call and again after reset. Null differs from both true and
     * false, so the first call always dispatches an event.
     */
    public Boolean loggedIn;
    public Boolean lastLoggedIn;
    public int pendingCount;
    public final List<LoginEventListener> listeners;
    public final LoginInfoRepository loginInfoRepository;

    public SessionStateRepository(LoginInfoRepository loginInfoRepository) {
        Intrinsics.checkNotNullParameter(loginInfoRepository, "loginInfoRepository");

        this.loginInfoRepository = loginInfoRepository;
        this.listeners = new ArrayList<>();
    }

    @Override
    public void reset() {
        this.lastLoggedIn = null;
        this.loggedIn = null;
        // Listeners are cleared as well, so any listener added before reset gets no further events
        // unless it is added again.
        this.listeners.clear();
        this.pendingCount = 0;
        this.reLoginRequired = false;
    }

    @Override
    public void notifyLoginFailed() {
        LinkUtilsKt.forEachSafe(this.listeners, LoginFailedHandler.INSTANCE);
    }

    @Override
    public boolean isReLoginRequired() {
        return this.reLoginRequired;
    }

    @Override
    public void addListener(LoginEventListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");

        this.listeners.add(listener);
    }

    @Override
    public void setLoggedIn(boolean isLoggedIn) {
        // Passing the current value again does nothing: there is no log, no event and no write to
        // LoginInfoRepository.
        if (!Intrinsics.areEqual(this.loggedIn, isLoggedIn)) {
            Timber.d("SessionStateRepo - setting isLoggedIn to " + isLoggedIn);
            if (Intrinsics.areEqual(this.lastLoggedIn, isLoggedIn)) {
                ++this.pendingCount;
            } else {
                this.lastLoggedIn = isLoggedIn;
                this.pendingCount = 1;
            }

            if (this.pendingCount > 0) {
                this.pendingCount = 0;
                Function1 block;
                if (isLoggedIn) {
                    List targets;
                    // Only a switch from false raises onLoginSuccessful. From null, that is the
                    // first call or the first after reset, it raises onLoggedIn. In both cases the
                    // repository is marked logged in after the listeners have run.
                    if (Intrinsics.areEqual(this.loggedIn, false)) {
                        Timber.d("SessionStateRepository - onLoginSuccessful()");
                        targets = this.listeners;
                        block = LoginSuccessfulHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    } else {
                        Timber.d("SessionStateRepository - onLoggedIn()");
                        targets = this.listeners;
                        block = LoggedInHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    }

                    this.loginInfoRepository.setLoggedIn(true);
                } else if (!isLoggedIn) {
                    List targets;
                    // Here loggedIn is either true or null, because false would equal the new
                    // value and would have returned early. From true, the repository is cleared
                    // before onLoggedOut. From null, stored credentials together with the re-login
                    // flag raise onReLoginRequired, and anything else raises onLoginRequired.
                    if (Intrinsics.areEqual(this.loggedIn, true)) {
                        Timber.d("SessionStateRepository - onLoggedOut");
                        this.loginInfoRepository.setLoggedIn(false);
                        targets = this.listeners;
                        block = LoggedOutHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    } else if (this.loginInfoRepository.hasCredentials() && this.reLoginRequired) {
                        Timber.d("SessionStateRepository - onReLoginRequired()");
                        targets = this.listeners;
                        block = ReLoginRequiredHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    } else {
                        Timber.d("SessionStateRepository - onLoginRequired()");
                        targets = this.listeners;
                        block = LoginRequiredHandler.INSTANCE;
                        LinkUtilsKt.forEachSafe(targets, block);
                    }
                }

                // Example: starting from null with no credentials, false raises onLoginRequired. A
                // following true raises onLoginSuccessful and calls setLoggedIn(true). A second
                // true raises nothing.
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
        Intrinsics.checkNotNullParameter(listener, "listener");

        this.listeners.remove(listener);
    }
}
