/*
 * Holds the session's login state and its LoginEventListener registrations, with a re-login flag
 * that can be read back and set.
 */
package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

public interface SessionState {
    void reset();

    void notifyLoginFailed();

    boolean isReLoginRequired();

    void addListener(LoginEventListener loginEventListener);

    void removeListener(LoginEventListener listener);

    void setLoggedIn(boolean loggedIn);

    void setReLoginRequired(boolean reLoginRequired);
}
