package app.screen;

import core.config.scan.ScanConfig;

import core.webview.ScanView;

/**
 * An activity screen that is configured by a ScanConfig and carries a ScreenMarker.
 */
public interface ScanScreen extends ActivityScreen {
    void hide();

    void setViewProvider(ViewProvider viewProvider);

    boolean isPatternSupported(String url);

    void setConfig(ScanConfig config);

    void setMarker(ScreenMarker marker);

    ScanView getScreenData();
}
