/*
 * Builds a self-invoking script that looks up a form by the given selector. It writes the stored
 * user id and token into the form's first email or text field and its password field, then submits
 * the form. The script yields 'submitted', or null when no form matches.
 */
package app.login.injection;

import app.login.LoginInfoRepository;

import org.jetbrains.annotations.NotNull;

/**
 * Fills the login form with the stored login and password, then submits it.
 */
public class LoginInfoScript extends FormSelectorScript {

    @NotNull
    public final LoginInfoRepository loginInfoRepository;

    public LoginInfoScript(@NotNull LoginInfoRepository loginInfoRepository) {
        this.loginInfoRepository = loginInfoRepository;
    }

    /**
     * Every interpolated value goes through escapeForJsString because it lands inside a
     * single-quoted JS literal. The id and token are read from the repository on each call. The
     * DOM's form.submit() fires no submit event and runs no constraint validation.
     */
    @NotNull
    @Override
    public String buildScript(@NotNull final String formSelector) {
        // The text field and the password field of the form get the stored values; a page
        // without the form is left alone.
        return "(function(){var f=document.querySelector('" + UsernameFillInjection.escapeForJsString(formSelector) + "');" +
                "if(!f){return null;}" +
                "var u=f.querySelector('input[type=email],input[type=text]');" +
                "var p=f.querySelector('input[type=password]');" +
                "if(u){u.value='" + UsernameFillInjection.escapeForJsString(loginInfoRepository.getUserId()) + "';}" +
                "if(p){p.value='" + UsernameFillInjection.escapeForJsString(loginInfoRepository.getToken()) + "';}" +
                "f.submit();return 'submitted';})()";
    }
}
