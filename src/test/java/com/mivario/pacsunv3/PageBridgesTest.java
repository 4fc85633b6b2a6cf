/*
 * Checks the bridges between the pages and the app. start() builds the app, waits until
 * MainApplication holds its activity, and runs 1.5 s so the sections load. The first test reads
 * the home page's recorded scripts and calls the "appsFlyer" and "scriptMessageHandler" interfaces
 * directly. The second test follows the logout and account pages to the reset of every section.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.bridge.AppsFlyerBridge;
import app.bridge.CartMessageBridge;
import app.web.section.WebSectionView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.JsonSyntaxException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

/** The pages' bridges to the app and the page events it injects (issue 20). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PageBridgesTest {
    private AppStart app;
    private MainActivity activity;

    @After
    public void stop() {
        app.stop();
    }

    private void start() throws Exception {
        app = new AppStart();
        activity = app.activity;
        app.runUntil(() -> MainApplication.mainActivity == activity);
        app.run(1500);
    }

    private static String last(List<String> list) {
        // Throws on an empty list, so it is only used after loads have been recorded.
        return list.get(list.size() - 1);
    }

    /** AppsFlyer's debug log tells each event it is asked to log. */
    private static boolean appsFlyerLogged(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches on tag prefix and message suffix. This only works after setDebugLog(true),
            // because without it the library logs no events.
            if (item.tag.startsWith("AppsFlyer") && item.msg.endsWith("sendTrackingWithEvent: " + event)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aPageGetsTheAppFunctionsAndHooksAndItsMessagesReachAppsFlyerAndTheBag() throws Exception {
        start();
        LoadingWebView home = LoadingWebView.of(activity, 0);
        String functions;
        try (InputStream in = activity.getAssets().open("FABuild-functions.js")) {
            functions = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // indexOfSubList needs the functions file followed directly by these hooks, in this order
        // and with nothing in between.
        assertTrue(Collections.indexOfSubList(home.scripts, Arrays.asList(functions,
                "window.FAApp.genderButtonClick('Women')", "window.FAApp.completeRegistrationEvent()",
                "window.FAApp.searchEvent()", "window.FAApp.productView()", "window.FAApp.listView()",
                "window.FAApp.addToCart()", "window.FAApp.initiatedCheckout()", "window.FAApp.purchase()",
                "window.FAApp.removeFromCart()", "window.FAApp.startedCheckout()",
                "window.FAApp.signOutClick()")) >= 0);
        // A profile picture is injected as a png data URL.
        assertTrue(home.scripts.stream().anyMatch(script -> script.startsWith(
                "window.FAApp.addProfilePicture('data:image/png;base64,iVBOR")));
        assertFalse(home.scripts.contains("window.FAApp.addToBagPopUp()"));

        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerBridge appsFlyer = (AppsFlyerBridge) home.getJavascriptInterface("appsFlyer");
        // params is itself a JSON string nested inside the message, hence the escaped quotes.
        appsFlyer.postMessage("{\"event\": \"af_add_to_cart\", \"params\": \"{\\\"af_price\\\": 20}\"}");
        // AppsFlyer works on threads of its own
        app.runUntil(() -> appsFlyerLogged("af_add_to_cart"));
        assertTrue(appsFlyerLogged("af_add_to_cart"));
        // A malformed message logs nothing: the web view hands the exception of a bridge's method
        // back to the page as a script error
        assertThrows(JSONException.class, () -> appsFlyer.postMessage("af_purchase"));
        assertThrows(JsonSyntaxException.class,
                () -> appsFlyer.postMessage("{\"event\": \"af_purchase\", \"params\": \"[20]\"}"));
        assertFalse(appsFlyerLogged("af_purchase"));

        CartMessageBridge cart = (CartMessageBridge) home.getJavascriptInterface("scriptMessageHandler");
        SharedPreferences prefs = activity.getAppPreferences();
        // checkout sets the flag, a later step keeps it, and removeCart clears it. Each default is
        // the opposite of the expected value, so a missing key fails.
        cart.postMessage("checkout");
        assertTrue(prefs.getBoolean("checkout_started", false));
        cart.postMessage("checkoutStep2");
        assertTrue(prefs.getBoolean("checkout_started", false));
        cart.postMessage("removeCart");
        assertFalse(prefs.getBoolean("checkout_started", true));
        // Section 3 is the bag: one addToCart reloads it once, with the cart url.
        List<String> bag = LoadingWebView.of(activity, 3).loaded;
        int bagLoads = bag.size();
        cart.postMessage("addToCart");
        app.run(100);
        assertEquals(bagLoads + 1, bag.size());
        assertEquals("https://shop.example/cart", last(bag));
    }

    @Test
    public void theLogoutAndAccountPagesSendTheAppHomeAndReloadEverySection() throws Exception {
        start();
        SharedPreferences prefs = activity.getAppPreferences();
        // commit writes at once, so the flag is in place before the logout page loads.
        prefs.edit().putBoolean("logged_out", true).commit();
        WebSectionView profile = (WebSectionView) activity.presenter.sections.get(4);
        activity.presenter.tabNavigator.navigate(4);
        // Loading the logout page clears logged_out and marks a login or logout as pending. The
        // account page with FABUILD=1 ends it, and 2.5 s later the app is on tab 0 with every
        // section reloaded at its starting url.
        profile.webView.loadUrl("https://shop.example/account/Login-Logout");
        app.run(100);
        assertFalse(prefs.getBoolean("logged_out", true));
        assertTrue(activity.loginLogoutPending);

        profile.webView.loadUrl("https://shop.example/account?FABUILD=1");
        app.run(100);
        assertFalse(activity.loginLogoutPending);
        app.run(2500);
        assertEquals(0, activity.presenter.currentTab);
        for (Object section : activity.presenter.sections) {
            WebSectionView web = (WebSectionView) section;
            assertEquals(web.startingUrl, last(LoadingWebView.of(web.webView).loaded));
        }
    }
}
