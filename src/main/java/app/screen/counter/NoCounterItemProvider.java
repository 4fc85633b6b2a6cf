/*
 * CounterItemProvider to use where no counter item exists; any call to createItem throws
 * UnsupportedOperationException.
 */
package app.screen.counter;

import app.tabbar.TabBarItem;

public final class NoCounterItemProvider implements CounterItemProvider {
    public static final NoCounterItemProvider INSTANCE = new NoCounterItemProvider();

    @Override
    public TabBarItem createItem() {
        throw new UnsupportedOperationException("This method should have never been called");
    }
}
