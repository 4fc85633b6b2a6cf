/*
 * Koin definition function that hands out ActivityRegistry's static activity reference, so each
 * resolution sees whichever activity was last stored there.
 */
package app.di.modules;

import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;
import app.browser.links.registry.ActivityRegistry;

public final class CurrentActivityProvider extends Lambda implements Function2 {
    /**
     * A single shared instance serves as the definition.
     */
    public static final CurrentActivityProvider INSTANCE = new CurrentActivityProvider();

    public CurrentActivityProvider() {
        super(2);
    }

    /**
     * Returns the activity stored in ActivityRegistry, not a new one. It throws if activity is
     * unset, so it must be assigned before resolution.
     */
    @Override
    public Object invoke(Object obj, Object obj2) {
        Scope scope = (Scope) obj;
        DefinitionParameters parameters = (DefinitionParameters) obj2;
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        // Read on each call, so a later assignment in ActivityRegistry is picked up without
        // registering the definition again.
        AppCompatActivity currentActivity = ActivityRegistry.activity;
        if (currentActivity != null) {
            return currentActivity;
        }
        Intrinsics.throwUninitializedPropertyAccessException("activity");
        // The throw null only satisfies the compiler, as the helper above throws.
        throw null;
    }
}
