/*
 * Hosts the app's web sections and adds native behavior around them: login and logout hooks that
 * sync analytics and stored profile data, per-section listeners and JavaScript bridges,
 * first-launch and returning-user overlays, and a camera or picked-image flow that ends as a
 * profile picture. Two preference stores are in use: the shared "MyPref" file, reached mostly
 * through getAppPreferences, holds app flags, and the activity's private getPreferences file holds
 * profile values written here and by ProfileSaveCallback. While fragmentShowing is set,
 * onSectionsLoaded leaves the splash up; removeFragment or removeFragmentAndShowTabs clears the
 * flag and schedules the dismissal. A camera capture runs launchCamera, then onActivityResult,
 * then saveProfilePicture, with photoFile carrying the image file between them.
 */
package com.mivario.pacsunv3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.analytics.FollowAnalytics;
import app.main.listeners.TabListener;
import app.main.listeners.WebSectionListener;
import app.bridge.AppsFlyerBridge;
import app.bridge.CartMessageBridge;
import app.bridge.ProfilePictureDialog;
import app.deeplink.DeepLinkNavigator;
import app.download.CsvDownloadHandler;
import app.intro.IntroFragment;
import app.intro.OnboardingFragment;
import app.intro.ReturnScreenFragment;
import app.media.ImageCompressor;
import app.media.MediaFileUtils;
import app.core.shop.splash.SplashDismisser;
import app.login.injection.DefaultScriptInjection;
import app.login.js.provider.StringSupplier;
import app.login.view.LoginView;
import app.webview.callback.DownloadListener2;
import app.network.DeviceUtils;
import app.util.text.StringUtils;
import app.events.WebBridge;

import kotlin.LazyKt;

import com.mivario.Pacsunv3.interfaces.BiometricsInterface;
import com.mivario.mobile.framework.MainScreenPresenter;
import com.mivario.mobile.framework.data.login.LoginEventListener;
import com.july.pacsun.R;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class MainActivity extends app.host.main.MainActivity {

    /**
     * Only lazy holders are built here, and no provider runs until its first getValue.
     * MainApplication's fileDownloadManager and networkManager and ConfigManager.instance
     * therefore need to exist only by first use, and each value is then cached for this activity's
     * lifetime.
     */
    public MainActivity() {
        this.fileDownloadManagerLazy = LazyKt.lazy(DownloadManagerProvider.INSTANCE);
        this.networkManagerLazy = LazyKt.lazy(NetworkManagerProvider.INSTANCE);
        final class BiometricsInterfaceInitializer extends Lambda implements Function0 {
            BiometricsInterfaceInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                // This one BiometricsInterface is both the JS interface from getJsInterfaces and
                // the holder of the section controller set in onSectionsLoaded.
                return new BiometricsInterface(MainActivity.this);
            }
        }
        this.biometricsInterfaceLazy = LazyKt.lazy(new BiometricsInterfaceInitializer());
        // Both fields hold this activity; the listeners and helpers read them rather than
        // capturing MainActivity.this.
        this.appContext = this;
        this.hostActivity = this;
        final class PreferencesInitializer extends Lambda implements Function0 {
            PreferencesInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                // Mode 0 is Context.MODE_PRIVATE; this is the same "MyPref" file that
                // onLoginSuccessful and hideContainer also open directly by name.
                return MainActivity.this.getSharedPreferences("MyPref", 0);
            }
        }
        this.preferencesLazy = LazyKt.lazy(new PreferencesInitializer());
        // The customer values and the overriding home URL come from ConfigManager on first read,
        // and that read throws if the config has no such key; see SessionValueProvider.
        this.customerFirstNameLazy = LazyKt.lazy(SessionValueProvider.firstNameProvider);
        this.customerEmailLazy = LazyKt.lazy(SessionValueProvider.emailProvider);
        this.overridingHomeUrlLazy = LazyKt.lazy(SessionValueProvider.homeUrlProvider);
    }

    /**
     * Returns one listener. onLoggedIn and onLoginSuccessful both clear first_login and set the
     * logged_in user property to the true string, while onLoggedOut sets it to the false string
     * and clears the stored profile.
     */
    @Override
    public List<LoginEventListener> getLoginListeners() {
        return CollectionsKt.listOf((new LoginEventListener() {
            @Override
            public void onLoggedIn() {
                Timber.d("%s onLoggedIn", MainActivity.TAG);
                // The analytics user id starts as the cookie session's id; when the email script
                // from onLoginSuccessful returns, ProfileSaveCallback sets it to the email.
                FollowAnalytics.setUserId(MainActivity.this.presenter.cookieController.userSession.getUserId());
                MainActivity.this.getAppPreferences().edit().putBoolean("first_login", false).apply();
                String loggedIn = MainActivity.this.getString(R.string.logged_in);
                Intrinsics.checkNotNullExpressionValue(loggedIn, "getString(R.string.logged_in)");
                String trueValue = MainActivity.this.getString(R.string.true_value);
                Intrinsics.checkNotNullParameter(loggedIn, "name");
                MainApplication.getFirebaseAnalytics().setUserProperty(loggedIn, trueValue);
            }

            @Override
            public void onLoggedOut() {
                Timber.d("%s onLoggedOut", MainActivity.TAG);
                FollowAnalytics.setUserId(null);
                Activity mainActivity = MainActivity.this;
                Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
                String key = "profilePicture";
                Intrinsics.checkNotNullParameter(key, "key");
                // The picture is overwritten with an empty string, while email and username are
                // removed. All of them then read back as "" through getString's default, so
                // hideContainer shows no return screen after logout.
                String value = "";
                Intrinsics.checkNotNullParameter(value, "value");
                SharedPreferences.Editor edit = mainActivity.getPreferences(0).edit();
                edit.putString(key, value);
                edit.apply();
                Activity mainActivity2 = MainActivity.this;
                key = "profileEmail";
                Intrinsics.checkNotNullParameter(key, "key");
                SharedPreferences.Editor edit2 = mainActivity2.getPreferences(0).edit();
                edit2.remove(key);
                edit2.apply();
                Activity mainActivity3 = MainActivity.this;
                key = "profileUsername";
                Intrinsics.checkNotNullParameter(key, "key");
                SharedPreferences.Editor edit3 = mainActivity3.getPreferences(0).edit();
                edit3.remove(key);
                edit3.apply();
                // This is the same call that ProfileSaveCallback makes with a fresh UUID, here
                // given null.
                MainApplication.getFirebaseAnalytics().setUserId(null);
                String loggedIn = MainActivity.this.getString(R.string.logged_in);
                Intrinsics.checkNotNullExpressionValue(loggedIn, "getString(R.string.logged_in)");
                String falseValue = MainActivity.this.getString(R.string.false_value);
                Intrinsics.checkNotNullParameter(loggedIn, "name");
                MainApplication.getFirebaseAnalytics().setUserProperty(loggedIn, falseValue);
                // Resetting the flag lets the gender overlay appear again on the next successful
                // login, still subject to gender_selected.
                MainActivity.this.genderDialogShown = false;
                MainActivity.this.getAppPreferences().edit().putBoolean("logged_out", true).apply();
            }

            @Override
            public void onLoginSuccessful() {
                Timber.d("%s onLoginSuccessful", MainActivity.TAG);
                FollowAnalytics.setUserId(MainActivity.this.presenter.cookieController.userSession.getUserId());
                // Section 4 is cast to LoginView and given two scripts. With four or fewer
                // sections both are skipped, and so are the profileEmail and profileUsername
                // writes they lead to.
                if(MainActivity.this.getSections().size() > 4){
                    LoginView loginView = (LoginView) MainActivity.this.getSections().get(4);
                    String customerEmail = (String)MainActivity.this.customerEmailLazy.getValue();
                    Intrinsics.checkNotNullExpressionValue(customerEmail, "customerEmail");
                    // A mode 0 ProfileSaveCallback stores the script result under profileEmail and
                    // sets the analytics ids; the mode 1 callback below stores the first-name
                    // result under profileUsername.
                    ProfileSaveCallback callback = new ProfileSaveCallback(0, MainActivity.this);
                    loginView.runScript(new DefaultScriptInjection(customerEmail, callback));
                    loginView = (LoginView) MainActivity.this.getSections().get(4);
                    String customerFirstName = (String)MainActivity.this.customerFirstNameLazy.getValue();
                    Intrinsics.checkNotNullExpressionValue(customerFirstName, "customerFirstName");
                    ProfileSaveCallback nameCallback = new ProfileSaveCallback(1, MainActivity.this);
                    loginView.runScript(new DefaultScriptInjection(customerFirstName, nameCallback));
                }
                MainActivity.this.getAppPreferences().edit().putBoolean("first_login", false).apply();
                String loggedIn = MainActivity.this.getString(R.string.logged_in);
                Intrinsics.checkNotNullExpressionValue(loggedIn, "getString(R.string.logged_in)");
                String trueValue = MainActivity.this.getString(R.string.true_value);
                Intrinsics.checkNotNullParameter(loggedIn, "name");
                MainApplication.getFirebaseAnalytics().setUserProperty(loggedIn, trueValue);
                // appContext is this activity, so the size test reads the activity's current
                // configuration.
                Context context = MainActivity.this.appContext;
                Intrinsics.checkNotNullParameter(context, "context");
                Resources resources = context.getResources();
                Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
                // Masking screenLayout with 15 keeps its screen-size field, where 3 is large and 4
                // extra-large. On those screens the gender overlay is never shown.
                boolean isTablet = (resources.getConfiguration().screenLayout & 15) >= 3;
                if (!isTablet && !MainActivity.this.genderDialogShown) {
                    Activity hostActivity = MainActivity.this.hostActivity;
                    Intrinsics.checkNotNullParameter(hostActivity, "activity");
                    // genderDialogShown stops a second overlay in this activity instance while
                    // gender_selected is still false.
                    if (!hostActivity.getSharedPreferences("MyPref", 0).getBoolean("gender_selected", false)) {
                        MainActivity.this.showGenderFragment();
                        MainActivity.this.genderDialogShown = true;
                    }
                }
                // A true checkout_started flag in MyPref moves the tab navigator to index 3 after
                // login; this listener reads it without changing it.
                if(MainActivity.this.getAppPreferences().getBoolean("checkout_started", false)){
                    MainActivity.this.presenter.tabNavigator.navigate(3);
                }
                MainActivity.this.getAppPreferences().edit().putBoolean("logged_out", false).apply();
            }

        }));

    }

    /**
     * Returns the app-wide handler through the lazy holder; it throws
     * UninitializedPropertyAccessException if MainApplication has not set fileDownloadManager.
     */
    @Override
    public DownloadListener2 createFileDownloadDelegate() {
        return (CsvDownloadHandler) this.fileDownloadManagerLazy.getValue();
    }

    /**
     * Starts from an empty list, so the result always has exactly one element, the cached
     * BiometricsInterface.
     */
    @Override
    public List<StringSupplier> getJsInterfaces() {
        EmptyList interfaces = EmptyList.INSTANCE;
        BiometricsInterface biometricsInterface = (BiometricsInterface) this.biometricsInterfaceLazy.getValue();
        Intrinsics.checkNotNullParameter(interfaces, "$this$plus");
        ArrayList arrayList = new ArrayList(interfaces.size() + 1);
        arrayList.addAll(interfaces);
        arrayList.add(biometricsInterface);
        return arrayList;
    }

    /**
     * Before inflating the splash, this points the shared download handler at the current
     * activity, so a recreated activity rebinds it. The view is inflated without a parent.
     */
    @Override
    public View createSplashView() {
        CsvDownloadHandler downloadHandler = (CsvDownloadHandler) this.fileDownloadManagerLazy.getValue();
        Objects.requireNonNull(downloadHandler);
        Intrinsics.checkNotNullParameter(this, "mainActivity");
        downloadHandler.activity = this;
        View view = View.inflate(this, R.layout.view_splash, null);
        Intrinsics.checkNotNullExpressionValue(view, "View.inflate(this, R.layout.view_splash, null)");
        return view;
    }

    /**
     * The parent's suffix is extended with " APP/" and a fixed version string through
     * StringUtils.appendTriple.
     */
    @Override
    public String buildUserAgentSuffix() {
        return StringUtils.appendTriple(new StringBuilder(), super.buildUserAgentSuffix(), " APP/", "7.1.0");
    }

    /**
     * The container is hidden on every call; only the overlay choice and launch counting below are
     * limited to the first call per activity.
     */
    @Override
    public void hideContainer(final ViewGroup container) {
        Intrinsics.checkNotNullParameter(container, "container");
        container.setVisibility(View.GONE);
        // Both the login section and the home page hide the progress, and a new config does it
        // again: only the first call of this activity picks an overlay and counts the launch.
        if (MainApplication.mainActivity == this) {
            return;
        }
        // first_launch defaults to true. The first call therefore shows the intro on phones and
        // clears the flag. Unless the return screen is chosen, the counter block below then runs
        // in the same call, taking app_launches from 0 to 1.
        if (getAppPreferences().getBoolean("first_launch", true)) {
            Activity mainActivityContext = this;
            Intrinsics.checkNotNullParameter(mainActivityContext, "context");
            Resources resources = mainActivityContext.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
            boolean isTablet = (resources.getConfiguration().screenLayout & 15) >= 3;
            if (!isTablet) {
                showWelcomeFragment();
            }
            getAppPreferences().edit().putBoolean("first_launch", false).apply();
        }

        // The return screen needs a non-null analytics user id and a stored profileUsername that
        // is neither empty nor the literal text "null"; a missing key reads as "". This path
        // returns early, so app_launches is not advanced. On large screens no overlay is added,
        // but the method still returns.
        if (FollowAnalytics.getUserId() != null){
            String key = "profileUsername";
            Activity mainActivity = this;
            Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
            Intrinsics.checkNotNullParameter(key, "key");
            SharedPreferences preferences = mainActivity.getPreferences(0);
            Intrinsics.checkNotNullExpressionValue(preferences, "mainActivity.getPreferences(Context.MODE_PRIVATE)");
            String profileUsername = preferences.getString(key, "");
            if (!Intrinsics.areEqual((profileUsername == null) ? "" : profileUsername, "null")){
                key = "profileUsername";
                Activity mainActivity2 = this;
                Intrinsics.checkNotNullParameter(mainActivity2, "mainActivity");
                Intrinsics.checkNotNullParameter(key, "key");
                SharedPreferences preferences2 = mainActivity2.getPreferences(0);
                Intrinsics.checkNotNullExpressionValue(preferences2, "mainActivity.getPreferences(Context.MODE_PRIVATE)");
                String profileUsername1 = preferences2.getString(key, "");
                if(!Intrinsics.areEqual((profileUsername1 == null) ? "" : profileUsername1, "")) {
                    Activity mainActivityContext = this;
                    Intrinsics.checkNotNullParameter(mainActivityContext, "context");
                    Resources resources = mainActivityContext.getResources();
                    Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
                    boolean isTablet = (resources.getConfiguration().screenLayout & 15) >= 3;
                    if (!isTablet) {
                        // The flag is set before the commit so onSectionsLoaded keeps the splash.
                        // commitAllowingStateLoss lets the add go through even after the activity
                        // state has been saved.
                        this.fragmentShowing = true;
                        ReturnScreenFragment returnScreenFragment = new ReturnScreenFragment();
                        FragmentManager supportFragmentManager = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                        int containerId = R.id.main_container;
                        fragmentTransaction.add(containerId, returnScreenFragment);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                    // Marks this activity as handled before the early return, as the last line
                    // does on the normal path.
                    MainApplication.mainActivity = this;
                    return;
                }
            }
        }
        if(!getAppPreferences().getBoolean("first_launch", true)){
            Activity mainActivityContext = this;
            Intrinsics.checkNotNullParameter(mainActivityContext, "context");
            Resources resources = mainActivityContext.getResources();
            Intrinsics.checkNotNullExpressionValue(resources, "context.resources");
            boolean isTablet = (resources.getConfiguration().screenLayout & 15) >= 3;
            if(!isTablet){
                // The intro is shown again on every fifth launch.
                String key = "MyPref";
                int value = 0;
                Activity mainActivity = this;
                Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
                SharedPreferences prefs = mainActivity.getSharedPreferences(key, 0);
                int launchValue = prefs.getInt("app_launches", value);
                prefs.edit().putInt("app_launches", ++launchValue).apply();
                int appLaunches = prefs.getInt("app_launches", value);
                boolean showWelcomeScreen = true;
                // Example: a stored 4 becomes 5, is reset to 0 and the intro shows; a stored 2
                // becomes 3 and nothing shows.
                if(appLaunches == 5){
                    prefs.edit().putInt("app_launches", 0).apply();
                } else {
                    showWelcomeScreen = false;
                }
                if(showWelcomeScreen) showWelcomeFragment();
            }
        }
        MainApplication.mainActivity = this;
    }

    /**
     * first_launch, first_login, logged_out, checkout_started and permission_requested are read or
     * written through this lazily opened "MyPref" file.
     */
    public final SharedPreferences getAppPreferences() {
        return (SharedPreferences)this.preferencesLazy.getValue();
    }

    /**
     * Runs 1500 ms later on the main thread whatever thread calls it. Each call schedules its own
     * run, and every caller reaches it through onSectionsLoaded or one of the two remove methods.
     */
    public final void dismissSplashAfterDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                SplashDismisser.dismiss(MainActivity.this);
                // A deep link stored while the app started or an overlay was shown is acted on now
                DeepLinkNavigator.buildNavigationUrlAndProcessDeepLink(MainActivity.this);
            }
        }, 1500L);
    }

    /**
     * Sets the tab navigator's callback once, then gives each section its reload action, page,
     * URL, navigation and title listeners and its JS bridges, each keyed by the section's index in
     * getSections.
     */
    @Override
    public void onSectionsLoaded() {
        List<LoginView> sectionsList = getSections();
        MainScreenPresenter.TabNavigator tabNavigator = this.presenter.tabNavigator;
        TabListener listener = new TabListener(this);
        Objects.requireNonNull(tabNavigator);
        Intrinsics.checkNotNullParameter(listener, "listener");
        tabNavigator.callback = listener;
        for (int tabIndex = 0; tabIndex < sectionsList.size(); ++tabIndex) {
            LoginView webSection = sectionsList.get(tabIndex);
            webSection.setReloadAction(new TabSelector(tabIndex, this));
            // The one BiometricsInterface is handed every section in turn, so after the loop it
            // refers to the last section.
            BiometricsInterface biometricsInterface = (BiometricsInterface)this.biometricsInterfaceLazy.getValue();
            Objects.requireNonNull(biometricsInterface);
            Intrinsics.checkNotNullParameter(webSection, "controller");
            biometricsInterface.webSectionController = webSection;
            webSection.setPageListener(new ReloadListener(webSection));
            webSection.setUrlFilter(new UrlOverrideHandler(tabIndex, webSection, this));
            webSection.setNavButtonListener(new NavigationClickListener(tabIndex, this));
            webSection.addUrlListener(new WebSectionListener(this, webSection, tabIndex));
            webSection.addJsInterface(new ProfilePictureDialog(this));
            webSection.addJsInterface(new AppsFlyerBridge(this));
            webSection.addJsInterface(new CartMessageBridge(this));
            webSection.addJsInterface(new ProfilePictureDialog(this));
            webSection.setTitleClickListener(new TabChangeListener(tabIndex, this));

            // Outside the "store" dev_environment, and only when the webviewIntegration tag check
            // passes, a WebBridge is added under the name ftr__mob to the view found by id
            // webView.
            if(!Intrinsics.areEqual("store", getString(R.string.dev_environment))){
                WebView view = (WebView)findViewById(R.id.webView);
                if (DeviceUtils.isTagEnabled("webviewIntegration", "shouldInject")) view.addJavascriptInterface(new WebBridge(null), "ftr__mob");
            }
        }
        // With no overlay the splash goes after the delay; otherwise it waits for removeFragment
        // or removeFragmentAndShowTabs.
        boolean present = this.fragmentShowing;
        if (!present) {
            dismissSplashAfterDelay();
        }
    }

    /**
     * Clears the overlay flag and removes whatever fragment is in main_container with an exit
     * animation. Splash dismissal is scheduled even when no fragment was found.
     */
    public final void removeFragmentAndShowTabs() {
        this.fragmentShowing = false;
        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (findFragmentById != null) {
            FragmentManager supportFragmentMgr = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentMgr.beginTransaction();
            transaction.setCustomAnimations(R.anim.exit_to_left, R.anim.exit_to_left, 0, 0);
            transaction.remove(findFragmentById);
            transaction.commit();
        }
        dismissSplashAfterDelay();
    }

    /**
     * Same as removeFragmentAndShowTabs without the animation. Plain commit throws
     * IllegalStateException if called after the activity state has been saved.
     */
    public final void removeFragment() {
        this.fragmentShowing = false;
        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (findFragmentById != null) {
            FragmentManager supportFragmentMgr = getSupportFragmentManager();
            FragmentTransaction transaction = supportFragmentMgr.beginTransaction();
            transaction.remove(findFragmentById);
            transaction.commit();
        }
        dismissSplashAfterDelay();
    }

    /**
     * Stores the Base64 image in the activity's private preferences, then sets it as the src of
     * the element with id profileId in section 0's page and records an upload user property. The
     * value is spliced into a single-quoted JS string, so it must have no quotes or line breaks.
     * With no sections, get(0) throws; both callers catch and log that.
     */
    public final void saveProfilePicture(String base64) {
        String key = "profilePicture";
        Activity mainActivity = this;
        Intrinsics.checkNotNullParameter(mainActivity, "mainActivity");
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(base64, "value");
        SharedPreferences.Editor edit = mainActivity.getPreferences(0).edit();
        edit.putString(key, base64);
        edit.apply();
        LoginView loginView = (LoginView)getSections().get(0);
        String code = "var image = document.getElementById('profileId');image.setAttribute('src', 'data:image/png;base64," + base64 + "');";
        DefaultScriptInjection injection = new DefaultScriptInjection(code, null, 2);
        loginView.runScript(injection);
        String uploadImage = getString(R.string.uploaded_profile_image);
        Intrinsics.checkNotNullExpressionValue(uploadImage, "getString(R.string.uploaded_profile_image)");
        String value = getString(R.string.true_value);
        Intrinsics.checkNotNullParameter(uploadImage, "name");
        MainApplication.getFirebaseAnalytics().setUserProperty(uploadImage, value);
    }

    /**
     * Adds an IntroFragment over main_container and marks an overlay as showing until one of the
     * remove methods takes it away.
     */
    public final void showWelcomeFragment() {
        fragmentShowing = true;
        IntroFragment introFragment = new IntroFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        int containerId = R.id.main_container;
        fragmentTransaction.add(containerId, introFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Same overlay handling as showWelcomeFragment, with an OnboardingFragment.
     */
    public final void showGenderFragment() {
        fragmentShowing = true;
        OnboardingFragment genderFragment = new OnboardingFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
        int containerId = R.id.main_container;
        fragmentTransaction.add(containerId, genderFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Checks only that the device has a camera. A grant of permission request 997 calls this
     * method again from onRequestPermissionsResult.
     */
    public final void launchCamera() {
        PackageManager pm = getPackageManager();
        boolean hasSystemFeature = pm.hasSystemFeature("android.hardware.camera");
        if (hasSystemFeature) {
            Intent startCameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            Activity main = this.hostActivity;
            Intrinsics.checkNotNullParameter(main, "main");
            // Each call names a new file after the current millisecond count in the app's external
            // Documents/attachments folder. getExternalFilesDir gives null when external storage
            // is unavailable, and the check then throws.
            File externalFilesDir = main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/attachments");
            Intrinsics.checkNotNull(externalFilesDir);
            Intrinsics.checkNotNullExpressionValue(externalFilesDir, "main.getExternalFilesDir\u2026MENTS + \"/attachments\")!!");
            String path = externalFilesDir.getPath();
            File file = new File(path, (System.currentTimeMillis() + ".jpg"));
            photoFile = file;
            Context applicationContext = getApplicationContext();
            String appPackage = applicationContext != null ? applicationContext.getPackageName() : null;
            // The authority is the package name plus ".fileprovider" and has to match a
            // FileProvider declared for the app, or getUriForFile throws.
            String authority = appPackage + ".fileprovider";
            File file2 = this.photoFile;
            if(file2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("file");
                throw null;
            }
            Uri uri = FileProvider.getUriForFile(this, authority, file2);

            Intrinsics.checkNotNullExpressionValue(uri, "FileProvider.getUriForFi\u2026       file\n            )");
            photoUri = uri;
            // "output" is MediaStore.EXTRA_OUTPUT, so the camera writes the full image to
            // photoFile, and onActivityResult for 998 reads that file instead of data.
            startCameraIntent.putExtra("output", uri);
            startActivityForResult(startCameraIntent, 998);

        } else {
            Toast.makeText((Context)this, "Camera not supported.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Request 999 with RESULT_OK (-1) carries a content URI, whose stream is copied into a new
     * file, compressed, decoded, scaled and encoded by the media helpers. Request 998 reads the
     * camera file in photoFile. Any other code, including a 999 that isn't OK, goes to the
     * superclass. Exceptions in both picture branches are only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap scaledBitmap;

        Bitmap scaledBitmap2;
        if (requestCode == 999 && resultCode == -1){
            // No intent means no picture and nothing is saved.
            if(data == null) return;
            try {
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                Intrinsics.checkNotNull(uri);
                InputStream iip = cr.openInputStream(uri);
                // photoFile is replaced by the new file, so it always points at the image being
                // processed.
                photoFile = MediaFileUtils.createImageFile(this.hostActivity);
                Intrinsics.checkNotNull(iip);
                File file = this.photoFile;
                if (file == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("file");
                    throw null;
                }
                MediaFileUtils.copyStream(iip, file);

                File file2 = this.photoFile;
                if (file2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("file");
                    throw null;
                }

                // The same file is both source and target of compression. A file that can't be
                // decoded ends the flow without saving.
                File compressedPhoto = ImageCompressor.compressImage(file2, file2);
                scaledBitmap2 = BitmapFactory.decodeFile(compressedPhoto != null ? compressedPhoto.getPath() : null);
                if(scaledBitmap2 == null) return;
                scaledBitmap = scaledBitmap2;
                scaledBitmap2 = MediaFileUtils.scaleBitmap(scaledBitmap);
                String base64Data = MediaFileUtils.encodeBitmapToBase64(scaledBitmap2);
                try {
                    saveProfilePicture(base64Data);
                } catch (Exception e) {
                    Timber.d(e.getMessage(), TAG);
                }
            } catch (Exception e) {
                Timber.d(e.getMessage(), TAG);
            }
        } else {
            try {
                String base64String;
                // A null photoFile throws below, and the outer catch only logs it, so no picture
                // is saved.
                if (requestCode == 998 && resultCode == Activity.RESULT_OK) {
                    File file = this.photoFile;
                    if (file == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("file");
                        throw null;
                    }
                    File compressedImage = ImageCompressor.compressImage(file, file);
                    Bitmap myBitmap = BitmapFactory.decodeFile(compressedImage != null ? compressedImage.getPath() : null);
                    if(myBitmap == null) return;
                    Intrinsics.checkNotNullParameter(myBitmap, "originalBitmap");
                    // The thumbnail is 100 px wide and keeps the aspect ratio. A 400×600 photo
                    // gives a ratio of 0.25 and a height of 150. The int cast truncates, so
                    // 333×500 gives 150.15, which becomes 150. A photo more than 200 times wider
                    // than tall gives height 0, which createScaledBitmap rejects; the catch logs
                    // it.
                    final int imageWidth = 100;
                    double ratio = ((double)imageWidth / (double)myBitmap.getWidth());
                    int newHeight = (int)((double)myBitmap.getHeight() * ratio);
                    Bitmap shrinkedBitmap = Bitmap.createScaledBitmap(myBitmap, imageWidth, newHeight, true);
                    Intrinsics.checkNotNullExpressionValue(shrinkedBitmap, "Bitmap.createScaledBitma\u2026           true\n        )");
                    Bitmap bitmap = shrinkedBitmap;
                    Intrinsics.checkNotNullParameter(bitmap, "bitmap");
                    final int pictureQuality = 50;
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, pictureQuality, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    Intrinsics.checkNotNullExpressionValue(byteArray, "byteArrayOutputStream.toByteArray()");
                    // Flag 0 is Base64.DEFAULT, which wraps output into lines. The newlines are
                    // removed so the string stays on one line inside the script saveProfilePicture
                    // builds.
                    String encodedImage = Base64.encodeToString(byteArray, 0);
                    Intrinsics.checkNotNullExpressionValue(encodedImage, "Base64.encodeToString(byteArray, Base64.DEFAULT)");
                    base64String = StringsKt.replace(encodedImage,"\n","", false);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
                }
                try {
                    saveProfilePicture(base64String);
                } catch (Exception e) {
                    Timber.d(e.getMessage(), TAG);
                }
            } catch (Exception e) {
                Timber.d(e.getMessage(), TAG);
            }
        }
    }

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Set by UrlOverrideHandler when a loaded URL contains Login-Logout.
     */
    public boolean loginLogoutPending;
    /**
     * True while an overlay fragment is in main_container; decides whether onSectionsLoaded
     * dismisses the splash.
     */
    public boolean fragmentShowing;

    /**
     * Carries the image file from launchCamera or the 999 branch to the compress step; null until
     * one of them runs.
     */
    public File photoFile;
    public Uri photoUri;

    public final Lazy fileDownloadManagerLazy;
    public final Lazy networkManagerLazy;
    public final Lazy biometricsInterfaceLazy;
    public Context appContext;
    public MainActivity hostActivity;
    public final Lazy preferencesLazy;
    /**
     * Per-instance guard for the gender overlay, reset on logout.
     */
    public boolean genderDialogShown;
    public final Lazy customerFirstNameLazy;
    public final Lazy customerEmailLazy;
    public final Lazy overridingHomeUrlLazy;

    @Override
    public void onDestroy() {
        // Clears the app-wide reference so it no longer points at a destroyed activity.
        MainApplication.mainActivity = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers no results.
        if (grantResults.length == 0) {
            return;
        }
        // Only the first result is checked, and 0 is PERMISSION_GRANTED. Granting request 997
        // opens the camera. Denying it shows the dialog only once permission_requested is set. Its
        // Settings button opens this app's system details page.
        if (grantResults[0] == 0) {
            if (requestCode == 997) {
                launchCamera();
            }
        } else if (requestCode == 997 && getAppPreferences().getBoolean("permission_requested", false)) {
            // The dialog ignores back presses and outside touches; Ok closes it through the shared
            // CancelDialogListener.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.camera_permission)).setCancelable(false)
                    .setPositiveButton("Ok", CancelDialogListener.INSTANCE)
                    .setNegativeButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Context context = MainActivity.this;
                    Objects.requireNonNull(context);
                    Intrinsics.checkNotNullParameter(context, "$this$openAppSystemSettings");
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                    context.startActivity(intent);
                }
            });
            builder.create().show();
        }
    }
}
