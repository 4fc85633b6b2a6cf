/*
 * An abstract class rather than an interface, so a subscriber extends it and overrides only the
 * hooks it wants, as the session tests' recorders do.
 */
package com.mivario.mobile.framework.data.login;

/**
 * Login state events sent by SessionState. Every hook does nothing unless overridden.
 */
public abstract class LoginEventListener {
    public void onLoggedIn() {
    }

    public void onLoggedOut() {
    }

    public void onLoginFailed() {
    }

    public void onLoginRequired() {
    }

    public void onLoginSuccessful() {
    }

    public void onReLoginRequired() {
    }
}
