/*
 * Runs the whole app through AppStart and feeds it deep links two ways: view intents delivered to
 * the running MainActivity through onNewIntent, and AppsFlyer's unified deep link callback, driven
 * through DeepLinkReceiver. Each link should land in one tab's web view. loaded reads the URLs a
 * section's LoadingWebView has loaded, and presenter.currentTab tells which tab is shown. start
 * seeds the MyPref preferences before the activity exists, and IS_DEEP_LINK_PROCESSED in the app
 * preferences records that an AppsFlyer link was handled.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import androidx.test.platform.app.InstrumentationRegistry;

import app.config.parser.ConfigParser;
import app.deeplink.DeepLinkReceiver;
import app.intro.IntroFragment;
import app.webview.config.ConfigManager;
import app.webview.state.BridgeSetup;

import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.gson.JsonObject;
import com.july.pacsun.R;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.java.KoinJavaComponent;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Deep links: the launch intent's url and AppsFlyer's unified deep links (issue 19). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeepLinksTest {
    private AppStart app;
    /**
     * The activity AppStart brought up, set by start.
     */
    private MainActivity activity;

    @After
    public void stop() {
        // Every test calls start, so app is never null here.
        app.stop();
    }

    /** Launches the app, its first launch or not, with an AppsFlyer link that comes before the activity. */
    private void start(boolean firstLaunch, String earlyLink) throws Exception {
        // The lambda runs on the application before the activity starts. first_launch decides
        // whether the intro shows, gender_selected is set true in every test, and an early link is
        // delivered here.
        app = new AppStart(application -> {
            application.getSharedPreferences("MyPref", 0).edit().putBoolean("first_launch", firstLaunch)
                    .putBoolean("gender_selected", true).commit();
            if (earlyLink != null) {
                appsFlyerFinds(application, earlyLink);
            }
        });
        activity = app.activity;
    }

    /** AppsFlyer's unified deep link callback, handed a link (null: none found) as AppsFlyer hands it. */
    private static void appsFlyerFinds(Application application, String link) {
        try {
            // The receiver gets the same MainApplication the activity uses. A null link gives a
            // result with no DeepLink, as when AppsFlyer finds none.
            new DeepLinkReceiver((MainApplication) application).onDeepLinking(
                    new DeepLinkResult(link == null ? null : DeepLink.values(new JSONObject(link)), null));
        } catch (JSONException e) {
            // Malformed test JSON is a mistake in the test itself, so it fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    private List<String> loaded(int section) {
        // A section beyond the current config gives an empty list instead of failing, since a
        // config may hold fewer than five sections.
        return activity.presenter.sections.size() > section ? LoadingWebView.of(activity, section).loaded
                : Collections.emptyList();
    }

    private void view(String url) {
        // Goes through the instrumentation so the live activity receives onNewIntent, as Android
        // does for a single-task activity that is already running.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Test
    public void anAppsFlyerLinkFromBeforeTheActivityOpensOnceInTheTabItNames() throws Exception {
        String url = "https://shop.example/cart?promo=summer";
        // deep_link_value is a path appended to the shop's address, and deep_link_sub1 names the
        // tab: here Bag, which is tab 3.
        start(false, "{\"deep_link_value\": \"cart?promo=summer\", \"deep_link_sub1\": \"Bag\"}");
        app.runUntil(() -> loaded(3).contains(url));
        assertEquals(3, activity.presenter.currentTab);
        assertTrue(activity.getAppPreferences().getBoolean("IS_DEEP_LINK_PROCESSED", false));
        // Later dismissals of the splash find it processed
        activity.dismissSplashAfterDelay();
        // Three seconds after a further splash dismissal, the cart URL has still been loaded only
        // once, because the processed flag stops a second load.
        app.run(3000);
        assertEquals(1, Collections.frequency(loaded(3), url));
    }

    @Test
    public void shopLinksOpenInTheSectionThatHandlesThemAtStartAndWhileRunning() throws Exception {
        start(true, null);
        // Android hands a link of the shop to this activity, the running one through onNewIntent
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/deals/summer"));
        // Android resolves shop links to MainActivity in single-task mode, which is why view
        // delivers them to the running instance.
        ActivityInfo target = activity.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(MainActivity.class.getName(), target.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
        view("https://shop.example/deals/summer");
        app.runUntil(() -> loaded(2).contains("https://shop.example/deals/summer"));
        assertEquals(2, activity.presenter.currentTab);

        // An http shop link opens in the wishlist tab, 1, and is loaded as https.
        view("http://shop.example/wishlist/42");
        app.run(500);
        assertEquals(1, activity.presenter.currentTab);
        assertEquals("https://shop.example/wishlist/42", loaded(1).get(loaded(1).size() - 1));

        // The number of loads in tab 1 before a link to another host; it must not change, and tab
        // 1 must stay shown.
        int likes = loaded(1).size();
        view("https://elsewhere.example/wishlist/42");
        app.run(500);
        assertEquals(1, activity.presenter.currentTab);
        assertEquals(likes, loaded(1).size());
    }

    @Test
    public void anAppsFlyerLinkWaitsForTheIntroAndOneWithoutValueLoadsNothing() throws Exception {
        start(true, null);
        SharedPreferences prefs = activity.getAppPreferences();
        // On a first launch the intro fragment fills the main container, and the link arrives
        // while it is shown.
        app.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof IntroFragment);
        appsFlyerFinds(activity.getApplication(), "{\"deep_link_value\": \"deals/summer\", \"deep_link_sub1\": \"Deals\"}");
        app.run(3000);
        // The link is still not processed 3 s later, because it is held while the intro is up.
        assertFalse(prefs.getBoolean("IS_DEEP_LINK_PROCESSED", true));

        // Skipping the intro lets the held link open the deals tab, 2.
        activity.findViewById(R.id.button_skip).performClick();
        app.runUntil(() -> loaded(2).contains("https://shop.example/deals/summer"));
        assertEquals(2, activity.presenter.currentTab);

        // A link without a value or tab (AppsFlyer gives nulls) is marked processed and loads nothing
        int loads = 0;
        // Sums the loads over all five sections before the empty link. The loop after it subtracts
        // the loads made since, so a result of 0 means nothing was loaded.
        for (int i = 0; i < 5; i++) {
            loads += loaded(i).size();
        }
        appsFlyerFinds(activity.getApplication(), "{}");
        app.run(2000);
        assertTrue(prefs.getBoolean("IS_DEEP_LINK_PROCESSED", false));
        for (int i = 0; i < 5; i++) {
            loads -= loaded(i).size();
        }
        assertEquals(0, loads);
        // No link found: nothing is stored, nothing is to do
        appsFlyerFinds(activity.getApplication(), null);
        // A null result leaves the flag as the empty link set it.
        assertTrue(prefs.getBoolean("IS_DEEP_LINK_PROCESSED", false));
    }

    @Test
    public void aProfileLinkOpensHomeWhenTheConfigHasOnlyFourSections() throws Exception {
        start(false, null);
        app.runUntil(() -> MainApplication.mainActivity == activity);
        // A config of four sections, handed on as the remote config would be
        JsonObject four = ConfigManager.instance.config.deepCopy();
        // Removing the section at index 4 leaves four sections; the Profile link below then opens
        // in tab 0.
        four.getAsJsonArray("sections").remove(4);
        // The parsed config is handed to BridgeSetup from Koin, as the remote config would be;
        // runUntil then waits for the presenter to rebuild with four sections.
        KoinJavaComponent.get(BridgeSetup.class).setConfig(ConfigParser.parseConfig(four));
        app.runUntil(() -> activity.presenter.sections.size() == 4);

        appsFlyerFinds(activity.getApplication(), "{\"deep_link_value\": \"account/orders\", \"deep_link_sub1\": \"Profile\"}");
        app.runUntil(() -> loaded(0).contains("https://shop.example/account/orders"));
        assertEquals(0, activity.presenter.currentTab);
    }

    @Test
    public void aMalformedLinkOpensNothingAtTheStartOrWhileRunning() throws Exception {
        // The port part is not a number, so the URL cannot be parsed into a host and port.
        String malformed = "https://shop.example:summer/deals";
        start(false, null);
        app.runUntil(() -> MainApplication.mainActivity == activity);
        // The current sections list is kept so that a new one built by the presenter can be
        // detected by identity.
        Object before = activity.presenter.sections;
        // the activity's link, read as a new config sets the tabs up once the login page started
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(malformed)));
        // Setting the config again makes the presenter read the activity's intent, now the
        // malformed link, when it sets the tabs up.
        KoinJavaComponent.get(BridgeSetup.class).setConfig(ConfigParser.parseConfig(ConfigManager.instance.config.deepCopy()));
        app.runUntil(() -> activity.presenter.sections != before && !loaded(0).isEmpty());
        assertEquals(0, activity.presenter.currentTab);

        view(malformed);
        app.run(500);
        assertEquals(0, activity.presenter.currentTab);
        // Tab 0 holds only the shop's home page: neither the intent read at setup nor the one
        // delivered later loaded anything.
        assertEquals(Collections.singletonList("https://shop.example/"), loaded(0));
    }
}
