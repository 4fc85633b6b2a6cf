/*
 * Builds the TabBarItem that shows a counter.
 */
package app.screen.counter;

import app.tabbar.TabBarItem;

public interface CounterItemProvider {
    TabBarItem createItem();
}
