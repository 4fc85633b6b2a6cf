/*
 * Ties a script to one load phase: it runs only when the trigger matches its phase, Start or End,
 * and the URL fully matches its pattern. Continuous triggers never run it. The result goes to the
 * given handler.
 */
package app.login.injection;

import com.mivario.mobile.framework.js.injections.JsInjectionKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.text.Regex;
import org.jetbrains.annotations.NotNull;

/**
 * A JS injection that is triggered by a matching URL regex pattern and when the page starts/ends
 * loading, depending on the type.
 */
public final class TypedScriptInjection implements JsInjection {

    public final String script;

    @NotNull
    public final LoadPhase type;

    @SuppressWarnings("SpellCheckingInspection")
    public final Regex urlPattern;
    public final Function2<String, PageConsumer, Unit> resultHandler;

    public TypedScriptInjection(@NotNull String script, @NotNull LoadPhase type, @NotNull Regex urlPattern,
                                @NotNull Function2<String, PageConsumer, Unit> resultHandler) {
        this.script = script;
        this.type = type;
        this.urlPattern = urlPattern;
        this.resultHandler = resultHandler;
    }

    /**
     * Uses .* and the empty result handler, so only the phase limits when it runs.
     */
    public TypedScriptInjection(@NotNull String script, @NotNull LoadPhase type) {
        this(script, type, new Regex(".*"), JsInjectionKt.getEmptyResultHandler());
    }

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
        boolean isRightTime = false;
        // Continuous has no case, so isRightTime stays false. Example: phase End, trigger End and
        // a URL matching .* give true; trigger Start gives false.
        switch (type) {
            case Start:
                isRightTime = this.type == LoadPhase.Start;
                break;
            case End:
                isRightTime = this.type == LoadPhase.End;
                break;
        }
        return isRightTime && urlPattern.matches(url);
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

    /**
     * Kept apart from Trigger because it has no Continuous phase.
     */
    public enum LoadPhase {
        Start,
        End
    }
}
