/*
 * Launches the app with MyPref seeded from an earlier run, then follows the overlay fragment in
 * main_container and the counters kept in the app's preferences. A first launch, or a fifth
 * counted launch, shows the intro. A user with a stored id and name gets the return screen, which
 * has a separate counter. A large screen gets no overlay. start() must run before overlay(),
 * click() or any read of prefs, because it sets the shared activity and prefs fields that the
 * other helpers use.
 */
package com.mivario.pacsunv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import app.analytics.FollowAnalytics;
import app.intro.IntroFragment;
import app.intro.OnboardingFragment;
import app.intro.ReturnScreenFragment;

import com.july.pacsun.R;

import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** The intro, onboarding and return screens over the tabs (issue 17). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class IntroScreensTest {
    private AppStart app;
    private MainActivity activity;
    private SharedPreferences prefs;

    @After
    public void stop() {
        app.stop();
    }

    /** Launches the app with what earlier launches left in MyPref. */
    private void start(Consumer<SharedPreferences.Editor> stored) throws Exception {
        // The Editor is passed to the lambda uncommitted, so each lambda must commit its own
        // writes; an empty lambda leaves MyPref as it is.
        app = new AppStart(application -> stored.accept(application.getSharedPreferences("MyPref", 0).edit()));
        activity = app.activity;
        // Assertions read the counters through the activity's own preferences object.
        prefs = activity.getAppPreferences();
    }

    private Fragment overlay() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** A page load that picks an overlay after the user left the app (state saved) adds it without a crash. */
    @Test
    public void anOverlayPickedAfterTheStateWasSavedIsAddedWithoutACrash() throws Exception {
        start(first -> { });
        // Saving the instance state first means any fragment the page load commits arrives after
        // the state was saved. The test passes if the IntroFragment still appears without an
        // exception.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        activity.showGenderFragment();
        // the first launch's page load picks the intro
        app.runUntil(() -> overlay() instanceof IntroFragment);
    }

    @Test
    public void theFirstLaunchShowsTheIntroOnceAndItsSkipLeadsThroughOnboardingToTheTabs() throws Exception {
        start(first -> { });
        app.runUntil(() -> overlay() instanceof IntroFragment);
        // A first launch is counted as 1.
        assertEquals(1, prefs.getInt("app_launches", 0));
        // The progress hides again (the login section, a new config): the launch is counted once
        activity.hideContainer(activity.findViewById(R.id.progress_container));
        assertEquals(1, prefs.getInt("app_launches", 0));

        click(R.id.button_skip);
        app.runUntil(() -> overlay() instanceof OnboardingFragment);
        click(R.id.button_onboarding_skip);
        app.runUntil(() -> overlay() == null);
        app.run(1600);
        // The default is true, so reading false proves that false was actually stored.
        assertFalse(prefs.getBoolean("gender_selected", true));
        assertEquals("Women", prefs.getString("section_to_load", null));
        assertEquals(0, activity.presenter.currentTab);
        assertEquals(0, activity.<android.view.ViewGroup>findViewById(R.id.progress_container).getChildCount());
    }

    @Test
    public void theFifthCountedLaunchShowsTheIntroWhoseLoginOpensTheLoginPage() throws Exception {
        // Four stored launches plus this one make the fifth, and the intro that appears resets the
        // counter to 0.
        start(earlier -> earlier.putBoolean("first_launch", false).putInt("app_launches", 4).commit());
        app.runUntil(() -> overlay() instanceof IntroFragment);
        // The default is -1, so 0 can only come from a stored value.
        assertEquals(0, prefs.getInt("app_launches", -1));

        click(R.id.button_login);
        app.runUntil(() -> overlay() == null);
        // The login button switches to tab index 4, and the last URL that tab's web view loaded is
        // the login page.
        assertEquals(4, activity.presenter.currentTab);
        List<String> profile = LoadingWebView.of(activity, 4).loaded;
        assertEquals("https://shop.example/account/login", profile.get(profile.size() - 1));
    }

    @Test
    public void aKnownUserGetsTheReturnScreenWhoseTapsHaveACountOfTheirOwn() throws Exception {
        start(earlier -> {
            // return_launches has a count separate from app_launches. The user id is set through
            // FollowAnalytics, and the first name is stored in the preferences named after
            // MainActivity, which the welcome text reads.
            earlier.putBoolean("first_launch", false).putInt("app_launches", 4).putInt("return_launches", 4).commit();
            // Ann logged in then: her id and first name
            FollowAnalytics.setUserId("ann@shop.example");
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.class.getName(), 0).edit()
                    .putString("profileUsername", "Ann").commit();
        });
        app.runUntil(() -> overlay() instanceof ReturnScreenFragment);
        assertEquals("Welcome back Ann", activity.<TextView>findViewById(R.id.welcome_back_text).getText().toString());

        // Its fifth tap offers onboarding; the intro's launch count stays as it was
        click(R.id.return_videoView);
        app.runUntil(() -> overlay() instanceof OnboardingFragment);
        // The return screen's tap resets only return_launches; app_launches keeps its stored 4.
        assertEquals(0, prefs.getInt("return_launches", -1));
        assertEquals(4, prefs.getInt("app_launches", -1));

        click(R.id.button_onboarding_men);
        click(R.id.button_onboarding_continue);
        app.runUntil(() -> overlay() == null);
        assertTrue(prefs.getBoolean("gender_selected", false));
        assertEquals("Men", prefs.getString("section_to_load", null));
        // Choosing Men is passed to the page of tab 0 as a JavaScript call.
        assertTrue(LoadingWebView.of(activity, 0).scripts.contains("window.FAApp.genderButtonClick('Men')"));
    }

    @Test
    @Config(qualifiers = "large")
    public void aTabletGetsNoOverlayAndItsPagesTheAddToBagHook() throws Exception {
        start(first -> { });
        app.runUntil(() -> MainApplication.mainActivity == activity);
        app.run(500);
        assertNull(overlay());
        assertFalse(prefs.getBoolean("first_launch", true));
        // The launch counter was never written at all, not merely set to 0.
        assertFalse(prefs.contains("app_launches"));
        assertTrue(LoadingWebView.of(activity, 0).scripts.contains("window.FAApp.addToBagPopUp()"));
    }
}
