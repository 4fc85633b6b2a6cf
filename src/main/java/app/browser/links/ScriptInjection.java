package app.browser.links;

import app.login.injection.JsInjection;
import app.login.injection.PageConsumer;

import com.mivario.mobile.framework.js.injections.JsInjectionKt;

/**
 * Wraps the merged script from JsInjector. Its result is discarded, and shouldRun is always true,
 * so it is never filtered by URL or trigger.
 */
public final class ScriptInjection implements JsInjection {
    public final i.r.c.o_2 combined;

    public ScriptInjection(i.r.c.o_2 combinedScript) {
        this.combined = combinedScript;
    }

    @Override // app.login.injection.JsInjection
    public i.r.b.p<String, PageConsumer, i.m_2> getResultHandler() {
        return JsInjectionKt.getEmptyResultHandler();
    }

    @Override // app.login.injection.JsInjection
    public String getScript() {
        // Read on every call, so later changes to the holder's field are seen.
        return (String) this.combined.m;
    }

    @Override // app.login.injection.JsInjection
    public boolean shouldRun(String str, Trigger trigger) {
        i.r.c.h_2.e(str, "url");
        i.r.c.h_2.e(trigger, "type");
        return true;
    }
}
