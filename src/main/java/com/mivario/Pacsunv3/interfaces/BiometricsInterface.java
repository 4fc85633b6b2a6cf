package com.mivario.Pacsunv3.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import app.webview.callback.HasPendingAction;
import app.webview.listener.VoidCallback;
import app.login.injection.DefaultScriptInjection;
import app.web.sdk.core.js.injection.JsInjection;
import app.login.js.provider.StringSupplier;
import app.login.view.LoginView;

import b.g.d.s.a.g_2;

import com.mivario.mobile.framework.MainScreenPresenter;
import com.mivario.pacsunv3.MainActivity;

import f.q.j_2;

import i.m_2;
import i.p.d_2;
import i.r.b.p;
import i.r.c.h_2;

/** Интерфейс JS для работы с биометрией */
public final class BiometricsInterface implements StringSupplier {

    public final MainActivity activity;
    /**
     * get() returns this value, so renaming it changes what StringSupplier callers receive.
     */
    public final String tag = "BiometricsInterface";
    /**
     * Must be set before enableBiometrics runs with first_login stored as false, because that path
     * dereferences it.
     */
    public LoginView webSectionController;

    public BiometricsInterface(MainActivity activity) {
        h_2.e(activity, "activity");
        this.activity = activity;
    }

    @Override
    public String get() {
        return tag;
    }

    /**
     * JavaScript calls this on a WebView thread rather than the UI thread, so the work is wrapped
     * in a task and handed off through the activity instead of being done inline.
     */
    @JavascriptInterface
    @Keep
    public final void enableBiometrics() {
        final class EnableBiometricsTask extends i.p.j.a.h_2 implements p {
            EnableBiometricsTask(d_2 completion) {
                super(2, completion);
            }

            @Override
            public final d_2<m_2> a(Object scope, d_2<?> completion) {
                h_2.e(completion, "completion");
                return (d_2<m_2>) (d_2) new EnableBiometricsTask(completion);
            }

            @Override
            public final Object g(Object result) {
                g_2.n0(result);

                // A missing "first_login" key counts as true, so the button class is added only
                // after the flag has been stored as false.
                SharedPreferences prefs = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
                boolean isFirstLogin = prefs.getBoolean("first_login", true);
                if (!isFirstLogin) {
                    // Попробуйте добавить класс, если первый вход не true
                    String scriptToInject = "document.body.classList.add('show-touchid-button')";
                    webSectionController.setScriptInjection(new DefaultScriptInjection(scriptToInject, null, 2));
                }
                return m_2.a;
            }

            @Override
            public final Object h(Object scope, Object completion) {
                d_2 continuation = (d_2) completion;
                h_2.e(continuation, "completion");
                // h always builds a fresh task for the given completion and runs it, so reusing a
                // task never carries over state.
                return ((EnableBiometricsTask) a(scope, continuation)).g(m_2.a);
            }
        }
        // Every JavaScript call builds a new task; nothing is shared between calls.
        g_2.M(j_2.a(activity), null, 0, new EnableBiometricsTask(null), 3, null);
    }

    @JavascriptInterface
    @Keep
    public final void getBiometrics() {
        final class GetBiometricsTask extends i.p.j.a.h_2 implements p {
            GetBiometricsTask(d_2 completion) {
                super(2, completion);
            }

            @Override
            public final d_2<m_2> a(Object scope, d_2<?> completion) {
                h_2.e(completion, "completion");
                return (d_2<m_2>) (d_2) new GetBiometricsTask(completion);
            }

            @Override
            public final Object g(Object result) {
                g_2.n0(result);

                MainScreenPresenter.BiometricsHelper biometricsHelper = activity.mainPresenter.biometricsHelper;
                if (biometricsHelper != null) {
                    // The listener is registered before refresh() so that the refresh already sees
                    // it.
                    HasPendingAction hasPendingAction = new BiometricsDisabledCheck();
                    biometricsHelper.biometricsManager.addListener(hasPendingAction);
                }

                activity.mainPresenter.biometricsHelper.biometricsManager.refresh();

                MainScreenPresenter.BiometricsHelper biometricsHelper2 = activity.mainPresenter.biometricsHelper;
                if (biometricsHelper2 != null) {
                    MainScreenPresenter presenter = biometricsHelper2.presenter;
                    // While a login is pending the script goes to consumer -1; otherwise it goes
                    // to the consumer of the current tab.
                    JsInjection biometricsScript = presenter.jsBridge.buildBiometricsScript(presenter.config);
                    MainScreenPresenter presenter2 = biometricsHelper2.presenter;
                    (presenter2.loginPending
                            ? presenter2.jsInjectionRegistry.getConsumer(-1)
                            : presenter2.jsInjectionRegistry.getConsumer(presenter2.currentTab))
                            .accept(biometricsScript);
                }

                // This replaces any earlier callback rather than adding one, so repeated calls
                // leave a single callback that refreshes again.
                activity.mainPresenter.biometricsHelper.listener =
                        new VoidCallback() {
                            @Override
                            public void run() {
                                activity.mainPresenter
                                        .biometricsHelper
                                        .biometricsManager
                                        .refresh();
                            }
                        };
                return m_2.a;
            }

            @Override
            public final Object h(Object scope, Object completion) {
                d_2 continuation = (d_2) completion;
                h_2.e(continuation, "completion");
                return ((GetBiometricsTask) a(scope, continuation)).g(m_2.a);
            }
        }
        g_2.M(j_2.a(activity), null, 0, new GetBiometricsTask(null), 3, null);
    }

    @JavascriptInterface
    @Keep
    public final void preventBiometrics() {
        final class PreventBiometricsTask extends i.p.j.a.h_2 implements p {
            PreventBiometricsTask(d_2 completion) {
                super(2, completion);
            }

            @Override
            public final d_2<m_2> a(Object scope, d_2<?> completion) {
                h_2.e(completion, "completion");
                return (d_2<m_2>) (d_2) new PreventBiometricsTask(completion);
            }

            @Override
            public final Object g(Object result) {
                g_2.n0(result);

                MainScreenPresenter.BiometricsHelper biometricsHelper = activity.mainPresenter.biometricsHelper;
                if (biometricsHelper != null) {
                    // Each call adds another listener and none is removed here, so repeated calls
                    // accumulate listeners.
                    HasPendingAction hasPendingAction = new BiometricsEnabledCheck();
                    biometricsHelper.biometricsManager.addListener(hasPendingAction);
                }

                return m_2.a;
            }

            @Override
            public final Object h(Object scope, Object completion) {
                d_2 continuation = (d_2) completion;
                h_2.e(continuation, "completion");
                return ((PreventBiometricsTask) a(scope, continuation)).g(m_2.a);
            }
        }
        g_2.M(j_2.a(activity), null, 0, new PreventBiometricsTask(null), 3, null);
    }

}
