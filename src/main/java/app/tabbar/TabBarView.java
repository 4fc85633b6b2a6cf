package app.tabbar;

import app.config.model.ButtonConfig;

import java.util.List;

/**
 * selectTab positions follow the order of the list last passed to setItems.
 */
public interface TabBarView {

    void applyStyle(ButtonConfig config);

    void setItems(List<TabBarItem> items);

    void show();

    void hide();

    void selectTab(int position, boolean useCallback);

    void setListener(Listener listener);

    interface Listener {

    }
}
