package app.tabbar;

import app.config.model.ButtonConfig;

import java.util.List;

/**
 * setBadge positions follow the order of the list last passed to setItems.
 */
public interface TabBarView {

    void applyStyle(ButtonConfig config);

    void setItems(List<TabBarItem> items);

    void show();

    void hide();

    void setBadge(int position, boolean isVisible);

    void setListener(Listener listener);

    interface Listener {

    }
}
