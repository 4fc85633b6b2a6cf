/*
 * Kotlin Function1 lambda, shared through one INSTANCE, that calls onLoginSuccessful on a single
 * LoginEventListener. SessionStateRepository passes it to forEachSafe along with its listener
 * list.
 */
package app.login;

import com.mivario.mobile.framework.data.login.LoginEventListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class LoginSuccessfulHandler extends Lambda implements Function1 {
    public static final LoginSuccessfulHandler INSTANCE = new LoginSuccessfulHandler();

    public LoginSuccessfulHandler() {
        // Arity 1 matches Function1, which takes one argument.
        super(1);
    }

    @Override
    public Object invoke(Object loginEventListener) {
        LoginEventListener it = (LoginEventListener) loginEventListener;

        Intrinsics.checkNotNullParameter(it, "it");

        it.onLoginSuccessful();
        // Function1 must return a value, so Unit stands in for no result.
        return Unit.INSTANCE;

    }
}
