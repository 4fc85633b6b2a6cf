/*
 * A ScanScreen that can also supply the tab bar item for its own section.
 */
package app.login.view2;

import app.screen.ScanScreen;
import app.tabbar.TabBarItem;

public interface IconScreen extends ScanScreen {
    /**
     * Restituisce l'icona della sezione.
     */
    TabBarItem getTabBarItem();
}
