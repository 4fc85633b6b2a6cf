/*
 * Exposes three biometrics calls to WebView JavaScript, and each one launches a coroutine on the
 * activity's lifecycle scope to do its work. enableBiometrics reads the first_login preference
 * and, when it is false, adds a CSS class to the page through webSectionController. getBiometrics
 * registers a BiometricsDisabledCheck listener, refreshes the biometrics manager, injects a
 * biometrics script and installs a callback that refreshes again, while preventBiometrics only
 * registers a BiometricsEnabledCheck listener. All three work on the activity presenter's
 * biometricsHelper, and get supplies the tag string.
 */
package com.mivario.Pacsunv3.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import androidx.lifecycle.LifecycleOwnerKt;

import app.webview.callback.HasPendingAction;
import app.webview.listener.VoidCallback;
import app.login.injection.DefaultScriptInjection;
import app.login.injection.JsInjection;
import app.login.js.provider.StringSupplier;
import app.login.view.LoginView;

import com.mivario.mobile.framework.MainScreenPresenter;
import com.mivario.pacsunv3.MainActivity;

import java.util.Collections;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

/** Интерфейс JS для работы с биометрией */
public final class BiometricsInterface implements StringSupplier {

    /**
     * Supplies the shared preferences, the lifecycle scope the tasks run in and the presenter
     * whose biometricsHelper they use.
     */
    public final MainActivity activity;
    public final String tag = "BiometricsInterface";
    /**
     * Not assigned in this class, so it must be set before enableBiometrics runs while first_login
     * is false, because that path runs its script through it.
     */
    public LoginView webSectionController;

    /**
     * The null check throws at once, so the tasks can use activity without checking it.
     */
    public BiometricsInterface(MainActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    @Override
    public String get() {
        return tag;
    }

    @JavascriptInterface
    @Keep
    public final void enableBiometrics() {
        // Arity 2 matches the Function2 that launch expects; it is called with the coroutine scope
        // and the completion, and both are ignored.
        final class EnableBiometricsTask extends Lambda implements Function2 {
            EnableBiometricsTask() {
                super(2);
            }

            public final Object g(Object result) {
                SharedPreferences prefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                // A missing key reads as true, so the class is added only after false has been
                // stored: with no value or with true the script is skipped, and with false it
                // runs.
                boolean isFirstLogin = prefs.getBoolean("first_login", true);
                if (!isFirstLogin) {
                    // Попробуйте добавить класс, если первый вход не true
                    String scriptToInject = "document.body.classList.add('show-touchid-button')";
                    // classList.add leaves the list unchanged when the class is already there, so
                    // repeated calls still leave a single copy of the class.
                    webSectionController.runScript(new DefaultScriptInjection(scriptToInject, null, 2));
                }
                return Unit.INSTANCE;
            }

            @Override
            public final Object invoke(Object scope, Object completion) {
                // The body runs at once and never suspends, so the coroutine ends with it.
                return g(Unit.INSTANCE);
            }
        }
        // EmptyCoroutineContext adds nothing, so the task runs on the scope's own dispatcher under
        // its job, which is cancelled when the activity is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new EnableBiometricsTask());
    }

    @JavascriptInterface
    @Keep
    public final void getBiometrics() {
        final class GetBiometricsTask extends Lambda implements Function2 {
            GetBiometricsTask() {
                super(2);
            }

            public final Object g(Object result) {
                // Registers a listener whose isEnabled returns false, and does so before the
                // refresh below.
                MainScreenPresenter.BiometricsHelper biometricsHelper = activity.presenter.biometricsHelper;
                if (biometricsHelper != null) {
                    HasPendingAction hasPendingAction = new BiometricsDisabledCheck();
                    biometricsHelper.biometricsManager.addListener(hasPendingAction);
                }

                activity.presenter.biometricsHelper.biometricsManager.refresh();

                MainScreenPresenter.BiometricsHelper biometricsHelper2 = activity.presenter.biometricsHelper;
                if (biometricsHelper2 != null) {
                    // The script is built from the presenter's config and passed to inject as a
                    // one-element list.
                    MainScreenPresenter presenter = activity.presenter;
                    // While a login is pending the script goes to store -1; otherwise it goes to
                    // the store of the current tab.
                    JsInjection biometricsScript = presenter.jsBridge.buildBiometricsScript(presenter.config);
                    (presenter.loginPending
                            ? presenter.jsInjectionRegistry.getStore(-1)
                            : presenter.jsInjectionRegistry.getStore(presenter.currentTab))
                            .inject(Collections.singletonList(biometricsScript));
                }

                // This is set last and replaces any earlier callback; each later call refreshes
                // the biometrics manager again.
                activity.presenter.biometricsHelper.listener =
                        new VoidCallback() {
                            @Override
                            public void call() {
                                activity.presenter
                                        .biometricsHelper
                                        .biometricsManager
                                        .refresh();
                            }
                        };
                return Unit.INSTANCE;
            }

            @Override
            public final Object invoke(Object scope, Object completion) {
                return g(Unit.INSTANCE);
            }
        }
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new GetBiometricsTask());
    }

    /**
     * Unlike getBiometrics, this only registers a listener whose isEnabled returns true, with no
     * refresh, script or callback.
     */
    @JavascriptInterface
    @Keep
    public final void preventBiometrics() {
        final class PreventBiometricsTask extends Lambda implements Function2 {
            PreventBiometricsTask() {
                super(2);
            }

            public final Object g(Object result) {
                MainScreenPresenter.BiometricsHelper biometricsHelper = activity.presenter.biometricsHelper;
                if (biometricsHelper != null) {
                    HasPendingAction hasPendingAction = new BiometricsEnabledCheck();
                    biometricsHelper.biometricsManager.addListener(hasPendingAction);
                }

                return Unit.INSTANCE;
            }

            @Override
            public final Object invoke(Object scope, Object completion) {
                return g(Unit.INSTANCE);
            }
        }
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PreventBiometricsTask());
    }

}
