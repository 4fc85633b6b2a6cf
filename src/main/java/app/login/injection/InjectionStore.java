/*
 * Contract for one section's injection list: add a batch, pick the ones that apply to a url and
 * trigger, or read them all.
 */
package app.login.injection;

import java.util.List;

/**
 * The injections of one section, kept in the order they were added.
 */
public interface InjectionStore {
    void inject(List<? extends JsInjection> injections);

    /**
     * The injections whose shouldRun accepts this url and trigger, in store order.
     */
    List<JsInjection> getMatching(String url, JsInjection.Trigger trigger);

    List<JsInjection> getAll();
}
