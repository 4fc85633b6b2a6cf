/*
 * Supplies the string "exported" and, unlike the auth variants, exposes no JavaScript-callable
 * method.
 */
package app.js.injection.impl;

import androidx.annotation.NonNull;

import app.login.js.provider.StringSupplier;

public final class ExportedJsInterface implements StringSupplier {
    @NonNull
    @Override
    public String get() {
        return "exported";
    }
}
