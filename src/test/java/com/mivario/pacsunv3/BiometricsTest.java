/*
 * Drives the touch-id login on the profile page. Setup installs the test key store, launches the
 * app, waits for its config, reads the login settings and opens the profile page whose
 * BiometricsInterface the tests call. LoadingWebView.answer gives pending page scripts their
 * results and ran checks what the page ran. ShadowBiometricPrompt decides how each prompt ends.
 * Credentials exist only after logIn, so each test logs in before anything can be filled.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.ShopPages.awaitConfig;
import static com.mivario.pacsunv3.ShopPages.logIn;
import static com.mivario.pacsunv3.ShopPages.openProfile;
import static com.mivario.pacsunv3.ShopPages.ran;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.config.model.LoginSettings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mivario.Pacsunv3.interfaces.BiometricsInterface;

import java.io.InputStreamReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * The device's biometric prompt is Robolectric's stand-in, answered by the test.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BiometricsTest {
    /**
     * The tail of the fill script that sets user and password and submits; finding it run shows
     * the stored credentials went into the form.
     */
    private static final String FILLED = "u.value='ann@shop.example';}if(p){p.value='s3cret';}f.submit()";
    private AppStart app;
    private WebView page;
    private LoginSettings login;
    private BiometricsInterface biometrics;

    @Before
    public void start() throws Exception {
        // Done before the app exists, so it is in place from the launch.
        TestKeyStore.install();
        app = new AppStart();
        awaitConfig(app, app.activity, null);
        login = ShopPages.login(app.activity);
        page = openProfile(app, app.activity);
        biometrics = (BiometricsInterface) shadowOf(page).getJavascriptInterface("BiometricsInterface");
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * The page asks for touch id and the page's biometric script finds the login form.
     */
    private void askForTouchId() throws InterruptedException {
        // The page's request; run(300) lets the biometric script reach the page, and answer
        // returns true only if that script was pending, handing back the login form's selector.
        biometrics.getBiometrics();
        app.run(300);
        assertTrue(LoadingWebView.answer(page, login.biometricScript, "\"form#login\""));
        app.run(100);
    }

    @Test
    public void afterAFirstLoginTouchIdFillsTheStoredCredentials() throws Exception {
        // nothing stored yet: no button, and neither the login page's load nor asking runs anything
        biometrics.enableBiometrics();
        biometrics.getBiometrics();
        app.run(300);
        // Nothing stored yet, so neither the button script nor the biometric script ran, and no
        // prompt opened.
        assertFalse(ran(page, "show-touchid-button"));
        assertFalse(ran(page, login.biometricScript));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        logIn(app, page, login, "ann@shop.example", "s3cret");
        biometrics.enableBiometrics();
        // After a stored login, enabling shows the page's touch-id button.
        assertTrue(ran(page, "document.body.classList.add('show-touchid-button')"));

        // logged out, the user logs in again with touch id
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isNotLoggedIn\""));
        askForTouchId();
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // The prompt is open but unanswered, so nothing is filled yet.
        assertFalse(ran(page, FILLED));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.run(100);
        assertTrue(ran(page, "document.querySelector('form#login')") && ran(page, FILLED));
    }

    @Test
    public void aCancelledOrPreventedPromptFillsNothing() throws Exception {
        logIn(app, page, login, "ann@shop.example", "s3cret");
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isNotLoggedIn\""));

        askForTouchId();
        // The prompt ends with an error, as a cancel does.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancel");
        app.run(300);
        assertFalse(ran(page, FILLED));

        // the page stops it before the form is found: no prompt
        biometrics.getBiometrics();
        // Prevented right after asking, before the form is found.
        biometrics.preventBiometrics();
        app.run(300);
        assertTrue(LoadingWebView.answer(page, login.biometricScript, "\"form#login\""));
        // The form is found, yet no prompt opens.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void eachLoginPageLoadAsksOnceAndFillsBothSteps() throws Exception {
        logIn(app, page, login, "ann@shop.example", "s3cret");
        assertTrue(LoadingWebView.answer(page, login.loginStateScript, "\"isNotLoggedIn\""));
        // logged out, with a login whose second step the override script finds
        JsonObject config = JsonParser.parseReader(new InputStreamReader(app.activity.getAssets().open("config.json"))).getAsJsonObject();
        // The asset config with a second-step script, loaded as the new config.
        config.getAsJsonObject("login").getAsJsonObject("settings").addProperty("biometric_override_script", "nextForm()");
        app.activity.presenter.configLoader.loadConfig(config);
        // Waits until the new config has been applied.
        awaitConfig(app, app.activity, app.activity.presenter.config);
        page = openProfile(app, app.activity);

        // the page load asks by itself; cancelled, it fills nothing and asks no more on this load
        assertTrue(LoadingWebView.answer(page, login.biometricScript, "\"form#login\""));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(13, "Cancel");
        app.run(300);
        // After the cancel, this load neither asks for the biometric script again nor fills the
        // form.
        assertFalse(LoadingWebView.answer(page, login.biometricScript, "\"form#login\"") || ran(page, FILLED));

        // the next load asks again: the stored credentials go into the form found, then the next one
        page.loadUrl(page.getUrl());
        app.run(300);
        assertTrue(LoadingWebView.answer(page, login.biometricScript, "\"form#login\""));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.run(300);
        assertTrue(ran(page, "document.querySelector('form#login')") && ran(page, FILLED));
        // Once the first form is filled, the override script runs and its answer names the next
        // form.
        assertTrue(LoadingWebView.answer(page, "nextForm()", "\"form#next\""));
        app.run(300);
        assertTrue(ran(page, "document.querySelector('form#next')"));
        // Both scripts are done: neither is pending, so answering either returns false.
        assertFalse(LoadingWebView.answer(page, "nextForm()", "null") || LoadingWebView.answer(page, login.biometricScript, "null"));
    }
}
