package app.di.modules;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;
import app.browser.links.registry.ActivityRegistry;

import app.webview.client.PageLoadListener;

public final class BrowserControllerProvider extends Lambda implements Function2 {
    public static final BrowserControllerProvider INSTANCE = new BrowserControllerProvider();

    public BrowserControllerProvider() {
        super(2);
    }

    /**
     * Returns the shared PageLoadListener from ActivityRegistry, never a new instance. It throws if
     * pageLoadListener is unset, so ActivityRegistry must be filled before this is resolved.
     */
    @Override
    public Object invoke(Object obj, Object obj2) {
        Scope scope = (Scope) obj;
        DefinitionParameters parameters = (DefinitionParameters) obj2;
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        PageLoadListener pageLoadListener = ActivityRegistry.pageLoadListener;
        if (pageLoadListener != null) {
            return pageLoadListener;
        }
        Intrinsics.throwUninitializedPropertyAccessException("pageLoadListener");
        throw null;
    }
}
