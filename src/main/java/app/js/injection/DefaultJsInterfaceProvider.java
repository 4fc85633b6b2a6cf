/*
 * Picks the JavaScript interface object for a page from the login settings in an AppConfig, and
 * also hands out one interface that needs no config. Both methods build a new object on every
 * call. Every credential-saving object built here shares the one LoginInfoRepository given to the
 * constructor.
 */
package app.js.injection;

import androidx.annotation.NonNull;

import app.config.model.AppConfig;
import app.config.model.ForceLoginConfig;
import app.config.model.LoginConfig;
import app.config.model.PersistentLoginConfig;
import app.js.injection.impl.AuthStubJsInterface;
import app.js.injection.impl.CredentialsSavingJsInterface;
import app.js.injection.impl.ExportedJsInterface;
import app.login.LoginInfoRepository;
import app.login.js.provider.StringSupplier;

/**
 * Chooses between the credential-saving and the stub auth interface from AppConfig.login.
 */
public final class DefaultJsInterfaceProvider implements JsInterfaceProvider {

    /**
     * Repository passed to every CredentialsSavingJsInterface this provider creates.
     */
    public final LoginInfoRepository loginInfoRepository;

    public DefaultJsInterfaceProvider(LoginInfoRepository loginInfoRepository) {
        this.loginInfoRepository = loginInfoRepository;
    }

    @NonNull
    @Override
    public StringSupplier getJsInterface() {
        // The config plays no part here; each call returns a fresh ExportedJsInterface.
        return new ExportedJsInterface();
    }

    @NonNull
    @Override
    public StringSupplier createJsInterface(@NonNull AppConfig config) {
        LoginConfig loginConfig = config.login;

        // A null login section, null settings or enabled set to false all fall through to the
        // stub, so credentials are never saved unless settings.enabled is true.
        if (loginConfig != null && loginConfig.getSettings() != null && loginConfig.getSettings().enabled) {
            // Any one of saveLogin, rememberLogin, a PersistentLoginConfig, or a ForceLoginConfig
            // with persistent true is enough to save credentials; the order of the checks does not
            // change the result.
            if (loginConfig.getSettings().saveLogin) {
                return new CredentialsSavingJsInterface(loginInfoRepository);
            }

            if (loginConfig.getSettings().rememberLogin) {
                return new CredentialsSavingJsInterface(loginInfoRepository);
            }

            if (loginConfig instanceof PersistentLoginConfig) {
                return new CredentialsSavingJsInterface(loginInfoRepository);
            }

            // Example: settings enabled, saveLogin and rememberLogin false, and the config a
            // ForceLoginConfig with persistent false, ends in the else branch and gets the stub.
            if (loginConfig instanceof ForceLoginConfig && ((ForceLoginConfig) loginConfig).persistent) {
                return new CredentialsSavingJsInterface(loginInfoRepository);
            } else {
                return new AuthStubJsInterface();
            }
        } else {
            return new AuthStubJsInterface();
        }
    }
}
