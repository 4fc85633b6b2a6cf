/*
 * Relays session events from SessionState to the listeners of a MultiStepLoginController. A
 * completed or successful login starts the listeners, a required or failed login finishes them,
 * and a re-login request reports an error. Only a failure also marks the controller ready, which
 * lets UrlHider finish listeners on later visible URLs. The observer unsubscribes itself after
 * either kind of completed login.
 */
package app.login.hiding;

import app.login.SessionState;
import app.webview.events.PageEventListener;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import java.util.ArrayList;

public final class LoginEventObserver extends LoginEventListener {
    public final MultiStepLoginController controller;
    public final SessionState loginEvents;

    public LoginEventObserver(MultiStepLoginController multiStepLoginController, SessionState sessionState) {
        this.controller = multiStepLoginController;
        this.loginEvents = sessionState;
    }

    /**
     * After a completed login the observer unsubscribes, so later login events no longer reach
     * these listeners. A listener may remove itself as it starts, so a copy is walked.
     */
    @Override
    public void onLoggedIn() {
        for (PageEventListener pageEventListener : new ArrayList<>(this.controller.listeners)) {
            pageEventListener.onStart();
        }
        this.loginEvents.removeListener(this);
    }

    @Override
    public void onLoginSuccessful() {
        for (PageEventListener pageEventListener : new ArrayList<>(this.controller.listeners)) {
            pageEventListener.onStart();
        }
        this.loginEvents.removeListener(this);
    }

    @Override
    public void onLoginRequired() {
        // The list is walked directly, not as a copy, so a listener must not remove itself inside
        // onFinish here.
        for (PageEventListener pageEventListener : this.controller.listeners) {
            pageEventListener.onFinish();
        }
    }

    @Override
    public void onLoginFailed() {
        MultiStepLoginController multiStepLoginController = this.controller;
        // The flag is set before notifying, so a listener reacting to onFinish already sees the
        // controller as ready.
        multiStepLoginController.ready = true;
        for (PageEventListener pageEventListener : multiStepLoginController.listeners) {
            pageEventListener.onFinish();
        }
    }

    @Override
    public void onReLoginRequired() {
        for (PageEventListener pageEventListener : this.controller.listeners) {
            // onError is the same signal that UrlHider sends when a redirect target is to be
            // hidden.
            pageEventListener.onError();
        }
    }
}
