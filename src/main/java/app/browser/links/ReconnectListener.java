/*
 * Watches connectivity changes and reloads the current section's screen once the connection
 * returns after a loss. disconnected remembers that a loss was seen, so a CONNECTED report without
 * an earlier NO_CONNECTION does nothing.
 */
package app.browser.links;

import androidx.annotation.NonNull;

import app.login.view2.IconScreen;
import app.webview.state.ConnectivityMonitor;

import com.mivario.mobile.framework.MainScreenPresenter;

import kotlin.collections.CollectionsKt;

/**
 * Reloads the shown section when the network comes back after it was reported lost, by the system
 * or by a page that failed to load without it (ErrorListener).
 */
public final class ReconnectListener implements ConnectivityMonitor.ConnectivityListener {
    public final MainScreenPresenter presenter;
    public boolean disconnected;

    public ReconnectListener(MainScreenPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onConnectionStateChanged(@NonNull ConnectivityMonitor.ConnectionState state) {
        // States other than NO_CONNECTION and CONNECTED change nothing.
        if (state == ConnectivityMonitor.ConnectionState.NO_CONNECTION) {
            disconnected = true;
        } else if (state == ConnectivityMonitor.ConnectionState.CONNECTED && disconnected) {
            // The flag is cleared before reloading, so a second CONNECTED report does not reload
            // again.
            disconnected = false;
            // getOrNull gives null when currentTab is outside sections, and then nothing is
            // reloaded.
            IconScreen section = CollectionsKt.getOrNull(presenter.sections, presenter.currentTab);
            if (section != null) {
                section.getScreenData().reload();
            }
        }
    }
}
