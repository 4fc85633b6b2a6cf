/*
 * Drives the app's login under Robolectric. Each test starts the app with AppStart and waits for
 * its config. It then plays the page's side by answering the scripts the app evaluates in its web
 * views, through LoadingWebView. The first test follows one user through a failed login, a good
 * login, a restart with automatic login, and a logout. The second test forces login in the config
 * and toggles the shared SessionState. stop() expects each test to have set app.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.ShopPages.awaitConfig;
import static com.mivario.pacsunv3.ShopPages.openProfile;
import static com.mivario.pacsunv3.ShopPages.ran;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.analytics.FollowAnalytics;
import app.config.parser.ConfigParser;
import app.config.model.LoginSettings;
import app.intro.OnboardingFragment;
import app.login.SessionState;
import app.js.injection.impl.CredentialsSavingJsInterface;
import app.web.section.WebSectionView;
import app.webview.config.ConfigManager;
import app.webview.events.PageEventListener;
import app.webview.state.BridgeSetup;
import app.webview.state.CartRepository;

import com.google.gson.JsonObject;

import com.july.pacsun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginTest {
    private AppStart app;

    @Before
    public void keyStore() {
        // Runs before each test, ahead of AppStart, because the app is created inside the test and
        // stores the password through the key store.
        TestKeyStore.install();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * A new launch of the app's activity, once the old one is gone.
     */
    private MainActivity restart(MainActivity old) throws InterruptedException {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy run in the framework's order. This takes the old activity
        // through its teardown before a new one is built from the package's launcher intent.
        instrumentation.callActivityOnPause(old);
        instrumentation.callActivityOnStop(old);
        instrumentation.callActivityOnDestroy(old);
        Intent launcher = old.getPackageManager().getLaunchIntentForPackage(old.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // the config it is given at once is loaded again from its file
        awaitConfig(app, activity, old.presenter.config);
        return activity;
    }

    @Test
    public void failedLoginLoginRestartWithAutoLoginAndLogout() throws Exception {
        app = new AppStart();
        MainActivity activity = app.activity;
        // The expected config is null on a first start; restart passes the config of the activity
        // it replaces.
        awaitConfig(app, activity, null);
        LoginSettings login = ShopPages.login(activity);
        SharedPreferences stored = activity.getSharedPreferences("login_info", 0);

        // the profile tab shows the site's login form: the app listens for it to be sent
        WebView page = openProfile(app, activity);
        // Each answer must find a pending evaluation, so true proves the app ran that script.
        // Results are JSON text, as evaluateJavascript delivers them, hence the inner quotes.
        assertTrue(LoadingWebView.answer(page, login.loginFormScript, "\"form#login\""));
        assertTrue(ran(page, "window.FABuild.internal.addLoginSubmitListener()"));
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isNotLoggedIn\""));

        // wrong credentials: the page reports the error, and nothing is stored
        CredentialsSavingJsInterface auth = (CredentialsSavingJsInterface) shadowOf(page).getJavascriptInterface("auth");
        // Calling the registered "auth" interface directly stands in for the page's submit
        // listener. app.run(300) then lets the app act on it before the page reports the outcome.
        auth.save_login("ann@shop.example", "wrong");
        app.run(300);
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"loginError\""));
        assertFalse(stored.contains("login") || stored.contains("password"));

        // the right ones: stored encrypted, and the app knows the user
        auth.save_login("ann@shop.example", "s3cret");
        app.run(300);
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isLoggedIn\""));
        // The stored password carries this marker and not the plain text; that is all this test
        // checks of the encryption.
        assertTrue(stored.getString("password", "").contains("_lcbosaq_"));
        assertFalse(stored.getString("password", "").contains("s3cret"));
        assertEquals("ann@shop.example", FollowAnalytics.getUserId());
        assertFalse(activity.getAppPreferences().getBoolean("first_login", true));
        app.run(300);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof OnboardingFragment);

        // the next start: the hidden login page is sent the stored credentials before the tabs show
        activity = restart(activity);
        // After the restart the presenter holds the tabs back until the hidden login section has
        // logged in. The two ran checks match fragments of the script that fills in and submits
        // the form.
        assertTrue(activity.presenter.loginPending);
        WebView hidden = ((WebSectionView) activity.presenter.loginSection).webView;
        assertTrue(LoadingWebView.answer(hidden, login.loginFormScript, "\"form#login\""));
        assertTrue(ran(hidden, "document.querySelector('form#login');if(!f){return null;}"));
        assertTrue(ran(hidden, "u.value='ann@shop.example';}if(p){p.value='s3cret';}f.submit()"));
        assertTrue(LoadingWebView.answer(hidden, login.loginStateScript, "\"isLoggedIn\""));
        app.run(500);
        assertFalse(activity.presenter.loginPending);
        // Five sections appear only once loginPending has gone false.
        assertEquals(5, activity.presenter.sections.size());
        // the hidden login is done: a listener that comes now starts at once
        boolean[] started = {false};
        activity.presenter.loginSection.addLoginListener(new PageEventListener() {
            @Override
            public void onStart() {
                started[0] = true;
            }
        });
        assertTrue(started[0]);

        // log-out: the app forgets the user, and the next start has nothing to log in with
        page = openProfile(app, activity);
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isNotLoggedIn\""));
        assertNull(FollowAnalytics.getUserId());
        assertTrue(activity.getAppPreferences().getBoolean("logged_out", false));
        assertFalse(stored.getBoolean("wasLoggedInLastTime", true));
    }

    @Test
    public void aForcedLoginLoggedInAgainResetsTheOtherTabsOnceOnACartChange() throws Exception {
        app = new AppStart();
        MainActivity activity = app.activity;
        awaitConfig(app, activity, null);
        // deepCopy leaves the shared config untouched while login.type is changed to "force" for
        // the bridge.
        JsonObject forced = ConfigManager.instance.config.deepCopy();
        forced.getAsJsonObject("login").addProperty("type", "force");
        KoinJavaComponent.get(BridgeSetup.class).setConfig(ConfigParser.parseConfig(forced));
        app.runUntil(() -> activity.presenter.loginPending);

        // the login page reports the user logged in, out, and in again, twice
        SessionState session = KoinJavaComponent.get(SessionState.class);
        // Three logins with logouts between them: loginPending must turn true on every logout and
        // false after every login, not just the first.
        for (int login = 0; login < 3; login++) {
            if (login > 0) {
                session.setLoggedIn(false);
                assertTrue(activity.presenter.loginPending);
            }
            session.setLoggedIn(true);
            app.run(300);
            assertFalse(activity.presenter.loginPending);
        }
        CartRepository cart = KoinJavaComponent.get(CartRepository.class);
        // The load count is taken after the first update, so the second update must cause exactly
        // one more load in section 1.
        cart.updateCount(1);
        int loads = LoadingWebView.of(activity, 1).loaded.size();
        cart.updateCount(2);
        assertEquals(loads + 1, LoadingWebView.of(activity, 1).loaded.size());
    }
}
