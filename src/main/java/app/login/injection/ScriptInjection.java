/*
 * Runs a script on every Continuous trigger whose URL fits a pattern, and passes the result to a
 * given handler; Start and End triggers never run it.
 */
package app.login.injection;

import com.mivario.mobile.framework.js.injections.JsInjectionKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;
import org.jetbrains.annotations.NotNull;

/**
 * A JS injection that is triggered by a matching URL regex pattern.
 */
public class ScriptInjection implements JsInjection {

    public final String script;
    public final Regex urlPattern;
    public final Function2<String, PageConsumer, Unit> resultHandler;

    public ScriptInjection(
            @NotNull String script,
            @NotNull Regex urlPattern,
            @NotNull Function2<String, PageConsumer, Unit> result) {
        this.script = script;
        this.urlPattern = urlPattern;
        this.resultHandler = result;
    }

    /**
     * Defaults to the pattern .* and the empty result handler, so it runs on every Continuous
     * trigger for any single-line URL.
     */
    public ScriptInjection(@NotNull String script) {
        this(script, new Regex(".*"), JsInjectionKt.getEmptyResultHandler());
    }

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
        // Regex.matches needs the whole URL to match, not just a part of it.
        return type == Trigger.Continuous && urlPattern.matches(url);
    }

    @NotNull
    @Override
    public Function2<String, PageConsumer, Unit> getResultHandler() {
        return resultHandler;
    }

    @NotNull
    @Override
    public String getScript() {
        return script;
    }
}
