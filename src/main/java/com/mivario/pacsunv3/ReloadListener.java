package com.mivario.pacsunv3;

import app.login.view.LoginView;
import app.webview.callback.VoidAction;

/**
 * Reloads its section's page when triggered. onSectionsLoaded binds one instance to each section.
 */
public final class ReloadListener implements VoidAction {
    public final LoginView loginView;

    public ReloadListener(LoginView loginView) {
        this.loginView = loginView;
    }

    @Override
    public void perform() {
        loginView.reload();
    }
}
