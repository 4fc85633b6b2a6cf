/*
 * Holder that stores the login repository as userSession and does nothing else.
 */
package com.mivario.mobile.framework;

import app.login.LoginInfoRepository;

/**
 * Gives the host the user of the web sections' session.
 */
public final class CookieController {
    public final LoginInfoRepository userSession;

    public CookieController(LoginInfoRepository userSession) {
        this.userSession = userSession;
    }
}
