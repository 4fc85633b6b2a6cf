package app.screen;

import app.login.view.LoginView;
import app.webview.callback.UrlFilter;

/**
 * An activity screen that is configured by a UrlFilter and carries a ScreenMarker.
 */
public interface ScanScreen extends ActivityScreen {
    void hide();

    void setViewProvider(ViewProvider viewProvider);

    boolean isPatternSupported(String url);

    void setSectionUrlFilter(UrlFilter urlFilter);

    void setLocationDelegate(ScreenMarker delegate);

    LoginView getScreenData();
}
