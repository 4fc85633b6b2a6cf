package app.screen;

import android.view.View;

import app.webview.events.PageEventListener;

public interface ContentScreen extends BaseScreen {
    // Make Content screen visible
    void show();

    void clear();

    // Make Content screen invisible
    void hide();

    boolean isVisible();

    // Returns View of content screen
    View getView();

    /**
     * A login listener is started (onStart) once the login is done.
     */
    void removeLoginListener(PageEventListener listener);

    void addLoginListener(PageEventListener listener);

    void refresh();

    void setViewProvider(ViewProvider viewProvider);
}
