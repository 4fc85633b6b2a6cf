package app.login.injection;

import com.mivario.mobile.framework.js.injections.JsInjectionKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.NotNull;

/**
 * Reports that it should run until its result handler has received a result.
 */
public class DefaultScriptInjection implements JsInjection {

    public final String script;

    public final Function2<String, PageConsumer, Unit> resultHandler;

    public boolean injected = false;

    public DefaultScriptInjection(@NotNull String script,
                                  @NotNull Function2<String, PageConsumer, Unit> result) {
        this.script = script;
        this.resultHandler = result;
    }

    public DefaultScriptInjection(@NotNull String script) {
        this(script, JsInjectionKt.getEmptyResultHandler());
    }

    /**
     * The form of a default-argument call: when bit 2 of mask is set, result is ignored and the
     * empty handler is used.
     */
    public DefaultScriptInjection(@NotNull String script, Function2<String, PageConsumer, Unit> result, int mask) {
        this(script, (mask & 2) != 0 ? JsInjectionKt.getEmptyResultHandler() : result);
    }

    @Override
    public final boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
        // True until a result has come through the forwarder, then false for every trigger and
        // URL.
        return !injected;
    }

    @NotNull
    @Override
    public final Function2<String, PageConsumer, Unit> getResultHandler() {
        // A new forwarder is created on each call, but each one sets the flag on this same
        // instance.
        return new ResultForwarder(this);
    }

    @NotNull
    @Override
    public String getScript() {
        return script;
    }
}
