package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import i.m_2;
import i.r.b.l_2;
import i.r.c.h_2;

/**
 * Stateless, so one shared INSTANCE is used for every dispatch; it calls onLoginSuccessful on each
 * listener.
 */
public final class LoginSuccessfulHandler extends i.r.c.i_2 implements l_2 {
    public static final LoginSuccessfulHandler INSTANCE = new LoginSuccessfulHandler();

    public LoginSuccessfulHandler() {
        super(1);
    }

    @Override
    public Object j(Object loginEventListener) {
        LoginEventListener it = (LoginEventListener) loginEventListener;

        h_2.e(it, "it");

        it.onLoginSuccessful();
        return m_2.a;

    }
}
