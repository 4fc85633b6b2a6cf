/*
 * Kotlin Function1 lambda, shared through one INSTANCE, that calls onLoginFailed on a single
 * LoginEventListener. SessionStateRepository.notifyLoginFailed passes it to forEachSafe along with
 * its listener list.
 */
package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LoginFailedHandler extends Lambda implements Function1 {
    public static final LoginFailedHandler INSTANCE = new LoginFailedHandler();

    public LoginFailedHandler() {
        // Arity 1 matches Function1, which takes one argument.
        super(1);
    }

    @Override
    public Object invoke(Object loginEventListener) {
        LoginEventListener it = (LoginEventListener) loginEventListener;

        Intrinsics.checkNotNullParameter(it, "it");

        it.onLoginFailed();
        // Function1 must return a value, so Unit stands in for no result.
        return Unit.INSTANCE;

    }
}
