/*
 * Drives the clients of the app's web views by hand, as a web engine would, and checks where each
 * link ends up: in the section, in a BrowserDialogFragment, in the activity's full-screen browser,
 * or in an activity the app starts. follow() plays a user tapping a link and returns the client's
 * verdict. A true result means the app took the URL; false leaves it to the engine to load in
 * place. openWindow() plays window.open. One test rewrites the bundled config.json and loads it,
 * so the sections are rebuilt with an extra rule.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.browser.links.BrowserDialogFragment;
import app.web.section.WebSectionView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.july.pacsun.R;
import com.mivario.mobile.framework.ui.browsers.InternalBrowser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Issue 11: links a page opens are routed by the section's link policy, into the section, the
 * dialog browser, the full-screen browser or another app.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LinkRoutingTest {
    private AppStart app;

    @After
    public void stop() {
        app.stop();
    }

    /** What the web engine asks the client when the user follows a link on the page. */
    static boolean follow(WebView page, String url) {
        // The request looks like a user tap on a main-frame GET link with no headers and no
        // redirect. Any routing that depends on those fields sees only these values.
        return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** What the web engine does on window.open(url): asks for a window, then starts the page in it. */
    static WebView openWindow(WebView opener, String url) {
        // The chrome client is expected to put its new WebView into this transport, which travels
        // as the Message's obj. The arguments request a non-dialog window opened by a user
        // gesture.
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        shadowOf(opener).getWebChromeClient().onCreateWindow(opener, false, true,
                Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        // No engine runs here, so the page start the engine would report is delivered to the new
        // window's client by hand.
        shadowOf(window).getWebViewClient().onPageStarted(window, url, null);
        return window;
    }

    private WebSectionView section(int index) {
        return (WebSectionView) app.activity.presenter.sections.get(index);
    }

    @Test
    public void linksOpenInTheSectionTheDialogBrowserOrTheFullScreenBrowser() throws Exception {
        app = new AppStart();
        // Sections are built only after the config loads, so section(i) is valid only once this
        // wait ends.
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        MainActivity activity = app.activity;
        WebSectionView home = section(0);
        View progress = home.getRootView().findViewById(R.id.web_progress_container);

        // A same-host link returns false and stays in the section.
        assertFalse(follow(home.webView, "https://shop.example/sale"));

        // the config's custom rule sends a pdf to the dialog browser
        assertTrue(follow(home.webView, "https://shop.example/terms.pdf"));
        // The dialog fragment is added through a fragment transaction, so the app gets 200 ms to
        // commit it.
        app.run(200);
        BrowserDialogFragment dialog = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowserDialogFragment) {
                dialog = (BrowserDialogFragment) fragment;
            }
        }
        assertEquals("https://shop.example/terms.pdf",
                shadowOf(((InternalBrowser) dialog.getView()).webView).getLastLoadedUrl());
        // Routing the link to the dialog leaves the section's progress indicator hidden.
        assertEquals(View.GONE, progress.getVisibility());

        // a window the page opens on another host: the full-screen browser, which back closes
        WebView window = openWindow(home.webView, "https://other.example/");
        assertSame(window, activity.fullScreenBrowser.webView);
        assertEquals("https://other.example/", shadowOf(window).getLastLoadedUrl());
        // With the full-screen browser at its first page, back closes it, clears the field and
        // empties browser_container.
        activity.onBackPressed();
        assertNull(activity.fullScreenBrowser);
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.browser_container)).getChildCount());
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void theFullScreenBrowserGoesBackInItsHistoryHandsOtherSchemesOnAndClosesOnWindowClose() throws Exception {
        app = new AppStart();
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        MainActivity activity = app.activity;
        WebView window = openWindow(section(0).webView, "https://other.example/");

        // the engine loads a link it is left in place and keeps both pages in the history
        shadowOf(window).pushEntryToHistory("https://other.example/");
        assertFalse(follow(window, "https://other.example/next"));
        shadowOf(window).pushEntryToHistory("https://other.example/next");
        // With two pages in its history, back moves the browser one page back instead of closing
        // it.
        activity.onBackPressed();
        assertSame(window, activity.fullScreenBrowser.webView);
        assertEquals("https://other.example/", window.getUrl());

        // The tel: scheme is not loaded; the app hands it to the system as an ACTION_VIEW intent
        // carrying the same URI.
        assertTrue(follow(window, "tel:+15550100"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:+15550100", call.getDataString());

        // window.close() from the page arrives as onCloseWindow and closes the full-screen
        // browser.
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        assertNull(activity.fullScreenBrowser);
    }

    @Test
    public void sectionsTakeTheAppsOverridesAskBeforeLeavingAndHandOtherSchemesToTheSystem() throws Exception {
        app = new AppStart();
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        MainActivity activity = app.activity;
        // the app's own override: a link home on the profile tab opens the profile endpoint
        WebSectionView profile = section(4);
        // The client takes the link (true) and loads the account page in its place.
        assertTrue(follow(profile.webView, "https://shop.example/"));
        assertEquals("https://shop.example/account", profile.webView.getUrl());

        // The same config, with a rule that sends links to maps.example out of the app
        JsonObject config = JsonParser.parseString(new String(activity.getAssets().open("config.json").readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        config.remove("remote_url");
        JsonObject rule = new JsonObject();
        rule.addProperty("url", "https://maps\\.example/.*");
        rule.addProperty("action", "external_browser");
        config.getAsJsonArray("sections").get(0).getAsJsonObject().getAsJsonObject("external_links")
                .getAsJsonArray("custom").add(rule);
        activity.presenter.configLoader.loadConfig(config);
        // its sections replace those of the config before
        app.runUntil(() -> !activity.presenter.sections.isEmpty() && section(4) != profile);
        WebSectionView home = section(0);

        assertTrue(follow(home.webView, "https://maps.example/store"));
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about_to_leave_to_browser),
                ((TextView) leave.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts a VIEW intent for the link once the app has run for another
        // 100 ms.
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(100);
        assertEquals("https://maps.example/store", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(follow(home.webView, "https://maps.example/store"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.run(100);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://shop.example/", home.webView.getUrl());

        // a scheme no app handles is dropped without a crash; an intent: url falls back to its page
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(follow(home.webView, "mailto:help@shop.example"));
        assertTrue(follow(home.webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fscan;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://shop.example/scan", home.webView.getUrl());
    }

    @Test
    public void theInAppBrowserTellsItsListenerThatAPageStartedThenFinished() throws Exception {
        app = new AppStart();
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        // The browser is built directly and its listener field assigned, so the events come from
        // the browser alone and not from any section routing.
        InternalBrowser browser = new InternalBrowser(app.activity);
        List<String> events = new ArrayList<>();
        browser.listener = new InternalBrowser.BrowserListener() {
            public void onCloseWindow() { }
            public void onPageStarted(String url) { events.add("started " + url); }
            public void onPageFinished(String url) { events.add("finished " + url); }
        };
        ((ViewGroup) app.activity.findViewById(R.id.browser_container)).addView(browser);
        browser.loadPage(null, "https://other.example/", "FABUILD/1");
        app.run(200);
        // The start event is reported before the finish event, both with the URL that was loaded.
        assertEquals(Arrays.asList("started https://other.example/", "finished https://other.example/"), events);
    }

    @Test
    public void anInAppBrowserTakenAwayBeforeItLoadedAPageGoesQuietly() throws Exception {
        app = new AppStart();
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        ViewGroup container = app.activity.findViewById(R.id.browser_container);
        InternalBrowser browser = new InternalBrowser(app.activity);
        container.addView(browser);
        // The browser is detached before it ever loads a page; the test passes if removing it
        // throws nothing.
        container.removeView(browser);
        assertEquals(0, container.getChildCount());
    }
}
