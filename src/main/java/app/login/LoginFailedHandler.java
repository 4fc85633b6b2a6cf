package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import i.m_2;
import i.r.b.l_2;
import i.r.c.h_2;

/**
 * Stateless and shared. notifyLoginFailed passes it to call onLoginFailed on each listener.
 */
public final class LoginFailedHandler extends i.r.c.i_2 implements l_2 {
    public static final LoginFailedHandler INSTANCE = new LoginFailedHandler();

    public LoginFailedHandler() {
        super(1);
    }

    @Override
    public Object j(Object loginEventListener) {
        LoginEventListener it = (LoginEventListener) loginEventListener;

        h_2.e(it, "it");

        it.onLoginFailed();
        return m_2.a;

    }
}
