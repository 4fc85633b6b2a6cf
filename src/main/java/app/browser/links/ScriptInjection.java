/*
 * Wraps the combined script built by JsInjector as a JsInjection that carries the empty result
 * handler and whose shouldRun accepts every URL and trigger, so it is never filtered out.
 */
package app.browser.links;

import app.login.injection.JsInjection;
import app.login.injection.PageConsumer;

import com.mivario.mobile.framework.js.injections.JsInjectionKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Intrinsics;

public final class ScriptInjection implements JsInjection {
    public final Ref.ObjectRef<String> combined;

    public ScriptInjection(Ref.ObjectRef<String> combinedScript) {
        this.combined = combinedScript;
    }

    @Override // app.login.injection.JsInjection
    public Function2<String, PageConsumer, Unit> getResultHandler() {
        return JsInjectionKt.getEmptyResultHandler();
    }

    @Override // app.login.injection.JsInjection
    public String getScript() {
        // Reads the shared holder at call time, so it returns whatever text JsInjector last stored
        // there.
        return (String) this.combined.element;
    }

    @Override // app.login.injection.JsInjection
    public boolean shouldRun(String str, Trigger trigger) {
        Intrinsics.checkNotNullParameter(str, "url");
        Intrinsics.checkNotNullParameter(trigger, "type");
        return true;
    }
}
