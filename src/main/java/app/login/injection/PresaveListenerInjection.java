/*
 * Supplies a fixed call that adds a login submit listener in the page, logging each time the
 * script is requested.
 */
package app.login.injection;

import org.jetbrains.annotations.NotNull;
import timber.log.Timber;

public final class PresaveListenerInjection extends ListenerSetupInjection {

    @NotNull
    @Override
    public String getScript() {
        Timber.d("Running presaving listener set up");
        return "window.FABuild.internal.addLoginSubmitListener()";
    }
}
