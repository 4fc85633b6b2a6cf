/*
 * Tests the navigation bar built from a config loaded at run time. Setup starts the app, waits for
 * its first load, and hands the presenter a version-2 config. It then waits until that config
 * applies and keeps the home section. Tests click the bar's buttons and draw frames so drawers can
 * slide open. They switch the multi-state button's state by answering its script through
 * LoadingWebView.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.web.section.WebSectionView;

import com.google.gson.JsonParser;
import com.july.pacsun.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NavBarTest {
    private AppStart app;
    private WebSectionView home;

    /**
     * The app starts with its own config, then gets one whose home section has an image title, a
     * left menu button and a multi-state button, and whose bag section has a text title and two
     * image buttons.
     */
    @Before
    public void start() throws Exception {
        // The decoded bytes go to a temp .png file referred to by its file URI, so every image in
        // the config loads from local disk.
        File png = File.createTempFile("icon", ".png");
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        String icon = png.toURI().toString();
        // Fields both sections share; the string ends with a comma and a space so each section's
        // own keys can follow it.
        String section = "\"loading_percentage_before_show\": 80, \"allow_scroll_while_loading\": true,"
                + " \"show_transition_loader\": false, \"prevent_zooming\": false, \"web_content\": {}, \"features\": [],"
                + " \"image\": \"" + icon + "\", ";
        // The config has two sections. Home has an image title, a left menu button with two items
        // (only Sale has an icon), and a right multi-state button with member and guest states.
        // Bag has a text title and two right buttons: one with a url, one with a script.
        String config = "{\"version\": 2, \"style\": {\"padding\": 8, \"background_color\": \"#FFFFFF\","
                + " \"button_width\": 40, \"button_height\": 40, \"spacing\": 8, \"margin\": 4, \"tint\": \"#1B3A5C\","
                + " \"title_color\": \"#1B3A5C\", \"title_size\": 20, \"title_image_width\": 120, \"title_image_height\": 32,"
                + " \"divider_color\": \"#DDDDDD\", \"accent_color\": \"#1B3A5C\", \"inactive_color\": \"#8A8A8A\","
                + " \"notification_background_color\": \"#D0021B\", \"title_text_size\": 12},"
                + " \"sections\": [{\"title\": \"Home\", \"type\": \"url\", \"url\": \"https://shop.example/\", " + section
                + "  \"navigation_bar\": {\"image\": \"" + icon + "\"}, \"navigation_bar_buttons\": {"
                + "  \"left_buttons\": [{\"image\": \"" + icon + "\", \"tag\": \"menu\", \"menu\": ["
                + "    {\"title\": \"Sale\", \"icon\": \"" + icon + "\", \"url\": \"https://shop.example/sale\"},"
                + "    {\"title\": \"Help\", \"url\": \"https://shop.example/help\"}]}],"
                + "  \"right_buttons\": [{\"script\": \"window.accountState()\", \"states\": ["
                + "    {\"image\": \"" + icon + "\", \"tag\": \"member\", \"selector\": \".account\"},"
                + "    {\"image\": \"" + icon + "\", \"tag\": \"guest\", \"menu\": ["
                + "      {\"title\": \"Sign in\", \"url\": \"https://shop.example/login\"}]}]}]}},"
                + " {\"title\": \"Bag\", \"type\": \"url\", \"url\": \"https://shop.example/cart\", " + section
                + "  \"navigation_bar\": {\"title\": \"Bag\"},"
                + "  \"navigation_bar_buttons\": {\"left_buttons\": [], \"right_buttons\": ["
                + "    {\"image\": \"" + icon + "\", \"url\": \"https://shop.example/wishlist\"},"
                + "    {\"image\": \"" + icon + "\", \"script\": \"window.openSearch()\"}]}}]}";
        app = new AppStart();
        // The new config is given only after the first load is over; the wait on version 2 shows
        // it was applied.
        app.runUntil(() -> !app.activity.presenter.firstLoad);
        app.activity.presenter.configLoader.loadConfig(JsonParser.parseString(config).getAsJsonObject());
        app.runUntil(() -> app.activity.presenter.config.getVersion() == 2);
        // Extra clock time so the bar is rebuilt from the new config before any test reads it.
        app.run(500);
        home = (WebSectionView) app.activity.presenter.sections.get(0);
    }

    @After
    public void stop() {
        app.stop();
    }

    private ViewGroup buttons(WebSectionView section, int id) {
        // getRootView returns the window's root, so ids outside the section's own view are found
        // too.
        return section.getRootView().findViewById(id);
    }

    /**
     * Robolectric draws no frames by itself, and a drawer slides open only as frames are drawn.
     */
    private void drawFrames() throws InterruptedException {
        // Ten frames 100 ms apart advance the clock by one second, drawing the whole window into a
        // 320x480 bitmap each time.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 10; frame++) {
            app.run(100);
            home.getRootView().draw(canvas);
        }
    }

    /**
     * The page's answer to the multi-state button's script, the next time the bar refreshes.
     */
    private boolean accountState(String state) throws InterruptedException {
        // The 200 ms give the bar time to evaluate the script again; answer is false when no
        // evaluation is pending.
        app.run(200);
        return LoadingWebView.answer(home.webView, "window.accountState()", state);
    }

    private ListView drawer(int id) {
        return home.getRootView().findViewById(id);
    }

    @Test
    public void titlesButtonsAndSideMenuDoTheirActions() throws Exception {
        ImageView imageTitle = home.getRootView().findViewById(R.id.navbar_image_title);
        // The title image loads asynchronously, so the test waits for its drawable.
        app.runUntil(() -> imageTitle.getDrawable() != null);
        assertNotNull(imageTitle.getDrawable());

        // the menu button opens the left drawer with its items; one without an icon shows its title
        buttons(home, R.id.leftButtonsContainer).getChildAt(0).performClick();
        drawFrames();
        assertTrue(((DrawerLayout) home.getRootView().findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
        ListView menu = drawer(R.id.nav_view_left);
        // getView with a null convertView builds a fresh row for each position.
        View sale = menu.getAdapter().getView(0, null, menu);
        View help = menu.getAdapter().getView(1, null, menu);
        // Sale's icon loads asynchronously. Help has no icon, so its icon view is GONE and its
        // title shows.
        app.runUntil(() -> sale.findViewById(R.id.menu_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, sale.findViewById(R.id.menu_icon).getVisibility());
        assertEquals(View.GONE, help.findViewById(R.id.menu_icon).getVisibility());
        assertEquals("Help", ((TextView) help.findViewById(R.id.menu_title)).getText().toString());
        help.performClick();
        assertEquals("https://shop.example/help", shadowOf(home.webView).getLastLoadedUrl());

        // the multi-state button shows the state its script picks, and that state's click runs
        ViewGroup multiState = (ViewGroup) buttons(home, R.id.rightButtonsContainer).getChildAt(0);
        // The button stays INVISIBLE until its script has been answered.
        assertEquals(View.INVISIBLE, multiState.getVisibility());
        assertTrue(accountState("\"member\""));
        assertEquals(View.VISIBLE, multiState.getVisibility());
        multiState.getChildAt(0).performClick();
        // A state with a selector clicks that element in the page through a querySelector script.
        assertEquals("document.querySelector('.account').click();", shadowOf(home.webView).getLastEvaluatedJavascript());

        // the bag section's buttons open their url and run their script; a click on its text
        // title goes back to the home tab
        app.activity.presenter.selectTab(1);
        WebSectionView bag = (WebSectionView) app.activity.presenter.sections.get(1);
        buttons(bag, R.id.rightButtonsContainer).getChildAt(0).performClick();
        assertEquals("https://shop.example/wishlist", shadowOf(bag.webView).getLastLoadedUrl());
        // a spacer stands between two buttons
        buttons(bag, R.id.rightButtonsContainer).getChildAt(2).performClick();
        assertEquals("window.openSearch()", shadowOf(bag.webView).getLastEvaluatedJavascript());
        // The text title is the navbar's third child.
        View textTitle = ((ViewGroup) bag.getRootView().findViewById(R.id.navbar)).getChildAt(2);
        assertEquals("Bag", ((TextView) textTitle).getText().toString());
        textTitle.performClick();
        assertEquals(0, app.activity.presenter.currentTab);
    }

    @Test
    public void multiStateButtonHidesOnUnknownStatesAndTakesItsMenuAway() throws Exception {
        // The "guest" state has a one-item menu, so it fills the right drawer and its click opens
        // that drawer. An unknown state hides the button and empties the drawer. After "member", a
        // null result hides the button and also removes its views.
        ViewGroup multiState = (ViewGroup) buttons(home, R.id.rightButtonsContainer).getChildAt(0);
        // a state with a menu fills its side's drawer while it is shown
        assertTrue(accountState("\"guest\""));
        assertEquals(1, drawer(R.id.nav_view_right).getAdapter().getCount());
        multiState.getChildAt(0).performClick();
        drawFrames();
        assertTrue(((DrawerLayout) home.getRootView().findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));

        assertTrue(accountState("\"unknown\""));
        assertEquals(View.GONE, multiState.getVisibility());
        assertEquals(0, drawer(R.id.nav_view_right).getAdapter().getCount());
        assertTrue(accountState("\"member\""));
        assertTrue(accountState("null"));
        assertEquals(View.GONE, multiState.getVisibility());
        assertEquals(0, multiState.getChildCount());
    }
}
