/*
 * Placeholder that never runs: shouldRun is false for every URL and trigger, so callers that check
 * it first never reach the two getters, which throw UnsupportedOperationException.
 */
package app.login.injection;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("NullableProblems")
public final class NoInjection implements JsInjection {

    /**
     * Shared instance; the class holds no state.
     */
    public static final NoInjection INSTANCE = new NoInjection();

    @Override
    public boolean shouldRun(@NotNull String url, @NotNull Trigger type) {
        return false;
    }

    @NotNull
    @Override
    public Function2<String, PageConsumer, Unit> getResultHandler() {
        throw new UnsupportedOperationException("Should have never been called!");
    }

    @NotNull
    @Override
    public String getScript() {
        throw new UnsupportedOperationException("Should have never been called!");
    }
}
