/*
 * Helpers the login tests call to drive the shop's pages. Each step runs the app, through
 * AppStart.run or runUntil, so that posted work and page loads finish before the next step.
 * awaitConfig and openProfile must come first. logIn reads loginStateScript from the loaded
 * config's LoginSettings and works on the WebView of section 4. Page answers go through
 * LoadingWebView, which records the scripts a page was given and lets a test reply to one.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.config.model.AppConfig;
import app.config.model.LoginSettings;
import app.js.injection.impl.CredentialsSavingJsInterface;
import app.web.section.WebSectionView;

/**
 * What the tests of the login do on the shop's pages, as the user and the page would.
 */
final class ShopPages {
    private ShopPages() {
    }

    /**
     * Waits for the config (another one than this one), with the sections or the login section
     * while the login is pending, then for the pages to load.
     */
    static void awaitConfig(AppStart app, MainActivity activity, AppConfig previous) throws InterruptedException {
        // Both conditions are needed. firstLoad alone could be met by the config passed in, and
        // the reference check proves a newer config object has replaced it.
        app.runUntil(() -> !activity.presenter.firstLoad && activity.presenter.config != previous);
        app.run(500);
    }

    static LoginSettings login(MainActivity activity) {
        return activity.presenter.config.login.getSettings();
    }

    /**
     * Selects the profile tab, the login page of the shipped config.
     */
    static WebView openProfile(AppStart app, MainActivity activity) throws InterruptedException {
        // selectTab and sections.get must use the same index. The cast throws ClassCastException
        // if the section at 4 is not a web section.
        activity.presenter.selectTab(4);
        app.run(300);
        return ((WebSectionView) activity.presenter.sections.get(4)).webView;
    }

    static boolean ran(WebView page, String part) {
        return LoadingWebView.of(page).scripts.stream().anyMatch(script -> script.contains(part));
    }

    /**
     * The page shows its login form; the user sends it, the page hands the credentials to the app
     * and then shows the user's account.
     */
    static void logIn(AppStart app, WebView page, LoginSettings login, String user, String password) throws InterruptedException {
        // The page must first report logged out, so the later isLoggedIn check proves that the
        // save_login call, made on the "auth" JavaScript interface as the page's script would,
        // changed the state.
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isNotLoggedIn\""));
        ((CredentialsSavingJsInterface) shadowOf(page).getJavascriptInterface("auth")).save_login(user, password);
        app.run(300);
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isLoggedIn\""));
        app.run(300);
    }
}
