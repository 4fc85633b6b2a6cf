/*
 * Builds a call that fills the stored user id into the login form, or returns an empty script when
 * no user id is stored.
 */
package app.login.injection;

import app.login.LoginInfoRepository;
import org.jetbrains.annotations.NotNull;

public final class UsernameFillInjection extends FormSelectorScript {

    @NotNull
    public final LoginInfoRepository loginInfoRepository;

    public UsernameFillInjection(@NotNull LoginInfoRepository loginInfoRepository) {
        this.loginInfoRepository = loginInfoRepository;
    }

    @NotNull
    @Override
    public String buildScript(@NotNull final String formSelector) {
        if (loginInfoRepository.getUserId().length() > 0) {
            return "window.FABuild.internal.fillUsernameInLoginForm('" +
                    escapeForJsString(loginInfoRepository.getUserId()) +
                    "'" +
                    ");\n";
        }
        return "";
    }

    // Keeps the value inside the single-quoted JS string literal.
    static String escapeForJsString(String value) {
        // Backslashes go first, so a'b becomes a\'b; escaping quotes first would double the added
        // backslash and end the literal early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
