/*
 * Robolectric tests of the bottom tab bar built from a remote config. RemoteConfig serves the
 * sections, and an extra HTTP context serves one icon. AppStart launches the app, and the tests
 * drive the AHBottomNavigation and read each section's WebView through LoadingWebView. Every step
 * waits by running the app, for a fixed time or until a condition holds, so that work the
 * presenter posts is done before the assertions. start creates the config server and the app that
 * the @After method stops, and the @After method also removes the uncaught-exception handler the
 * @Before method set.
 */
package com.mivario.pacsunv3;

import static com.mivario.pacsunv3.RemoteConfig.config;
import static com.mivario.pacsunv3.RemoteConfig.section;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.web.section.WebSectionView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.july.pacsun.R;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabBarTest {
    /**
     * These bytes are served as the Home tab's icon. The test only needs them to become a
     * drawable.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOQtooBAAElALIfRAcsAAAAAElFTkSuQmCC");

    private final List<Throwable> uncaught = new ArrayList<>();
    private RemoteConfig remote;
    private AppStart app;

    @Before
    public void recordUncaughtExceptions() {
        // Exceptions that escape on the test thread, such as one from a failed icon load, are
        // collected instead of ending the thread, so a test can assert that the list is empty.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
    }

    @After
    public void stop() {
        // Clearing the handler stops a later test on the same thread from adding to this
        // instance's list.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        remote.stop();
        app.stop();
    }

    // Starts the app with this remote config, which serves the Home tab's icon and no other
    private AHBottomNavigation start(String config) throws Exception {
        remote = new RemoteConfig(config);
        // Only Home's icon path is routed. The other tabs' icons are not served, which is the
        // failed-load case that the first test checks on tab 1.
        remote.server.createContext("/app/icons/Home.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(PNG);
            }
        });
        app = new AppStart();
        // The presenter builds its sections only after the config is fetched. Without this wait,
        // the tab bar could have no items yet.
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());
        return app.activity.findViewById(R.id.tabBar);
    }

    private void select(AHBottomNavigation tabBar, int tab) throws InterruptedException {
        tabBar.setCurrentItem(tab);
        // One second of app time lets the selection's posted work run, that is, the section
        // switch, the first load or the scroll to the top.
        app.run(1000);
    }

    private WebSectionView sectionOfTab(int index) {
        return (WebSectionView) app.activity.presenter.sections.get(index);
    }

    private static int loads(WebSectionView section) {
        return LoadingWebView.of(section.webView).loaded.size();
    }

    /** The bag page answers the app's reads of its cart counter element with this count. */
    private void cartCount(String count) throws InterruptedException {
        WebView bag = sectionOfTab(3).webView;
        // This loop iterates over a copy, so scripts recorded while answering do not disturb it,
        // and each distinct script is answered once.
        for (String script : new HashSet<>(LoadingWebView.of(bag).scripts)) {
            // Only reads of the configured counter selector are answered. The single quotes match
            // how the selector appears inside the script text.
            if (script.contains("'.cart-count'")) LoadingWebView.answer(bag, script, count);
        }
        app.run(1000);
    }

    private static List<String> badges(AHBottomNavigation tabBar) {
        List<String> badges = new ArrayList<>();
        for (int i = 0; i < tabBar.getItemsCount(); i++) {
            badges.add(((TextView) tabBar.getViewAtPosition(i).findViewById(R.id.bottom_navigation_notification))
                    .getText().toString());
        }
        return badges;
    }

    @Test
    public void tabsShowTheirSectionsAndTheCartCount() throws Exception {
        // Likes and Bag both carry a cart badge. show_0 true makes Likes keep a badge at 0, and
        // show_0 false makes Bag hide it, as the last assertions check.
        AHBottomNavigation tabBar = start(config(2, section("Home", ""),
                section("Likes", "wishlist", "{}", "[{\"type\": \"cart\", \"show_0\": true}]"),
                section("Deals", "deals"),
                section("Bag", "cart", "{\"shopping_cart_counter_selector\": \".cart-count\"}",
                        "[{\"type\": \"cart\", \"show_0\": false}]")));

        assertEquals(View.VISIBLE, tabBar.getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabBar.getItemsCount(); i++) titles.add(tabBar.getItem(i).getTitle(app.activity));
        assertEquals(Arrays.asList("Home", "Likes", "Deals", "Bag"), titles);
        // The icon served replaces the placeholder; one that fails to load leaves it, and nothing crashes
        app.runUntil(() -> tabBar.getItem(0).getDrawable(app.activity) instanceof StateListDrawable);
        // The icon loads asynchronously. If it never arrived, the runUntil above ends without the
        // swap and this assertion fails.
        assertTrue(tabBar.getItem(0).getDrawable(app.activity) instanceof StateListDrawable);
        assertFalse(tabBar.getItem(1).getDrawable(app.activity) instanceof StateListDrawable);
        assertEquals(Collections.emptyList(), uncaught);

        // A selected tab shows its section, which loads its url the first time only
        assertEquals(0, loads(sectionOfTab(2)));
        // Tab 2 had loaded nothing before this first selection, so its page loads only when it is
        // first shown.
        select(tabBar, 2);
        assertEquals(View.VISIBLE, sectionOfTab(2).getView().getVisibility());
        assertEquals(View.INVISIBLE, sectionOfTab(0).getView().getVisibility());
        assertEquals("https://shop.example/deals", shadowOf(sectionOfTab(2).webView).getLastLoadedUrl());
        select(tabBar, 0);
        // Switching away and back reuses the page, so the load count stays at 1.
        select(tabBar, 2);
        assertEquals(1, loads(sectionOfTab(2)));
        // Selected again, it scrolls its page to the top
        sectionOfTab(2).webView.setScrollY(500);
        assertEquals(500, sectionOfTab(2).webView.getScrollY());
        select(tabBar, 2);
        assertEquals(0, sectionOfTab(2).webView.getScrollY());
        assertEquals(1, loads(sectionOfTab(2)));

        // The bag page's counter: badges on the bag (not at 0) and likes (even at 0) tabs
        select(tabBar, 3);
        // Selecting the bag loads its page, which is what issues the counter reads that cartCount
        // answers.
        cartCount("3");
        // Badges are listed in tab order: Home, Likes, Deals, Bag. A count of 3 shows on both tabs
        // that carry a cart badge.
        assertEquals(Arrays.asList("", "3", "", "3"), badges(tabBar));
        cartCount("0");
        // At 0, Likes keeps its badge because its show_0 is true. Bag's show_0 is false, so its
        // badge text becomes empty.
        assertEquals(Arrays.asList("", "0", "", ""), badges(tabBar));
    }

    @Test
    public void aSingleSectionShowsNoTabBar() throws Exception {
        // With a single section, the bar is GONE, and that section is shown and loaded at once,
        // without any selection.
        AHBottomNavigation tabBar = start(config(2, section("Shop", "")));

        assertEquals(View.GONE, tabBar.getVisibility());
        assertEquals(View.VISIBLE, sectionOfTab(0).getView().getVisibility());
        assertEquals("https://shop.example/", shadowOf(sectionOfTab(0).webView).getLastLoadedUrl());
    }
}
