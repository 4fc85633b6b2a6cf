/*
 * Contract for page scripts: shouldRun filters by URL and trigger, getScript gives the code, and
 * getResultHandler receives its string result.
 */
package app.login.injection;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.NotNull;

public interface JsInjection {

    boolean shouldRun(@NotNull String url, @NotNull Trigger type);

    @NotNull
    Function2<String, PageConsumer, Unit> getResultHandler();

    @NotNull
    String getScript();

    enum Trigger {
        Continuous,
        Start,
        End
    }
}
