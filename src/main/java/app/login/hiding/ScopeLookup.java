/*
 * Supplies Koin definition parameters holding the single value -1, which LoginInjector uses when
 * it looks up the InjectionStore.
 */
package app.login.hiding;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.koin.core.parameter.DefinitionParametersKt;

public final class ScopeLookup extends Lambda implements Function0 {
    public static final ScopeLookup INSTANCE = new ScopeLookup();

    public ScopeLookup() {
        super(0);
    }

    @Override
    public Object invoke() {
        return DefinitionParametersKt.parametersOf(-1);
    }
}
