/*
 * Drives one app section's web content from its URL events. Load, ready and redirect each
 * re-inject the shared scripts, and load also registers an AppsFlyer bridge and fires the page's
 * `FAApp` hooks. Section 0 also gets the stored gender section on load and, one second after a
 * redirect, a profile picture. Login and logout state crosses calls through
 * `mainActivity.loginLogoutPending`. A redirect to `Login-Logout` sets it. A later load of an
 * account or home URL clears it and, two seconds on, returns to tab 0 and resets every section.
 */
package app.main.listeners;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import app.bridge.AppsFlyerBridge;
import app.login.injection.DefaultScriptInjection;
import app.login.view.LoginView;
import app.media.ScriptInjector;
import app.util.text.StringUtils;
import app.webview.events.UrlEventHandler;

import com.mivario.pacsunv3.MainActivity;
import com.july.pacsun.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class WebSectionListener extends UrlEventHandler
{

    public static final String TAG = "b";

    public final MainActivity mainActivity;
    public final LoginView webSectionController;
    /**
     * Position of this section; only 0 triggers the gender and profile-picture scripts.
     */
    public final int sectionIndex;
    /**
     * Placeholder image string, computed by `DefaultProfileImageLoader` on first `getValue` and
     * reused afterwards.
     */
    public final Lazy defaultProfileImage;
    /**
     * Resolves the `MyPref` shared preferences on first `getValue`.
     */
    public final Lazy preferences;

    /**
     * Nothing heavy runs here; both `Lazy` fields defer their work until first read.
     */
    public WebSectionListener(
            MainActivity mainActivity,
            LoginView webSectionController,
            int sectionIndex)
    {
        this.mainActivity = mainActivity;
        this.webSectionController = webSectionController;
        this.sectionIndex = sectionIndex;

        defaultProfileImage = LazyKt.lazy(DefaultProfileImageLoader.INSTANCE);

        // Grab preferences
        preferences = LazyKt.lazy(new PreferencesProvider());
    }

    @Override
    public void onUrlLoad(String url)
    {
        Log.i(TAG, "MainSectionWebListener: onFinished " + url);

        // Injection runs before any of the `FAApp` calls below, on every page load.
        ScriptInjector.injectScript(webSectionController, mainActivity.getApplication());

        // Tell the first section's web which gender section to load
        if (sectionIndex == 0)
        {
            // Falls back to the `onboarding_women` string when no `section_to_load` is stored. A
            // stored value X gives `window.FAApp.genderButtonClick('X')`.
            String defaultLogin = mainActivity.getAppPreferences()
                    .getString(
                            "section_to_load",
                            mainActivity.getString(R.string.onboarding_women)
                    );

            String trigger = StringUtils.concatTriple(
                    "window.FAApp.genderButtonClick('",
                    defaultLogin,
                    "')"
            );
            // Sent through the activity's section list at index 0, not through
            // `webSectionController`.
            mainActivity.getSections().get(0).runScript(new DefaultScriptInjection(trigger, null, 2));
        }

        // A new bridge object is registered on each page load.
        webSectionController.addJsInterface(new AppsFlyerBridge(mainActivity));
        // This hook and each one after it run on every load, whatever the URL.
        webSectionController.runScript(
                new DefaultScriptInjection(
                        //Call Completion-Registration JS
                        "window.FAApp.completeRegistrationEvent()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.searchEvent()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.productView()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.listView()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.addToCart()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.initiatedCheckout()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.purchase()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.removeFromCart()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.startedCheckout()",
                        null,
                        2
                )
        );
        webSectionController.runScript(
                new DefaultScriptInjection(
                        "window.FAApp.signOutClick()",
                        null,
                        2
                )
        );

        // Only on large or bigger (tablet-sized) screens
        Resources resources = mainActivity.getResources();
        // Masks the size bits of `screenLayout`: large (3) and xlarge (4) pass, while small (1)
        // and normal (2) do not.
        if ((resources.getConfiguration().screenLayout & 0xf) >= 3)
        {
            webSectionController.runScript(
                    new DefaultScriptInjection(
                            "window.FAApp.addToBagPopUp()",
                            null,
                            2
                    )
            );
        }

        // Refresh after logout/login
        if (StringsKt.contains(url, "account?FABUILD", false) || StringsKt.contains(url, "com/fahome", false))
        {
            // The flag is set by `onUrlRedirect`, so this branch acts only after a `Login-Logout`
            // redirect.
            if (mainActivity.loginLogoutPending)
            {
                // Cleared before scheduling, so a second matching load within the two seconds does
                // not queue another reset.
                mainActivity.loginLogoutPending = false;

                // Go back to the first tab and reset all sections after a delay.
                new Handler().postDelayed(new Runnable()
                {
                    // Runs on the looper of the thread that called `onUrlLoad`. It navigates first
                    // and then resets every section, including the current one, unlike
                    // `SectionResetListener`.
                    @Override
                    public final void run()
                    {
                        // First tab home
                        mainActivity.presenter.tabNavigator.navigate(0);

                        // Reset pages
                        for (LoginView it : mainActivity.getSections())
                        {
                            it.reset();
                        }
                    }
                }, 2000L);
            }
        }

        // Reset after Logout Complete
        if (StringsKt.contains(url, "Login-Logout", false))
        {
            // See if it's been set
            if (((SharedPreferences) preferences.getValue()).getBoolean("logged_out", false))
            {
                // Set it to false
                ((SharedPreferences) preferences.getValue()).edit().putBoolean("logged_out", false).apply();
            }
        }
    }

    @Override
    public void onUrlReady(String url)
    {
        // On ready, only the shared injection runs, with no hooks.
        ScriptInjector.injectScript(webSectionController, mainActivity.getApplication());
    }

    @Override
    public void onUrlRedirect(String url)
    {
        // The flag set here is consumed by `onUrlLoad` when an account or home URL later loads.
        if (StringsKt.contains(url, "Login-Logout", false))
        {
            mainActivity.loginLogoutPending = true;
        }

        // Push the profile picture to the first section's web
        if (sectionIndex == 0)
        {
            // A `Handler` created without a looper argument binds to the calling thread, which
            // must therefore have a looper.
            new Handler().postDelayed(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // `getPreferences` opens the activity's own preference file, separate
                            // from `MyPref`.
                            SharedPreferences activityPreferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
                            String savedImage = activityPreferences.getString("profilePicture", "");
                            // Null is turned into empty so the length check below treats both as
                            // no saved picture.
                            if (savedImage == null)
                            {
                                savedImage = "";
                            }

                            String converedImage;
                            // An empty value selects the placeholder and computes it on first use.
                            // A saved value `abc` gives `data:image/png;base64,abc`.
                            if (savedImage.length() == 0)
                            {
                                converedImage = "data:image/png;base64," + (String) defaultProfileImage.getValue();
                            }
                            else
                            {
                                converedImage = StringUtils
                                        .concatBuilder(
                                                "data:image/png;base64,",
                                                savedImage
                                        )
                                        .toString();
                            }

                            // The data URL sits inside single quotes in the `addProfilePicture`
                            // call on section 0.
                            mainActivity.getSections().get(0).runScript(
                                    new DefaultScriptInjection(
                                            //Call Profile-Image-Loading JS
                                            StringUtils.concatTriple(
                                                "window.FAApp.addProfilePicture('",
                                                converedImage,
                                                "')"
                                            ),
                                            null,
                                            2
                                    )
                            );
                        }

                    },
                    1000L
            );
        }

        // Injects immediately on every redirect, well before the delayed picture script runs.
        ScriptInjector.injectScript(webSectionController, mainActivity.getApplication());
    }

    //Fetch Preferences call
    final class PreferencesProvider extends Lambda implements Function0
    {

        PreferencesProvider()
        {
            super(0x0);
        }

        @Override
        public final SharedPreferences invoke()
        {
            // Reads the outer `mainActivity`, so each provider is tied to its listener instance.
            return mainActivity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        }

    }

}
