package app.login.injection;

import org.jetbrains.annotations.NotNull;

public final class PresaveListenerInjection extends ListenerSetupInjection {

    @NotNull
    @Override
    public String getScript() {
        // Logs on every call to this getter, not once per injection.
        o.a.a.a("Running presaving listener set up");
        return "window.FABuild.internal.addLoginSubmitListener()";
    }
}
