/*
 * Returns the same fixed submit-listener call as the presave injection and logs each request; the
 * empty script given to the superclass is never returned.
 */
package app.login.injection;

import org.jetbrains.annotations.NotNull;
import timber.log.Timber;

public final class SelectorListenerInjection extends ListenerSetupInjection {

    public SelectorListenerInjection(
            @NotNull String passwordSelector,
            @NotNull String submitSelector) {
    }

    @NotNull
    @Override
    public String getScript() {
        Timber.d("Running presaving listener set up");
        return "window.FABuild.internal.addLoginSubmitListener()";
    }
}
