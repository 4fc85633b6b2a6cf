/*
 * Koin definition function that builds a new TabBarPresenter on each resolution from the scope's
 * AppCompatActivity and CartRepository.
 */
package app.di.modules;

import androidx.appcompat.app.AppCompatActivity;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import org.koin.core.parameter.DefinitionParameters;
import org.koin.core.scope.Scope;
import kotlin.jvm.internal.Reflection;

import app.tabbar.TabBarPresenter;
import app.webview.state.CartRepository;

public final class CartModuleFactory extends Lambda implements Function2 {
    public static final CartModuleFactory INSTANCE = new CartModuleFactory();

    public CartModuleFactory() {
        super(2);
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        Scope scope = (Scope) obj;
        DefinitionParameters parameters = (DefinitionParameters) obj2;
        Intrinsics.checkNotNullParameter(scope, "$receiver");
        Intrinsics.checkNotNullParameter(parameters, "it");
        // Both dependencies are looked up by class with no qualifier, so the scope must already
        // provide an AppCompatActivity and a CartRepository or resolution fails.
        return new TabBarPresenter((AppCompatActivity) scope.get(Reflection.getOrCreateKotlinClass(AppCompatActivity.class), null, null), (CartRepository) scope.get(Reflection.getOrCreateKotlinClass(CartRepository.class), null, null));
    }
}
