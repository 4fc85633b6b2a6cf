/*
 * Contract for supplying page JavaScript interfaces: one that needs no configuration, and one
 * chosen from an AppConfig.
 */
package app.js.injection;

import androidx.annotation.NonNull;

import app.config.model.AppConfig;
import app.login.js.provider.StringSupplier;

public interface JsInterfaceProvider {

    @NonNull
    StringSupplier getJsInterface();

    @NonNull
    StringSupplier createJsInterface(@NonNull AppConfig config);
}
