/*
 * Turns a stored deep link into a URL and opens it in one of the main screen's tabs.
 * DeepLinkReceiver stores the link value and sub value in "MyPref" and clears
 * IS_DEEP_LINK_PROCESSED; buildNavigationUrlAndProcessDeepLink then builds the URL, sets the flag
 * so the link is used once, and calls loadNavUrl, which switches tab and navigates that tab's
 * section a second later. The static preferences field is shared with the receiver, and both
 * assign it before reading.
 */
package app.deeplink;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.login.view.LoginView;

import com.mivario.mobile.framework.MainScreenPresenter;
import com.mivario.pacsunv3.MainActivity;
import com.july.pacsun.R;

import java.util.List;
import java.util.Objects;

/**
 * Navigator for deep link objects, appsflyer's
 */
public final class DeepLinkNavigator {
    /**
     * Null until buildNavigationUrlAndProcessDeepLink or DeepLinkReceiver assigns it, so
     * getSharedPreferences returns null before then.
     */
    public static SharedPreferences sharedPreferences;

    public static final void loadNavUrl(final MainActivity mainActivity, final List<? extends LoginView> sectionControllers, final String navUrl, final int tabIndex) {
        MainScreenPresenter.TabNavigator tabNavigator = mainActivity.presenter.tabNavigator;
        if (mainActivity.presenter.currentTab != tabIndex) {
            tabNavigator.tabBarManager.selectTab(tabIndex, true);
        }
        // Navigation is posted on the main looper with a 1000 ms delay, so it runs on the UI
        // thread after the tab switch call, whatever thread called this method.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                Log.i(MainActivity.TAG, "buildNavigationUrlAndProcessDeepLink Loading deeplink URL");
                sectionControllers.get(tabIndex).navigateTo(navUrl);
            }
        }, 1000L);
    }

    public static final SharedPreferences getSharedPreferences() {
        return DeepLinkNavigator.sharedPreferences;
    }

    public static final void buildNavigationUrlAndProcessDeepLink(MainActivity mainActivity) {
        Fragment fragment = mainActivity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        Log.i(MainActivity.TAG, "buildNavigationUrlAndProcessDeepLink fragment: " + fragment);
        // While a fragment sits in main_container nothing is read or written, so the link stays
        // pending for a later call.
        if (fragment != null) {
            return;
        }

        SharedPreferences preferences = mainActivity.getSharedPreferences("MyPref", 0);
        DeepLinkNavigator.sharedPreferences = preferences;
        final boolean isProcessed = preferences.getBoolean("IS_DEEP_LINK_PROCESSED", false);
        final String oneLinkValue = getSharedPreferences().getString("ONE_LINK_VALUE", "");
        Objects.requireNonNull(oneLinkValue);
        final String oneLinkSub1 = getSharedPreferences().getString("ONE_LINK_SUB_1", "");
        Log.i(MainActivity.TAG, "buildNavigationUrlAndProcessDeepLink1: " + oneLinkValue);
        // Values arrive as "" plus the deep-link field, so a missing value is stored as the text
        // "null", which is why it is tested alongside the empty string.
        if (!isProcessed) {
            String navUrl;
            if (!oneLinkValue.equals("null") && !oneLinkValue.equals("")) {
                navUrl = "https://" + mainActivity.getString(R.string.app_host) + "/" + oneLinkValue;
            } else {
                // With neither a value nor a sub value there is nothing to open, so the link is
                // only marked processed.
                if ("null".equals(oneLinkSub1) || "".equals(oneLinkSub1)) {
                    getSharedPreferences().edit().putBoolean("IS_DEEP_LINK_PROCESSED", true).apply();
                    return;
                }
                String hostUrl = new StringBuilder("https://").append(mainActivity.getString(R.string.app_host)).toString();
                if (!hostUrl.endsWith("/")) {
                    hostUrl = hostUrl + '/';
                }
                navUrl = hostUrl + oneLinkValue;
            }
            // strip a leftover "null" segment from the URL
            if (navUrl.endsWith("null/")) {
                navUrl = navUrl.replace("null/", "");
            } else if (navUrl.endsWith("null")) {
                navUrl = navUrl.replace("null", "");
            }
            // Marked processed before navigating, so the link is not reused even when there are
            // three or fewer sections and nothing opens.
            getSharedPreferences().edit().putBoolean("IS_DEEP_LINK_PROCESSED", true).apply();
            Log.i(MainActivity.TAG, "buildNavigationUrlAndProcessDeepLink2: " + navUrl);
            final List<LoginView> sections = mainActivity.getSections();
            if (sections.size() > 3) {
                if (oneLinkSub1 != null) {
                    // Sub values map to tabs as Likes 1, Deals 2, Bag 3, Profile 4 (tab 0 when
                    // there are only four sections). A null or any other value goes to tab 0.
                    switch (oneLinkSub1) {
                        case "Bag":
                            loadNavUrl(mainActivity, sections, navUrl, 3);
                            return;
                        case "Deals":
                            loadNavUrl(mainActivity, sections, navUrl, 2);
                            return;
                        case "Likes":
                            loadNavUrl(mainActivity, sections, navUrl, 1);
                            return;
                        case "Profile":
                            loadNavUrl(mainActivity, sections, navUrl, sections.size() > 4 ? 4 : 0);
                            return;
                        default:
                            break;
                    }
                }

                loadNavUrl(mainActivity, sections, navUrl, 0);
            }
            return;
        }
        getSharedPreferences().edit().putBoolean("IS_DEEP_LINK_PROCESSED", true).apply();
    }

}
