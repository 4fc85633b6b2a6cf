/*
 * Wraps a `MainScreenPresenter` as a `TabBarView.Listener`, keeping the presenter set once at
 * construction.
 */
package app.host.main;

import app.tabbar.TabBarView;

import com.mivario.mobile.framework.MainScreenPresenter;

public final class PresenterRef implements TabBarView.Listener {
    public final MainScreenPresenter presenter;

    public PresenterRef(MainScreenPresenter mainScreenPresenter) {
        this.presenter = mainScreenPresenter;
    }
}
