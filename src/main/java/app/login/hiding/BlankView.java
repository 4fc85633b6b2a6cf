/*
 * Stands in as a content screen with nothing to show. It reports itself never visible, ignores
 * lifecycle calls and the view provider, hands out an empty Space view, and starts any login
 * listener the moment it is added, since there is no login to wait for.
 */
package app.login.hiding;

import android.content.Context;
import android.view.View;
import android.widget.Space;

import app.screen.ContentScreen;
import app.screen.ViewProvider;
import app.webview.events.PageEventListener;

import kotlin.jvm.internal.Intrinsics;

public final class BlankView implements ContentScreen {
    public final Context context;

    public BlankView(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override
    public void setViewProvider(ViewProvider delegate) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void show() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void dispose() {
    }

    @Override
    public View getView() {
        // A new Space is built on each call, so every caller gets its own empty view.
        return new Space(this.context);
    }

    @Override
    public void removeLoginListener(PageEventListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
    }

    @Override
    public void addLoginListener(PageEventListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        // The listener is not stored, so removeLoginListener has nothing to undo.
        listener.onStart();
    }
}
