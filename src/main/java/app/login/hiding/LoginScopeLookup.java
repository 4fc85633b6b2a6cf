/*
 * Supplies the Koin definition parameters, a single value of -1, that MultiStepLoginController
 * uses when it looks up the InjectionStore.
 */
package app.login.hiding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.koin.core.parameter.DefinitionParametersKt;

public final class LoginScopeLookup extends Lambda implements Function0 {
    public static final LoginScopeLookup INSTANCE = new LoginScopeLookup();

    public LoginScopeLookup() {
        super(0);
    }

    @Override
    public Object invoke() {
        return DefinitionParametersKt.parametersOf(-1);
    }
}
