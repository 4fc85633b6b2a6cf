/*
 * Launches the app with its bundled config and checks the tab titles in order and the URL the
 * first section's web view loaded. The @After method calls stop without a null check, so a failed
 * construction turns into a NullPointerException there.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import app.web.section.WebSectionView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.july.pacsun.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {
    // The servers and Koin's global context go with the test: the next one starts its own
    private AppStart app;

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void launchShowsTheConfiguredTabsAndLoadsTheHomeSection() throws Exception {
        app = new AppStart();
        // The sections fill only once the background config load is done.
        app.runUntil(() -> !app.activity.presenter.sections.isEmpty());

        AHBottomNavigation tabBar = app.activity.findViewById(R.id.tabBar);
        List<String> tabs = new ArrayList<>();
        for (int i = 0; i < tabBar.getItemsCount(); i++) {
            tabs.add(tabBar.getItem(i).getTitle(app.activity));
        }
        assertEquals(Arrays.asList("Home", "Likes", "Deals", "Bag", "Profile"), tabs);
        // The first section is expected to be a web section; otherwise the cast fails.
        WebSectionView home = (WebSectionView) app.activity.presenter.sections.get(0);
        assertEquals("https://shop.example/", shadowOf(home.webView).getLastLoadedUrl());
    }
}
