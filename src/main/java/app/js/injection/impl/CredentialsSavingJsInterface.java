/*
 * Exposes save_login to page JavaScript and stores the given login and password through a
 * LoginInfoRepository. The page's call is not handled in place. save_login launches a coroutine in
 * GlobalScope on the main dispatcher, and that coroutine calls saveCredentials. The save therefore
 * happens later on the main thread and is not tied to any screen's lifetime.
 */
package app.js.injection.impl;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import app.login.LoginInfoRepository;
import app.login.js.provider.StringSupplier;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

public final class CredentialsSavingJsInterface implements StringSupplier {

    public final LoginInfoRepository loginInfoRepository;

    public CredentialsSavingJsInterface(@NonNull LoginInfoRepository loginInfoRepository) {
        this.loginInfoRepository = loginInfoRepository;
    }

    @NonNull
    @Override
    public String get() {
        return "auth";
    }

    @JavascriptInterface
    public final void save_login(@NonNull final String login, @NonNull final String pass) {
        // WebView runs JavascriptInterface methods on a background thread. Launching on
        // Dispatchers.getMain moves the repository call to the main thread, and this method
        // returns before the save runs.
        BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getMain(), CoroutineStart.DEFAULT, new SaveLoginCoroutine(login, pass, null));
    }

    /**
     * An inner class, so it reads the enclosing instance's repository; login and pass are captured
     * when the coroutine is launched.
     */
    private final class SaveLoginCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
        private final String login;
        private final String pass;

        @Override
        public final Object invoke(Object o1, Object o2) {
            Continuation completion = (Continuation) o2;
            completion.getContext();
            Unit unit = Unit.INSTANCE;
            ResultKt.throwOnFailure(unit);

            LoginInfoRepository loginInfoRepository = CredentialsSavingJsInterface.this.loginInfoRepository;

            loginInfoRepository.saveCredentials(login, pass);

            return unit;
        }

        SaveLoginCoroutine(final String login, final String pass, final Continuation completion) {
            super(2, completion);
            this.login = login;
            this.pass = pass;
        }

        @Override
        public final Continuation<Unit> create(Object o1, Continuation<?> completion) {
            // Builds a fresh coroutine with the same credentials, bound to the given completion.
            return (Continuation<Unit>) (Continuation) new SaveLoginCoroutine(login, pass, completion);
        }

        @Override
        public final Object invokeSuspend(Object o1) {
            // Rethrows if the resumed value is a failure result, before the repository is touched.
            ResultKt.throwOnFailure(o1);

            LoginInfoRepository loginInfoRepository = CredentialsSavingJsInterface.this.loginInfoRepository;

            loginInfoRepository.saveCredentials(login, pass);

            return Unit.INSTANCE;
        }
    }
}
