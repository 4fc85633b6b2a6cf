/*
 * Reports the same "auth" string as the credential-saving variant, but its save_login, callable
 * from page JavaScript, takes the credentials and discards them.
 */
package app.js.injection.impl;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;

import app.login.js.provider.StringSupplier;

public final class AuthStubJsInterface implements StringSupplier {
    @NonNull
    @Override
    public String get() {
        return "auth";
    }

    @JavascriptInterface
    public final void save_login(@NonNull final String login, @NonNull final String pass) {
        // do nothing
    }
}
