package app.login.hiding;

import app.webview.events.PageEventListener;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import java.util.ArrayList;

/**
 * Marks the injector ready and starts every listener on each login outcome except a re-login
 * request. A listener may remove itself as it starts, so a copy of the list is walked.
 */
public final class LoginStatusListener extends LoginEventListener {
    public final LoginInjector owner;

    public LoginStatusListener(LoginInjector loginInjector) {
        this.owner = loginInjector;
    }

    @Override
    public void onLoggedIn() {
        this.owner.ready = true;
        // Listeners are kept after notification, so a later event starts them again.
        for (PageEventListener pageEventListener : new ArrayList<>(this.owner.listeners)) {
            pageEventListener.onStart();
        }
    }

    @Override
    public void onLoginRequired() {
        this.owner.ready = true;
        for (PageEventListener pageEventListener : new ArrayList<>(this.owner.listeners)) {
            pageEventListener.onStart();
        }
    }

    @Override
    public void onLoginSuccessful() {
        this.owner.ready = true;
        for (PageEventListener pageEventListener : new ArrayList<>(this.owner.listeners)) {
            pageEventListener.onStart();
        }
    }

    @Override
    public void onLoginFailed() {
        this.owner.ready = true;
        for (PageEventListener pageEventListener : new ArrayList<>(this.owner.listeners)) {
            pageEventListener.onStart();
        }
    }

    @Override
    public void onReLoginRequired() {
    }
}
