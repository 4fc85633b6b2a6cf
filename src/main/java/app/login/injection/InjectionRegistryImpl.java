/*
 * Keeps each section's injections in a list that is created the first time its index is asked for.
 * getStore keeps returning that same list until clear drops every list. After clear, the next
 * request for an index makes a fresh, empty list.
 */
package app.login.injection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class InjectionRegistryImpl implements InjectionRegistry {

    /**
     * Insertion order is the order in which indexes were first requested.
     */
    public final Map<Integer, InjectionList> stores = new LinkedHashMap<>();

    @Override
    public InjectionStore getStore(int index) {
        // Created on first request, so an index yields the same store until clear.
        if (!stores.containsKey(index)) {
            stores.put(index, new InjectionList());
        }
        return stores.get(index);
    }

    @Override
    public void clear() {
        // Stores handed out earlier keep their injections, but getStore no longer returns them.
        stores.clear();
    }

    public static final class InjectionList implements InjectionStore {
        public final List<JsInjection> injections = new ArrayList<>();

        @Override
        public void inject(List<? extends JsInjection> injections) {
            this.injections.addAll(injections);
        }

        @Override
        public List<JsInjection> getMatching(String url, JsInjection.Trigger trigger) {
            // shouldRun is asked once per injection and trigger, because some injections reset
            // their state when they see a Start.
            List<JsInjection> matching = new ArrayList<>();
            for (JsInjection injection : injections) {
                if (injection.shouldRun(url, trigger)) {
                    matching.add(injection);
                }
            }
            return matching;
        }

        @Override
        public List<JsInjection> getAll() {
            // This is the live list, not a copy, so callers see later injects and can change it.
            return injections;
        }
    }
}
