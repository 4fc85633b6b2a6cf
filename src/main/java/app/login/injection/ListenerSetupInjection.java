package app.login.injection;

/**
 * ListenerSetupInjection sets up submit listeners for the login form.
 */
public abstract class ListenerSetupInjection extends DefaultScriptInjection {

    public ListenerSetupInjection() {
        // The empty script is never run, because subclasses override getScript.
        super("");
    }
}
