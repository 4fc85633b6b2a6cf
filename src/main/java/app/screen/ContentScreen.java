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
     * The content and the footer are each driven by their own PageEventListener.
     */
    void setContent(PageEventListener contentListener);

    void setFooter(PageEventListener footerListener);

    void refresh();

    void setViewProvider(ViewProvider viewProvider);
}
